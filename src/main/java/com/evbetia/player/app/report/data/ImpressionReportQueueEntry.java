/*
 * Extends an impression record with a company key that is set at construction and read as a public
 * final field; the other arguments go straight to the parent, and the inherited writeReportEntry
 * does not print the company key.
 */
package com.evbetia.player.app.report.data;

public class ImpressionReportQueueEntry extends ImpressionReportEntry {
    public final String companyKey;
    public ImpressionReportQueueEntry(
            String playerId,
            String companyKey,
            String screenKey,
            String playlistKey,
            String creativeKey,
            String mediaKey,
            String mediaType,
            String impressionKey,
            String widgetName,
            int timezoneOffsetSec,
            long playEndUtc,
            long playDurationMs,
            long count,
            long clickCount,
            String metadata
    ) {
        super(playerId, screenKey, playlistKey, creativeKey, mediaKey, mediaType, impressionKey, widgetName,
                timezoneOffsetSec, playEndUtc, playDurationMs, count, clickCount, metadata);
        this.companyKey = companyKey;
    }
}
