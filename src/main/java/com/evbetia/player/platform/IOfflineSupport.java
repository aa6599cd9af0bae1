package com.evbetia.player.platform;

import com.evbetia.player.app.conf.IAppContext;

import java.io.IOException;

/**
 * OfflineSupport interface is used by player to support offline mode
 */
public interface IOfflineSupport {
    /**
     * returns offline screen key
     * @param appContext app configuration interface
     * @return offline screen key
     */
    String getOfflineScreenKey(IAppContext appContext);

    /**
     * returns offline playlist
     * @param appContext app configuration interface
     * @return offline playlist
     * @throws IOException if playlist can not be loaded
     */
    String loadOfflinePlaylist(IAppContext appContext) throws IOException;

    /** offline mode configuration settings */
    class OfflineSettings {
        /** preference keys */
        public static final String PREF_IMAGE_PLAY_DURATION = "imagePlayDuration", PREF_OFFLINE_PLAYLIST_DIR = "offlinePlaylistDir";
        /** returns value of environmental parameter "imagePlayDuration", 10 by default **/
        public static Long getImagePlayDuration(IAppContext appContext) {
            // The default is given as a long literal. The result is boxed to Long on return, and
            // AndroidVideoPreprocessor uses it directly as an image's duration.
            return appContext.getEnvConf().getLong(PREF_IMAGE_PLAY_DURATION, 10l);
        }

        /** returns value of environmental parameter "offlinePlaylistDir", empty by default **/
        public static String getImportDirectory(IAppContext appContext) {
            // An unset preference yields an empty string rather than null.
            return appContext.getEnvConf().getString(PREF_OFFLINE_PLAYLIST_DIR, "");
        }
    }
}
