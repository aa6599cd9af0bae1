/*
 * The key of a media row: screen, main and inner playlist, creative, media, widget, pixel size and
 * a flags string.
 */
package com.evbetia.collector.data;

/** What a play-count row counts: screen, playlists, creative, media, widget, size and flags. */
public interface IMediaReportEntryKey {
    String getScreenKey();

    String getMainPlaylistKey();

    String getPlaylistKey();

    String getCreativeKey();

    String getMediaKey();

    String getWidgetName();

    int getWidth();

    int getHeight();

    String getFlags();

    /**
     * Replaces every key field in a single call. cloneKey gives a copy that later init calls on
     * this key leave unchanged.
     */
    void init(String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey, String mediaKey,
              String widgetName, int width, int height, String flags);

    IMediaReportEntryKey cloneKey();
}
