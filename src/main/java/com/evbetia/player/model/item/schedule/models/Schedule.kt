/*
 * Holds one set of play restrictions: date ranges, a day-of-week bit mask, time-of-day ranges and
 * timing options, each null when unused. Equality compares all four fields, and hashCode is built
 * from the same four so that equal schedules hash alike.
 */
package com.evbetia.player.model.item.schedule.models

import com.google.gson.annotations.Expose
import com.evbetia.player.util.Objects

class Schedule {

    @Expose
    var dates: List<DateRange>? = null

    @Expose
    var daysOfWeek: Int? = null

    @Expose
    var hoursOfDay: List<DaytimeRange>? = null

    @Expose
    var timingOptions: TimingOptions? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val schedule = other as Schedule
        return (dates == schedule.dates
                && daysOfWeek == schedule.daysOfWeek
                && hoursOfDay == schedule.hoursOfDay
                && timingOptions == schedule.timingOptions)
    }

    override fun hashCode(): Int {
        return Objects.hashCode(dates, daysOfWeek, hoursOfDay, timingOptions)
    }

    companion object {
        /**
         * SchedulingLegacyConverter treats a day mask equal to this value as no day restriction.
         */
        @JvmStatic
        val DAYS_OF_WEEK_ALL_MASK: Int = 0xFF
    }
}
