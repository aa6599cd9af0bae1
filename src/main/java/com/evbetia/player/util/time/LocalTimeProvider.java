/*
 * Declares the local date and time sources that schedules read, including the seconds since
 * midnight.
 */
package com.evbetia.player.util.time;

import java.util.Calendar;
import java.util.Date;

/**
 * Local (time zone aware) date and time for schedules.
 */
public interface LocalTimeProvider {

    Calendar getCalendar();

    Date getCurrentDate();

    /**
     * Seconds since local midnight of the current day.
     */
    long getCurrentDayTimeInSeconds();
}
