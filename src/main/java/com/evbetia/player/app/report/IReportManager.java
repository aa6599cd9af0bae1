/*
 * Defines the reporting calls for item plays, widget plays and named events, together with the
 * immutable play payloads passed to them. WidgetPlayReport extends ItemPlayReport with a widget
 * name, size, flags and click count, so a widget report also carries every item field. The
 * ImpressionData passed with a play carries the switches that control whether a play-count entry,
 * an impression entry or both are recorded.
 */
package com.evbetia.player.app.report;

/*

Reporting of widget/media plays, impressions and events

 */

public interface IReportManager
{
    /**
     * All fields are public final and set once in the constructor. In AppReportManager, a blank
     * mediaKey makes the play count fall back to creativeKey.
     */
    class ItemPlayReport
    {
        public final String companyKey;
        public final String screenKey;
        public final String mainPlaylistKey;
        public final String playlistKey;
        public final String creativeKey;
        public final String mediaKey;

        public final String mediaType;

        public final long duration;
        public final int count;

        public ItemPlayReport(String companyKey,
                              String screenKey,
                              String mainPlaylistKey,
                              String playlistKey,
                              String creativeKey,
                              String mediaKey,
                              String mediaType,
                              long duration,
                              int count)
        {
            this.companyKey = companyKey;
            this.screenKey = screenKey;
            this.mainPlaylistKey = mainPlaylistKey;
            this.playlistKey = playlistKey;
            this.creativeKey = creativeKey;
            this.mediaKey = mediaKey;
            this.mediaType = mediaType;
            this.duration = duration;
            this.count = count;
        }
    }

    /**
     * Adds the widget-only fields. The shared fields go to the ItemPlayReport constructor in the
     * same order it declares them.
     */
    class WidgetPlayReport extends ItemPlayReport
    {
        public final String widgetName;
        public final int w;
        public final int h;
        public final String flags;
        public final int clickCount;

        public WidgetPlayReport(String companyKey,
                                String screenKey,
                                String mainPlaylistKey,
                                String playlistKey,
                                String creativeKey,
                                String mediaKey,
                                String mediaType,
                                String widgetName,
                                int w,
                                int h,
                                String flags,
                                long duration,
                                int count,
                                int clickCount)
        {
            super(companyKey, screenKey, mainPlaylistKey, playlistKey, creativeKey, mediaKey, mediaType, duration, count);
            this.widgetName = widgetName;
            this.w = w;
            this.h = h;
            this.flags = flags;
            this.clickCount = clickCount;
        }
    }

    /**
     * In AppReportManager, this produces a play-count entry, an impression entry or both,
     * depending on the flags in impression.
     */
    void reportWidgetPlay(WidgetPlayReport event, ImpressionData impression);

    void reportEvent(String screenKey, String eventType, long count);

    /**
     * Like reportWidgetPlay, but the impression recorded in AppReportManager has no widget name
     * and zero clicks.
     */
    void reportItemPlay(ItemPlayReport event, ImpressionData impression);
}
