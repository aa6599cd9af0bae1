/*
 * Decides whether content may play now by checking scheduling configs against the current date,
 * time of day and weekday through StringDateUtil. The public methods walk a config's schedules and
 * try each pairing of date range and daytime range. Each pair is unpacked into the private
 * string-and-int overload, which combines the three checks. A missing or empty config or schedule
 * means play is allowed, while looping also needs a schedule with forceDuration set that is
 * allowed now.
 */
package com.evbetia.player.model.item.schedule

import com.evbetia.player.model.base.Loggable
import com.evbetia.player.model.item.schedule.models.DateRange
import com.evbetia.player.model.item.schedule.models.DaytimeRange
import com.evbetia.player.model.item.schedule.models.Schedule
import com.evbetia.player.model.item.schedule.models.SchedulingConfig
import com.evbetia.player.util.StringDateUtil
import org.koin.java.KoinJavaComponent

/**
 * For example, 90 seconds gives 90000 milliseconds.
 */
fun secToMillis(seconds: Long): Long {
    return 1000 * seconds
}

open class PlayScheduleValidator : Loggable() {
    val stringDateUtil: StringDateUtil by KoinJavaComponent.inject(StringDateUtil::class.java)

    private fun isAllowedToPlay(
        startDate: String?,
        expireDate: String?,
        startRecurrenceTime: Int?,
        expireRecurrenceTime: Int?,
        selectedRecurrenceDays: Int?,
        isYearlyRecurring: Boolean = false
    ): Boolean {
        // All three checks run even when an earlier one fails, and play is allowed only when all
        // three are true.
        val isInRange = stringDateUtil.isCurrentDateBetween(startDate, expireDate, isYearlyRecurring)
        val isInRecurrence = stringDateUtil.isCurrentTimeWithinRecurrenceTime(
            startRecurrenceTime,
            expireRecurrenceTime
        )
        val isInDays = stringDateUtil.isCurrentDayWithinSelectedDays(selectedRecurrenceDays)

        return isInRange && isInRecurrence && isInDays
    }

    fun isAllowedToPlay(schedulingConfig: SchedulingConfig?): Boolean {
        // A null config, a null schedule list or an empty list all mean there is no restriction.
        if (schedulingConfig?.schedules.isNullOrEmpty()) return true

        // Returns true at the first schedule that allows play, and false only when every schedule
        // refuses.
        for (schedule: Schedule in schedulingConfig!!.schedules!!) {
            if (isAllowedToPlaySchedule(schedule)) return true
        }

        return false
    }

    fun isAllowedToPlaySchedule(schedule: Schedule?): Boolean {
        if (schedule == null) {
            return true

        }
        // With neither dates nor hours, only the weekday mask is passed, and the date and time
        // bounds go in as null.
        if (schedule.dates.isNullOrEmpty() && schedule.hoursOfDay.isNullOrEmpty()) {
            return isAllowedToPlay(null,
                null,
                schedule.daysOfWeek)
        }

        if (schedule.dates.isNullOrEmpty()) {
            schedule.hoursOfDay?.forEach { time ->
                if (isAllowedToPlay(null,
                        time,
                        schedule.daysOfWeek)) return true
            }
        } else if (schedule.hoursOfDay.isNullOrEmpty()) {
            schedule.dates?.forEach { date ->
                if (isAllowedToPlay(date,
                        null,
                        schedule.daysOfWeek)) return true
            }
        } else {
            // Tries every date with every hour range, so 2 dates and 3 hour ranges give up to 6
            // checks, stopping at the first match.
            schedule.dates?.forEach { date ->
                schedule.hoursOfDay?.forEach { time ->
                    if (isAllowedToPlay(date, time, schedule.daysOfWeek)) return true
                }
            }
        }
        return false
    }

    private fun isAllowedToPlay(
        dateRange: DateRange? = null,
        timeRange: DaytimeRange? = null,
        daysOfWeek: Int?,
    ): Boolean {
        // isYearlyRecurring is false when no date range is given.
        return isAllowedToPlay(
            dateRange?.from,
            dateRange?.to,
            timeRange?.from,
            timeRange?.to,
            daysOfWeek,
            dateRange?.isYearlyRecurring ?: false
        )
    }

    /**
     * Returns true if any schedule forces its duration and is allowed to play at the moment.
     *
     * @param schedulingConfig
     * @return boolean, respecting forceDuration and the schedule's current validity
     */
    fun isLoopedOnSchedule(schedulingConfig: SchedulingConfig?): Boolean {
        if (schedulingConfig?.schedules.isNullOrEmpty()) {
            return false
        }

        // The elvis binds before &&, so a missing timingOptions or forceDuration counts as false,
        // and the check stops at the first forced schedule that is allowed now.
        return schedulingConfig?.schedules?.any {
            it.timingOptions?.forceDuration ?: false && isAllowedToPlaySchedule(it)
        } ?: false
    }
}
