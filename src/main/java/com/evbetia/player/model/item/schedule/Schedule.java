/*
 * Describes when an item plays: timing options, a weekday value, a recurrence flag, and lists of
 * date and time-of-day ranges, all Gson-exposed. The two lists are private and reached through
 * getters that store a single catch-all range when the field is null.
 */
package com.evbetia.player.model.item.schedule;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class Schedule {
    @Expose
    public TimingOptions         timingOptions;
    @Expose
    public Integer               daysOfWeek;
    @Expose
    public Boolean               isRecurring;
    @Expose
    private List<DateRange>      dates;
    @Expose
    private List<DaytimeRange>   hoursOfDay;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Schedule schedule = (Schedule) o;
        // Compares through the getters, so a null list equals a list holding the same default
        // range, and calling equals or hashCode fills in null lists.
        return Objects.equals(getDates(), schedule.getDates()) && Objects.equals(daysOfWeek, schedule.daysOfWeek) && Objects.equals(isRecurring, schedule.isRecurring) && Objects.equals(getHoursOfDay(), schedule.getHoursOfDay()) && Objects.equals(timingOptions, schedule.timingOptions);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{getDates(), daysOfWeek, isRecurring, getHoursOfDay(), timingOptions});
    }

    // Without dates, defaults to a single range spanning all dates.
    public List<DateRange> getDates() {
        // The default is kept in the field, so later calls return that same list.
        if (dates == null) {
            dates = new ArrayList<>();
            DateRange dateRange = new DateRange();
            dateRange.from = "0000-00-00 00:00:00";
            dateRange.to = "9999-12-30 00:00:00";
            dates.add(dateRange);
        }
        return dates;
    }

    // Without hours, defaults to a single range covering the day (in seconds).
    public List<DaytimeRange> getHoursOfDay() {
        if (hoursOfDay == null) {
            hoursOfDay = new ArrayList<>();
            DaytimeRange dayRange = new DaytimeRange();
            dayRange.from = 1;
            // 86399 is 24 × 3600 − 1, the last second of a day.
            dayRange.to = 86399;
            hoursOfDay.add(dayRange);
        }
        return hoursOfDay;
    }
}
