/*
 * Turns legacy flat schedule fields into a SchedulingConfig. createSchedule decides which
 * restrictions are really set, and createConfig wraps the result in a one-item list or falls back
 * to the shared EMPTY_CONFIG.
 */
package com.evbetia.player.model.item.schedule.models

class SchedulingLegacyConverter {

    companion object {

        @JvmStatic
        fun createConfig(
            startDate: String?,
            expireDate: String?,
            startReccurenceTime: Int?,
            expireReccurenceTime: Int?,
            selectedReccurenceDays: Int?
        ) : SchedulingConfig {
            return createSchedule(
                startDate,
                expireDate,
                startReccurenceTime,
                expireReccurenceTime,
                selectedReccurenceDays
            )?.let {
                SchedulingConfig(
                    schedules = listOf(it)
                )
            } ?: SchedulingConfig.EMPTY_CONFIG
        }

        private fun createSchedule(
            startDate: String?,
            expireDate: String?,
            startReccurenceTime: Int?,
            expireReccurenceTime: Int?,
            selectedReccurenceDays: Int?,
        ): Schedule? {
            // A date counts if either end is non-blank and differs from its sentinel string; both
            // raw strings are then kept, so a sentinel start can sit beside a real expiry.
            val hasDate =
                ("0000-00-00 00:00:00" != startDate && !startDate.isNullOrBlank()
                        || "9999-12-30 00:00:00" != expireDate && !expireDate.isNullOrBlank())
            val hasDaysOfWeek =
                selectedReccurenceDays != null && selectedReccurenceDays != Schedule.DAYS_OF_WEEK_ALL_MASK
            // A time counts unless it is null or at its default, which is 0 for start and 86400
            // for expiry.
            val hasDayTime =
                (startReccurenceTime != null && 0 != startReccurenceTime
                        || expireReccurenceTime != null && 86400 != expireReccurenceTime)

            // Example: an all-days mask, times 0 and 86400 and blank dates give null here, and
            // createConfig then returns EMPTY_CONFIG.
            if (!hasDate && !hasDaysOfWeek && !hasDayTime) {
                return null
            }

            return Schedule().apply {
                if (hasDate) {
                    dates = listOf(DateRange(startDate, expireDate))
                }
                if (hasDayTime) {
                    this.hoursOfDay = listOf(
                        DaytimeRange(startReccurenceTime, expireReccurenceTime)
                    )
                }
                if (hasDaysOfWeek) {
                    daysOfWeek = selectedReccurenceDays
                }
            }
        }
    }
}
