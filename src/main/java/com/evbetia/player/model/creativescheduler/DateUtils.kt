/*
 * Computes how long to wait from now until a given time of day, both measured in milliseconds
 * since local midnight, for use as a Timer start delay.
 */
package com.evbetia.player.model.creativescheduler

import java.util.Calendar

class DateUtils {
    companion object {
        val DAY_IN_MILLIS: Long = 24 * 60 * 60 * 1000L
        private val HOURS_IN_MILLIS: Long = 60 * 60 * 1000L
        private val MINUTE_IN_MILLIS: Long = 60 * 1000L

        // Delay in millis until the given time of day, rolling over to the next day if it has passed.
        fun calculateStartTime(startReccurenceTime: Long): Long {
            val calendar: Calendar = Calendar.getInstance()
            val currentTimeOfDayInSeconds: Long = calculateCurrentTimeOfDayInSeconds(calendar)

            val delay: Long = startReccurenceTime - currentTimeOfDayInSeconds

            // For example, a start of 08:00 (28,800,000) at 09:00 (32,400,000) gives -3,600,000,
            // so the result is 82,800,000 ms, or 23 h. A delay of exactly 0 also moves to the next
            // day.
            return delay.takeIf { it > 0 } ?: calculateNextDayOccurrence(delay)
        }

        private fun calculateNextDayOccurrence(negativeDelay: Long): Long = negativeDelay + DAY_IN_MILLIS

        /**
         * Returns milliseconds since local midnight and ignores the millisecond field.
         */
        private fun calculateCurrentTimeOfDayInSeconds(calendar: Calendar): Long =
                calendar[Calendar.HOUR_OF_DAY] * HOURS_IN_MILLIS +
                        calendar[Calendar.MINUTE] * MINUTE_IN_MILLIS +
                        calendar[Calendar.SECOND] * 1000L
    }
}
