/*
 * Turns feed date strings into Date values by trying a fixed list of English-locale patterns in
 * turn, then the legacy Date(String) constructor, and finally, if asked, the current time. Each
 * instance keeps its own list of format objects and moves the one that last succeeded to the
 * front. As a result, a feed whose dates share one layout is usually matched on the first try. A
 * trailing Z is rewritten to a UTC zone name before any pattern is tried.
 */
package com.evbetia.player.model.widget.rss;

import com.evbetia.player.app.conf.AppContext;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class RssDateParser {
    /**
     * Order matters: DateFormat.parse accepts the first pattern that matches from the start of the
     * string, even if text remains after the match.
     */
    private final static String[] datePatterns;
    private final static Date CENTURY_START;

    static {
        datePatterns = new String[]{
                "EEE, dd MMM yyyy hh:mm aa zzz",
                "EEE, dd MMM yyyy HH:mm:ss zzz",
                "EEE, dd MMM yyyy HH:mm Z",
                "EEE, dd MMM yyyy HH:mm:ss Z",
                "yyyy-MM-dd'T'HH:mm:ss.SSS Z",
                "yyyy-MM-dd'T'HH:mm:ssz",
                "yyyy-MM-dd'T'HH:mm:ssZz",
                "EEEE, dd-MMM-yy HH:mm:ss zzz",
                "EEE MMM d HH:mm:ss yyyy",
                "EEE, d MMM yyyy HH:mm:ss",
                "EEE, d MMM yyyy",
                "yyyy-MM-dd'T'HH:mm:ss'Z' HH:mm",
                "MM/dd/yyyy HH:mm:ss a",
        };
        // Reference point for two-digit years such as the yy in the dd-MMM-yy pattern; each format
        // reads such years as falling in the hundred years that start here.
        CENTURY_START = new GregorianCalendar(2001, 1, 1).getTime();
    }


    /**
     * Per-instance copy of the patterns whose order changes as parses succeed, so it is never
     * shared between instances.
     */
    private final LinkedList<DateFormat> dateFormats = new LinkedList<>();

    public RssDateParser() {
        for (int i = 0; i < datePatterns.length; i++) {
            SimpleDateFormat format = new SimpleDateFormat(datePatterns[i], Locale.ENGLISH);
            format.set2DigitYearStart(CENTURY_START);
            dateFormats.add(format);
        }
    }

    public Date parseDateString(String pubDate) {
        return parseDateString(pubDate, true);
    }

    public Date parseDateString(String pubDate, boolean nowOnFail) {
        Date parsedDate = null;
        // Strings that are blank or at most two characters long skip every pattern and go straight
        // to the fallback below.
        if (!StringUtils.isBlank(pubDate) && pubDate.length() > 2) {
            // Example: a value ending in "10:00:00 Z" loses the Z and the spaces before it and
            // becomes "10:00:00 UTC", which the zzz patterns can read.
            if (pubDate.charAt(pubDate.length() - 1) == 'Z') {
                int cut = pubDate.length() - 1;
                while (cut >= 1 && Character.isWhitespace(pubDate.charAt(cut - 1)))
                    --cut;
                pubDate = pubDate.substring(0, cut) + " UTC";
            }
            Iterator<DateFormat> formatIt = dateFormats.iterator();
            while (formatIt.hasNext()) {
                DateFormat format = formatIt.next();
                try {
                    parsedDate = format.parse(pubDate);
                } catch (ParseException e) {
                    continue;
                }
                // Move-to-front: the matching format is unlinked through the iterator, which
                // avoids a ConcurrentModificationException, and is then reinserted at the head.
                // The break right after keeps the iterator from being used again.
                if (dateFormats.getFirst() != format) {
                    formatIt.remove();
                    dateFormats.addFirst(format);
                }
                break;
            }
            if (parsedDate == null) {
                try {
                    // Last attempt through the deprecated Date(String) constructor; text it cannot
                    // read makes it throw, and that is logged as a warning.
                    parsedDate = new Date(pubDate);
                } catch (Throwable ex) {
                    AppContext.logger().warn(this, "can't parse date " + pubDate + " " + ex);
                }
            }
        }
        // With nowOnFail false the caller gets null instead and must handle it.
        if (parsedDate == null && nowOnFail) {
            AppContext.logger().error(this, "error parsing rss date '" + pubDate + "', using current date");
            parsedDate = new Date();
        }
        return parsedDate;
    }
}
