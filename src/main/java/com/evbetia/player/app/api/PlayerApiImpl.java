/*
 * Builds a fresh PlayerInfoData on each call from three parts of the app context: player info,
 * shared store and player status. Each part is read only when it is present. Fields whose source
 * is missing stay null, so a caller gets a partly filled object rather than an error.
 */
package com.evbetia.player.app.api;

import com.evbetia.player.app.api.data.PlayerInfoData;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IPlayerInfo;

/** The player API of this process, read from the app context. */
public class PlayerApiImpl implements IPlayerApi {
    private final IAppContext appContext;

    public PlayerApiImpl(IAppContext appContext) {
        this.appContext = appContext;
    }

    @Override
    public PlayerInfoData getPlayerInfo() {
        PlayerInfoData data = new PlayerInfoData();
        IPlayerInfo info = appContext.getPlayerInfo();
        // Without player info, every identity, device and address field stays null.
        if (info != null) {
            data.playerId = info.getPlayerId();
            data.playerName = info.getPlayerName();
            data.deviceName = info.getDeviceName();
            data.osName = info.getOsName();
            data.osVersion = info.getOsVersion();
            data.playerVersion = info.getPlayerVersion();
            data.playerBrand = info.getPlayerBrand();
            data.playerType = info.getPlayerType();
            data.addressInfo = info.getAddressInfo();
        }
        // The screen key comes from the shared store rather than from player info.
        if (appContext.getSharedStore() != null) {
            data.screenKey = appContext.getSharedStore().getScreenKey();
        }
        if (appContext.getPlayerStatus() != null) {
            // The play state is stored as text so that it fits the all-string field list used for
            // transport.
            data.playState = String.valueOf(appContext.getPlayerStatus().getPlayState());
        }
        return data;
    }
}
