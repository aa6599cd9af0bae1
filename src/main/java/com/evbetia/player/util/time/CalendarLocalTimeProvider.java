/*
 * Reads local time from a fresh Calendar on each call.
 */
package com.evbetia.player.util.time;

import java.util.Calendar;
import java.util.Date;

/**
 * LocalTimeProvider on the device clock and default time zone.
 */
public class CalendarLocalTimeProvider implements LocalTimeProvider {

    @Override
    public Calendar getCalendar() {
        return Calendar.getInstance();
    }

    @Override
    public Date getCurrentDate() {
        return getCalendar().getTime();
    }

    @Override
    public long getCurrentDayTimeInSeconds() {
        Calendar cal = getCalendar();
        // One Calendar snapshot feeds all three fields. At 14:05:30 this gives 14*3600 + 5*60 + 30
        // = 50730.
        return cal.get(Calendar.HOUR_OF_DAY) * 3600L + cal.get(Calendar.MINUTE) * 60L + cal.get(Calendar.SECOND);
    }
}
