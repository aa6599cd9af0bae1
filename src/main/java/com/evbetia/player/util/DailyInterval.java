/*
 * Holds a daily time window as start and end hour and minute, and tests whether a clock time falls
 * inside it. Either a "h:m..h:m" string or four integers set the fields. The accepted text is kept
 * in initValue; when initValue is null there is no window, and every time matches. Matching works
 * in minutes since midnight, and a start later than the end wraps past midnight.
 */
package com.evbetia.player.util;

import com.evbetia.player.app.conf.AppContext;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents daily time interval
 */
public class DailyInterval {
    public int startHour = 0, startMinute = 0, endHour = 0, endMinute = 0;
    public String initValue = null;
    public final Pattern intervalRegex = Pattern.compile("(\\d{1,2}):(\\d{1,2})\\.\\.(\\d{1,2}):(\\d{1,2})");

    public DailyInterval() {

    }

    public DailyInterval(int startHour, int startMinute, int endHour, int endMinute) {
        init(startHour, startMinute, endHour, endMinute);
    }

    public DailyInterval(String value) {
        init(value);
    }

    public DailyInterval init(int startHour, int startMinute, int endHour, int endMinute) {
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.endHour = endHour;
        this.endMinute = endMinute;
        // buildCanonicalStringValue returns null when start equals end, so init(8, 0, 8, 0) leaves
        // hasValue false.
        this.initValue = buildCanonicalStringValue();
        return this;
    }

    public DailyInterval init(String value) {
        if (value == null || value.isEmpty()) {
            // Fields are cleared only when a value was set; the parse failure path relies on this
            // call to drop the previous value.
            if (initValue != null) {
                //reset current value
                startHour = 0;
                startMinute = 0;
                endHour = 0;
                endMinute = 0;
                initValue = null;
            }
            return this;
        }
        // Compares the exact text, so "8:0..9:0" after "08:00..09:00" is parsed again even though
        // the times are the same.
        if (StringUtils.equals(this.initValue, value) || (StringUtils.isEmpty(this.initValue) && StringUtils.isEmpty(value))) {
            //no changes
            return this;
        }
        try {
            //try to parse as hh:hh..mm:mm
            Matcher m = matchInterval(value);
            if (m.matches()) {
                startHour = Integer.parseInt(m.group(1));
                startMinute = Integer.parseInt(m.group(2));
                endHour = Integer.parseInt(m.group(3));
                endMinute = Integer.parseInt(m.group(4));
            } else {
                throw new Exception("does not match hh:hh..mm:mm");
            }
            // Fields are already assigned here, so an out-of-range time ends in the catch, which
            // calls init(null) to discard the previous value.
            if (startHour > 23 || startHour < 0 || startMinute > 59 || startMinute < 0 || endHour > 23 || endHour < 0 || endMinute > 59 || endMinute < 0) {
                throw new Exception("invalid time");
            }
            // The raw input is stored, not the padded form, and equal start and end are kept as a
            // value here, unlike the integer init.
            this.initValue = value;
        } catch (Exception e) {
            AppContext.logger().error(this, "error parsing value " + value);
            this.init(null);
        }
        return this;
    }

    public Matcher matchInterval(String value) {
        return this.intervalRegex.matcher(value);
    }

    public String buildCanonicalStringValue() {
        if (startHour == endHour && startMinute == endMinute) return null;
        StringBuilder result = new StringBuilder();
        appendTimeValue(result, this.startHour);
        result.append(":");
        appendTimeValue(result, this.startMinute);
        result.append("..");
        appendTimeValue(result, this.endHour);
        result.append(":");
        appendTimeValue(result, this.endMinute);
        return result.toString();
    }

    public final void appendTimeValue(StringBuilder sb, int val) {
        // Pads single digits, so 7 becomes "07" and a canonical value reads like "07:05..18:30".
        if(val < 10) sb.append('0');
        sb.append(val);
    }

    public String toString() {
        return initValue != null ? initValue : "";
    }


    public int getStartHour() {
        return startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public int getEndHour() {
        return endHour;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public String getStringValue() {
        return initValue;
    }

    public boolean hasValue() {
        return initValue != null;
    }

    public boolean matchesCurrentTime() {
        return matchesTime(Calendar.getInstance());
    }

    /**
     * The millisecond time is read in the default time zone of Calendar.getInstance().
     */
    public boolean matchesTime(long timeMs) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMs);
        return matchesTime(calendar);
    }

    public boolean matchesTime(Calendar calendar) {
        // No window means no restriction.
        if (!hasValue()) return true;
        int timeMin = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        int trueFromMin = this.startHour * 60 + this.startMinute;
        int trueToMin = this.endHour * 60 + this.endMinute;

        // For 22:00..06:00 the bounds are 1320 and 360. At 23:30 (1410) the time is outside [360,
        // 1320), so it matches; 12:00 (720) does not. Equal bounds fall to the reverse branch and
        // match all day.
        if (trueFromMin < trueToMin) {
            //common case (true from HH:mm to HH:mm)
            return timeMin >= trueFromMin && timeMin < trueToMin;
        }
        //reverse case (false from HH:mm to HH:mm)
        return !(timeMin >= trueToMin && timeMin < trueFromMin);
    }
}
