/*
 * Exposes a single call that returns a snapshot of the player's information.
 */
package com.evbetia.player.app.api;

import com.evbetia.player.app.api.data.PlayerInfoData;

/** The player API offered to the manage console and, through PlayerApiService, to other processes. */
public interface IPlayerApi {
    PlayerInfoData getPlayerInfo();
}
