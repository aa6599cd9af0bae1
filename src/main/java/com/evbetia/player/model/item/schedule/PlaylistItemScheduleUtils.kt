/*
 * Decides whether a playlist item may play now and how long a forced schedule should run. Items
 * with a scheduling config go through their schedule list, trying every date range against every
 * time range of each schedule. Items without one use the item's own date, recurrence-time and day
 * fields. Both paths end in the same private check, which needs the date, time of day and weekday
 * to all match.
 */
package com.evbetia.player.model.item.schedule

import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.model.item.PlaylistItem
import com.evbetia.player.util.StringDateUtil
import java.util.concurrent.TimeUnit

object PlaylistItemScheduleUtils {
    /** Method converts seconds to milliseconds */
    @JvmStatic
    fun secToMillis(sec: Long): Long {
        // For example, 90 becomes 90000.
        return 1000 * sec
    }

    /** Method checks if current time is within scheduled time for the given item*/
    @JvmStatic
    fun isAllowedToPlayLegacy(item: PlaylistItem<*>): Boolean {
        return with(item) { isAllowedToPlay(startDate, expireDate, startReccurenceTime, expireReccurenceTime, selectedReccurenceDays) }
    }

    /**
     * All three parts are worked out before they are combined so the trace line can report each
     * one. The yearly flag goes only to the date check.
     */
    private fun isAllowedToPlay(startDate: String?, expireDate: String?, startRecurrenceTime: Int?, expireRecurrenceTime: Int?, selectedRecurrenceDays: Int?, isYearlyRecurring: Boolean = false): Boolean {
        val isInRange = StringDateUtil.isCurrentDateBeetwen(startDate, expireDate, isYearlyRecurring)
        val isInRecurrence = StringDateUtil.isCurrentTimeWithinRecurrenceTime(startRecurrenceTime, expireRecurrenceTime)
        val isInDays = StringDateUtil.isCurrentDayWithinSelectedDays(selectedRecurrenceDays)
        val tag = javaClass.simpleName
        with(AppContext.logger()) {
            if (isTrace(tag)) {
                // Days are logged in base 2 so each set bit shows, and times as hh:mm:ss.
                trace(tag, "isAllowedToPlay: dates: $startDate - $expireDate time: " +
                    "${convertToStringDuration(startRecurrenceTime)} - ${convertToStringDuration(expireRecurrenceTime)} selectedDays: " +
                    "${selectedRecurrenceDays?.toString(2)} isInRange: $isInRange isInDays: $isInDays isInRecurrence: $isInRecurrence")
            }
        }
        return isInRange && isInRecurrence && isInDays
    }

    @JvmStatic
    fun isAllowedToPlay(item: PlaylistItem<*>): Boolean {
        // A present config selects the new path even when its schedule list is empty, and that
        // path then allows play.
        return if (item.schedulingConfig != null) {
            isAllowedToPlayNew(item)
        } else {
            isAllowedToPlayLegacy(item)
        }
    }

    fun isAllowedToPlayNew(item: PlaylistItem<*>): Boolean {
        val schedules = item.schedulingConfig?.schedules
        // No schedules means no restriction. A schedule with no dates or no hours of day yields no
        // pairs, so it can never allow play.
        if (schedules.isNullOrEmpty())
            return true
        for (schedule in schedules) {
            for (dateRange in schedule.dates) {
                for (timeRange in schedule.hoursOfDay) {
                    // One matching date and time pair from any schedule is enough.
                    if (isAllowedToPlay(dateRange, timeRange, schedule.daysOfWeek)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    fun isAllowedToPlay(
        dateRange: DateRange,
        timeRange: DaytimeRange,
        daysOfWeek: Int?,
    ): Boolean {
        // A missing yearly flag counts as not yearly.
        return isAllowedToPlay(dateRange.from, dateRange.to, timeRange.from, timeRange.to, daysOfWeek, dateRange.isYearlyRecurring ?: false)
    }

    @JvmStatic
    fun calculateScheduledDurationMillis(item: PlaylistItem<*>): Long {
        val schedules = item.schedulingConfig?.schedules
        if (schedules != null) {
            for (schedule in schedules) {
                // Only schedules with forceDuration set count here. The first matching pair wins,
                // and its end time, or 0 when unset, goes to the date helper.
                if (schedule.timingOptions?.forceDuration == true) {
                    for (dateRange in schedule.dates) {
                        for (timeRange in schedule.hoursOfDay) {
                            if (isAllowedToPlay(dateRange, timeRange, schedule.daysOfWeek)) {
                                return StringDateUtil.getDurationToSecondsOfDayInMillis(timeRange.to ?: 0)
                            }
                        }
                    }
                }
            }
        }
        return 0L
    }

    @JvmStatic
    fun convertToStringDuration(durationMillis: Int?): String {
        if (durationMillis == null) return "0"

        // The value is read as seconds. For example, 3725 gives hours 1, minutes 62 - 60 = 2 and
        // seconds 3725 - 3720 = 5, so "01:02:05". Hours do not wrap, so 90000 gives "25:00:00".
        val seconds = durationMillis.toLong()
        val hms = String.format(
            "%02d:%02d:%02d",
            TimeUnit.SECONDS.toHours(seconds),
            TimeUnit.SECONDS.toMinutes(seconds) - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(seconds)),
            TimeUnit.SECONDS.toSeconds(seconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(seconds))
        )
        return hms
    }
}
