/*
 * Holds the playlists of one screen for offline playback, starting with an empty list rather than
 * null.
 */
package com.evbetia.player.offline;

import java.util.ArrayList;
import java.util.List;

/** The offline screen, stored as JSON in the content cache in the form the player loads screens. */
class ScreenOfflineVO {
    public List<PlaylistOfflineVO> playlists = new ArrayList<PlaylistOfflineVO>();
}
