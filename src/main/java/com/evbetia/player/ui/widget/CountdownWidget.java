/*
 * Turns the model's text into a countdown or count-up display. getSeconds measures the gap between
 * now and the model's event time. formatTime splits that gap into days, hours, minutes and seconds
 * and puts them in place of the d/h/m/s runs in the text. getTimeText returns that result, so
 * ClockWidget's updateTime and its timer show it. Before the gap is measured, the current time may
 * be shifted into the model's named time zone.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.CountdownWidgetModel;
import com.evbetia.player.util.time.TimeProvider;

import java.util.TimeZone;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class CountdownWidget extends ClockWidget {

    public static final long SECONDS_IN_MINUTE = 60;
    public static final long MINUTES_IN_HOUR = 60;
    public static final long HOURS_IN_DAY = 24;

    public static final long SECONDS_IN_HOUR = SECONDS_IN_MINUTE * MINUTES_IN_HOUR;
    public static final long SECONDS_IN_DAY = SECONDS_IN_HOUR * HOURS_IN_DAY;



    @Override
    public String getTimeText() {
        return formatTime();
    }

    private CountdownWidgetModel getCountdownModel() {
        return ((CountdownWidgetModel) getModel());
    }
    public String formatTime() {

        CountdownWidgetModel model = getCountdownModel();
        String result = "";
        String separator = (model.separatorChar == null ? " " : model.separatorChar);
        HashMap<String, String> map = new HashMap<>();
        String text = model.getText();

        // Lowercasing makes upper-case tokens work too, and every d, h, m or s in the text, even
        // inside a word, is read as a token.
        String converted = text.trim().toLowerCase().replace(" ", separator);
        // Example: 93784 seconds gives 1 day, 2 hours, 3 minutes and 4 seconds, and 26 total hours
        // for hhh.
        long seconds = getSeconds();
        Long days = seconds / SECONDS_IN_DAY;
        seconds -= days * SECONDS_IN_DAY;
        map.put("d", days.toString());
        map.put("dd", (days < 10 ? "0" + days : days).toString());
        Long hours = seconds / SECONDS_IN_HOUR;
        Long totalHours = hours + days * HOURS_IN_DAY;
        seconds -= hours * SECONDS_IN_HOUR;
        map.put("h", hours.toString());
        map.put("hh", (hours < 10 ? "0" + hours : hours.toString()));
        map.put("hhh", totalHours.toString());

        Long minutes = seconds / SECONDS_IN_MINUTE;
        seconds -= minutes * SECONDS_IN_MINUTE;
        map.put("m", minutes.toString());
        map.put("mm", (minutes < 10 ? "0" + minutes : minutes.toString()));

        Long remainingSeconds = seconds;
        map.put("s", remainingSeconds.toString());
        map.put("ss", (remainingSeconds < 10 ? "0" + remainingSeconds : remainingSeconds.toString()));

        String[] patternLetter = new String[converted.length()];
        for (int j = 0; j < converted.length(); j++) {
            char ch = converted.charAt(j);
            patternLetter[j] = Character.toString(ch);
        }
        // k moves past the whole run, which is at least one letter long. With text "dd:hh:mm:ss",
        // null labels and the example above, the result is "01:02:03:04".
        for (int k = 0; k < patternLetter.length; ) {
            switch (patternLetter[k]) {
                case "d":
                case "h":
                case "m":
                case "s": {
                    String full = getFullSymbol(patternLetter, k);
                    // Runs with no map entry, such as "ddd" or "ssss", are dropped from the
                    // output.
                    if (map.containsKey(full)) {
                        result += map.get(full);
                        result += getLabel(patternLetter[k]);
                    }

                    k += full.length();
                }
                break;
                default: {
                    result += patternLetter[k];
                    k++;
                }
            }
        }
        return result;
    }

    private String getLabel(String key) {
        String label;
        CountdownWidgetModel model = getCountdownModel();
        switch (key) {
            case "d":
                label = model.daysLabel;
                break;
            case "h":
                label = model.hoursLabel;
                break;
            case "m":
                label = model.minutesLabel;
                break;
            case "s":
                label = model.secondsLabel;
                break;
            default:
                label = "";
                break;
        }
        if (label == null)
            label = "";
        return label;
    }

    /**
     * Collects the run of equal letters starting at pos; for example h,h,h,: at 0 gives "hhh". A
     * null array or an out-of-range pos gives "". Elements must be non-empty.
     */
    public String getFullSymbol(String[] p, int pos) {
        String result = "";
        if (p != null && pos >= 0 && pos < p.length) {
            result = p[pos];
            for (int k = pos + 1; k < p.length; k++) {
                if (result.charAt(result.length() - 1) != p[k].charAt(0)) {
                    break;
                }
                result += p[k];
            }
        }
        return result;
    }

    public long getSeconds() {
        CountdownWidgetModel model = getCountdownModel();
        long msRest = 0;
        long eventDate = model.eventDate;
        long now = TimeProvider.currentTimeMillis();

        // Any type other than countdown or countup, compared ignoring case, leaves msRest at 0.
        if ("countdown".equalsIgnoreCase(model.type)) {
            msRest = eventDate - adjustTimeZone(now);
        } else if ("countup".equalsIgnoreCase(model.type)) {
            msRest = adjustTimeZone(now) - eventDate;
        }
        long seconds;
        // A negative gap (event passed for a countdown, or not yet reached for a count-up) shows
        // as zero.
        if (msRest < 0) {
            seconds = 0;
        } else {
            // A countdown adds one second after the truncating division: 1500 ms shows 2, and 0 ms
            // shows 1.
            seconds = msRest / 1000 + ("countdown".equalsIgnoreCase(model.type) ? 1 : 0);
        }
        return seconds;
    }

    /**
     * Subtracts the device default zone's offset and adds the named zone's offset, both taken at
     * this instant. Example: a device at UTC+2 and a zone at UTC-5 give date minus 25,200,000 ms.
     * For an unknown ID, TimeZone returns GMT, whose offset is 0.
     */
    private long adjustTimeZone(long date) {
        long result = date;
        CountdownWidgetModel model = getCountdownModel();
        if (model != null && model.timeZoneData != null &&
                StringUtils.isNotBlank(model.timeZoneData.name)) {
            TimeZone tz = TimeZone.getTimeZone(model.timeZoneData.name);

            long currentTimeZoneOffset = Calendar.getInstance().getTimeZone().getOffset(date);
            long oldTimeZoneOffset = date - currentTimeZoneOffset;
            long newTimeZoneOffset = tz.getOffset(date);

            result = oldTimeZoneOffset + newTimeZoneOffset;
        }
        return result;
    }

}
