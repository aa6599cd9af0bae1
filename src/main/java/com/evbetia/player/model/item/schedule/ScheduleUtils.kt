package com.evbetia.player.model.item.schedule

import com.evbetia.player.util.time.LocalTimeProvider

open class ScheduleUtils(private val timeProvider: LocalTimeProvider) {
    /**
     * Returns the seconds from the current time of day until the given time of day;
     * negative or zero if that time has already passed today.
     */
    open fun getStartRecurrenceTimeDelay(startRecurrenceTimeSeconds: Long): Long {
        val currentTimeOfDayInSeconds = timeProvider.getCurrentDayTimeInSeconds()
        return startRecurrenceTimeSeconds - currentTimeOfDayInSeconds
    }

    /**
     * The result is in seconds, in (0, 86400] while the current time of day stays within one day.
     */
    fun calculateStartTime(startRecurrenceTimeSeconds: Long): Long {
        val delay = getStartRecurrenceTimeDelay(startRecurrenceTimeSeconds)
        // A delay of exactly zero waits for the next day. For a start at 3600 with the current
        // time at 7200, the delay is -3600, giving 82800 seconds.
        return if (delay > 0) {
            delay
        } else {
            calculateNextDayOccurrence(delay)
        }
    }

    private fun calculateNextDayOccurrence(negativeDelay: Long): Long {
        return 24 * 60 * 60 + negativeDelay
    }
}
