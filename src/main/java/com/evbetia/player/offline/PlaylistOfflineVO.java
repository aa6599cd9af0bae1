/*
 * Gson target; playlistItems is null when the JSON lacks it.
 */
package com.evbetia.player.offline;

import java.util.List;

/** One playlist of the offline screen. */
class PlaylistOfflineVO {
    public String playlistKey;
    public List<PlaylistItemDTO> playlistItems;
}
