/*
 * Holds the Gson-exposed settings for showing feed entries and builds display strings from an
 * RssItem. The settings cover which item fields make up the title and body, a date pattern, the
 * feed address, an entry limit and a reload interval. The date pattern is turned into a printer on
 * first use and cached, so changing dateFormat afterwards has no effect on that instance.
 */
package com.evbetia.player.model.widget.rss;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.model.widget.ClockWidgetModel;

import java.util.Date;

import org.apache.commons.lang3.time.DatePrinter;

public class RssFormatData extends ModelData {
    public final static String FIELD_TITLE = "title";
    public final static String FIELD_DATE = "date";
    public final static String FIELD_TEXT = "excerpt";

    /**
     * The default title is the formatted publish date followed by the item title.
     */
    @Expose
    public String[] titleFields = {FIELD_DATE, FIELD_TITLE};
    @Expose
    public String[] textFields = {FIELD_TEXT};
    @Expose
    public String dateFormat = "dd/MM HH:mm";
    @Expose
    public String url;
    @Expose
    public int maxEntryCount = 10;
    @Expose
    public int reloadInterval = 5;

    /**
     * Built lazily from dateFormat by getDateFormat; it stays null until the first call that
     * formats a date.
     */
    private DatePrinter parsedDateFormat = null;

    public DatePrinter getDateFormat() {
        if (parsedDateFormat == null) {
            parsedDateFormat = ClockWidgetModel.getDateTimeFormat(dateFormat);
        }
        return parsedDateFormat;
    }

    public String formatRssText(RssItem rssItem) {
        return formatRssFields(rssItem, textFields);
    }

    public String formatRssTitle(RssItem rssItem) {
        return formatRssFields(rssItem, titleFields);
    }

    public String formatRssFields(RssItem rssItem, String[] fieldNames) {
        //noinspection ConstantConditions
        if (parsedDateFormat == null)
            getDateFormat();
        final StringBuilder result = new StringBuilder();
        // Field names are matched exactly against the three constants; any other name adds no text
        // of its own.
        for (int i = 0, count = fieldNames.length; i < count; i++) {
            final String fieldName = fieldNames[i];
            if (FIELD_TITLE.equals(fieldName)) {
                String title = rssItem.getTitle();
                if (title != null) {
                    result.append(title);
                }
            } else if (FIELD_DATE.equals(fieldName)) {
                Date pubDate = rssItem.getPubDate();
                if (pubDate != null) {
                    result.append(parsedDateFormat.format(pubDate));
                }
            } else if (FIELD_TEXT.equals(fieldName)) {
                String content = rssItem.getContent();
                if (content != null) {
                    result.append(content);
                }
            }
            // A space separates every pair of positions even when a field was null or its name
            // unknown. With {date, title} and no publish date the result is a single space
            // followed by the title; with both present it is the formatted date, a space and the
            // title.
            if (i < count - 1)
                result.append(' ');
        }
        return result.toString();
    }
}
