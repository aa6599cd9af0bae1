/*
 * Holds a clock widget's settings and builds the printer that renders its time. On its first init
 * it caches whether clockMode equals "still" and turns the widget's text into a DatePrinter, using
 * the zone from timeZoneData. The static factory maps the codes '0', '1' and '2' to preset
 * FastDateFormat styles. Text starting with "Time ago" gets one shared relative-time printer, and
 * any other text is used as a date pattern. getTime supplies the moment to show: now, moved by
 * offset days.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.base.TimeZoneData;
import com.evbetia.player.util.StringDateUtil;
import com.evbetia.player.util.time.TimeProvider;

import java.util.TimeZone;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DatePrinter;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class ClockWidgetModel extends TextWidgetModel {
    public final static String CLOCK_MODE_STILL = "still";

    public final static char TIME_SHORT_DEFAUL_FORMAT = '0';
    public final static char TIME_MEDIUM_DEFAUL_FORMAT = '1';
    public final static char TIME_LONG_DEFAUL_FORMAT = '2';

    public final static String TIME_AGO_FORMAT = "Time ago";

    /**
     * One stateless instance is shared by every model whose format starts with "Time ago".
     */
    private static DatePrinter timeAgoFormat = new TimeAgoFormat();

    @Expose
    public Long constantDate = null;

    @Expose
    public int offset;

    @Expose
    public String locale = null;

    @Expose
    public String clockMode = null;

    @Expose
    public TimeZoneData timeZoneData = null;

    @Expose
    public boolean  autoWrap = false;

    //just cache for isStillClock
    boolean isStillClock = false;
    /**
     * Built once in init from text and timeZoneData, and null until then.
     */
    DatePrinter format;

    @Override
    public void init(int order) {
        // Re-init keeps the existing printer and the cached still-mode flag.
        if (!isInitialized()) {
            super.init(order);
            isStillClock = CLOCK_MODE_STILL.equals(clockMode);
            // The widget's text is the format spec, not the displayed text.
            format = getDateTimeFormat(this.text, timeZoneData);
        }
    }

    public DatePrinter getDateTimeFormat() {
        return this.format;
    }

    public Date getTime() {
        return DateUtils.addDays(new Date(), offset);
    }

    static public DatePrinter getDateTimeFormat(String format) {
        return getDateTimeFormat(format, null);
    }

    /**
     * A null format becomes "0", which gives short date and short time. Other one-character codes
     * fall out of the switch and reach the pattern branch, so "y" prints the year. Because the
     * time-ago test sits on the else branch, it applies only to text longer than one character.
     */
    static public DatePrinter getDateTimeFormat(String format, TimeZoneData timeZoneData) {
        TimeZone tz  = getTimeZone(timeZoneData);
        if( format == null)
            format = Character.toString(TIME_SHORT_DEFAUL_FORMAT);
        if (format.length()== 1)
        switch(format.charAt(0)){
            case TIME_SHORT_DEFAUL_FORMAT://0 short date and time
                return FastDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, tz);
            case TIME_MEDIUM_DEFAUL_FORMAT:
                // For '1', the date uses FULL style and the time uses MEDIUM style.
                return FastDateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM, tz);
            case TIME_LONG_DEFAUL_FORMAT:
                return FastDateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, tz);
        }
        else if(format.startsWith(TIME_AGO_FORMAT))
            return timeAgoFormat;
        // The pattern is printed in the given zone with the JVM default locale.
        return FastDateFormat.getInstance(format, tz, Locale.getDefault());
    }

    private static TimeZone getTimeZone(TimeZoneData timeZoneData) {
        // A missing zone name gives the JVM default zone. An unrecognised ID makes
        // TimeZone.getTimeZone return GMT.
        if( timeZoneData != null && timeZoneData.name != null )
            return TimeZone.getTimeZone(timeZoneData.name);
        return TimeZone.getDefault();
    }

    public boolean isStillClock() {
        return isStillClock;
    }

    public boolean isAutoWrap(){
        return this.autoWrap;
    }

    /**
     * Prints a relative label instead of a calendar date, so it has no pattern, time zone or
     * locale to report.
     */
    public static class TimeAgoFormat implements DatePrinter {
        public String format(long millis) {
            // The label compares the given instant with TimeProvider's current time, not with
            // System time.
            return StringDateUtil.getTimeAgoLabel(millis, TimeProvider.currentTimeMillis(), null);
        }
        public String format(Date date) {
            return format(date.getTime());
        }
        public String format(Calendar calendar) {
            return format(calendar.getTimeInMillis());
        }
        public StringBuffer format(long millis, StringBuffer buf) {
            buf.append(format(millis));
            return buf;
        }
        public StringBuffer format(Date date, StringBuffer buf) {
            buf.append(format(date));
            return buf;
        }
        public StringBuffer format(Calendar calendar, StringBuffer buf) {
            buf.append(format(calendar));
            return buf;
        }
        public <B extends Appendable> B format(long millis, B buf) {
            try {
                buf.append(format(millis));
            } catch (java.io.IOException e) {
                // The Appendable overloads cannot throw IOException here, so the exception is
                // wrapped unchecked.
                throw new java.io.UncheckedIOException(e);
            }
            return buf;
        }
        public <B extends Appendable> B format(Date date, B buf) {
            return format(date.getTime(), buf);
        }
        public <B extends Appendable> B format(Calendar calendar, B buf) {
            return format(calendar.getTimeInMillis(), buf);
        }

        @Override
        public String getPattern() {
            return null;
        }

        @Override
        public TimeZone getTimeZone() {
            return null;
        }

        @Override
        public Locale getLocale() {
            return null;
        }

        @Override
        public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
            return toAppendTo;
        }
    }
}
