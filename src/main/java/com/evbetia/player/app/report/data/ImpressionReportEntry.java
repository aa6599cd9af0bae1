/*
 * Holds one impression record and converts it to and from a single semicolon-separated text row.
 * writeReportEntry prints the type id 'i', the format version, then the fields in a fixed order.
 * parseReportEntry reads the same columns back through a RowTokenizer, and it accepts rows written
 * in older versions by filling the columns they lack with defaults. The version a row was read
 * with is kept, so callers can tell which format an entry came from.
 */
package com.evbetia.player.app.report.data;

import com.evbetia.collector.data.IReportEntry;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;

public class ImpressionReportEntry implements Serializable, IReportEntry, Cloneable {

    public ImpressionReportEntry() {

    }

    /**
     * Null media key, media type, impression key and widget name become empty strings; the other
     * string arguments are stored as given.
     */
    public ImpressionReportEntry(
            String playerId,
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
        this.playerId = playerId;
        this.screenKey = screenKey;
        this.playlistKey = playlistKey;
        this.creativeKey = creativeKey;
        this.mediaKey = safeString(mediaKey);
        this.mediaType = safeString(mediaType);
        this.impressionKey = safeString(impressionKey);
        this.widgetName = safeString(widgetName);
        this.timezoneOffsetSec = timezoneOffsetSec;
        this.playEndUtc = playEndUtc;
        this.playDurationMs = playDurationMs;
        this.count = count;
        this.clickCount = clickCount;
        this.metadata = metadata;
    }

    private static String safeString(String s) { return s != null ? s : ""; }

    public static final char REPORT_TYPE_ID_IMPRESSION = 'i';

    @Override
    public char getReportTypeId() {
        return REPORT_TYPE_ID_IMPRESSION;
    }

    /**
     * Doubles as the row format version: it is written as the second column and is the highest
     * version parseReportEntry accepts.
     */
    public static final long serialVersionUID = 5;

    @Override
    public long getReportVersion() {
        return serialVersionUID;
    }

    /**
     * Format version the entry was read with. It stays at the current version for entries built in
     * code, and parseReportEntry overwrites it even when it then rejects the row.
     */
    long originVersion = serialVersionUID;

    @Override
    public long getReportOriginVersion()
    {
        return originVersion;
    }
    private String playerId;
    private String screenKey;
    private String playlistKey;
    private String creativeKey;
    private String mediaKey;
    private String mediaType;
    private String impressionKey;
    private String widgetName;
    private int timezoneOffsetSec;
    private long  playEndUtc;
    private long  playDurationMs;
    private long  count;
    private long  clickCount;

    public long getPlayEndUtc() {
        return playEndUtc;
    }

    private String metadata;

    /**
     * Replacement for ';' inside free-text columns, so a semicolon in a widget name or impression
     * key cannot split the row.
     */
    private static final String semicolonEscape = ".,";

    /**
     * Each value, including the last, is followed by ';', and the row ends with a newline; an
     * entry with playerId p1 starts as 'i;5;p1;'. The column order here must match the read order
     * in parseReportEntry, where widgetName also comes before impressionKey.
     */
    @Override
    public void writeReportEntry(PrintWriter out) throws IOException {
        out.print(getReportTypeId());
        out.print(';');
        out.print(getReportVersion());
        out.print(';');
        out.print(playerId);
        out.print(';');
        out.print(screenKey);
        out.print(';');
        out.print(playlistKey);
        out.print(';');
        out.print(creativeKey);
        out.print(';');
        out.print(mediaKey);
        out.print(';');
        out.print(mediaType);
        out.print(';');
        out.print(escapeColumn(widgetName));
        out.print(';');
        out.print(escapeColumn(impressionKey));
        out.print(';');
        out.print(timezoneOffsetSec);
        out.print(';');
        out.print(playEndUtc);
        out.print(';');
        out.print(playDurationMs);
        out.print(';');
        out.print(count);
        out.print(';');
        out.print(clickCount);
        out.print(';');
        out.print(metadata);
        out.print(';');
        out.print('\n');
    }

    private String escapeColumn(String s) { return s != null ? s.replace(";", semicolonEscape) : ""; }
    private String unescapeColumn(String s) { return s != null ? s.replace(semicolonEscape, ";") : ""; }

    /**
     * Reads the type id and version columns itself, then hands off to the three-argument overload;
     * used for rows whose header has not yet been consumed.
     */
    public void parseReportEntry(RowTokenizer rowTokenizer) throws IOException {
        char typeId = rowTokenizer.nextCharColumn();
        long version = rowTokenizer.nextLongColumn();
        parseReportEntry(version, typeId, rowTokenizer);
    }

    @Override
    public void parseReportEntry(long version, char reportTypeId, RowTokenizer rowTokenizer) throws IOException {
        originVersion = version;
        // Rows of any version up to the current one are accepted; a newer version or another type
        // id ends in an IOException naming the mismatch.
        if (reportTypeId == REPORT_TYPE_ID_IMPRESSION && version <= serialVersionUID) {
            playerId = rowTokenizer.nextStringColumn();
            screenKey = rowTokenizer.nextStringColumn();
            playlistKey = rowTokenizer.nextStringColumn();
            creativeKey = rowTokenizer.nextStringColumn();
            mediaKey = rowTokenizer.nextStringColumn();
            // Version 5 added the media type column; older rows have none, so nothing is read here
            // and the value defaults to empty.
            mediaType = version >= 5 ? rowTokenizer.nextStringColumn() : "";
            widgetName = unescapeColumn(rowTokenizer.nextStringColumn());
            impressionKey = unescapeColumn(rowTokenizer.nextStringColumn());
            // Rows before version 4 carry neither the timezone offset nor the count, so both
            // become -1 and the tokenizer is not advanced for them.
            timezoneOffsetSec = version >= 4 ? rowTokenizer.nextIntColumn() : -1;
            playEndUtc = rowTokenizer.nextLongColumn();
            playDurationMs = rowTokenizer.nextLongColumn();
            count = version >= 4 ? rowTokenizer.nextLongColumn() : -1;
            clickCount = rowTokenizer.nextLongColumn();
            metadata = rowTokenizer.nextStringColumn();
        } else if (reportTypeId != REPORT_TYPE_ID_IMPRESSION) {
            throw new IOException("report type id mismatch, expected " + REPORT_TYPE_ID_IMPRESSION + " got '" + reportTypeId + "'");
        } else {
            throw new IOException("report version mismatch, " + version + " can not be greater than parsing instance version " + serialVersionUID);
        }
    }
}
