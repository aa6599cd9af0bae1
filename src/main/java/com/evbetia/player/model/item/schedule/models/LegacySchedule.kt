/*
 * Gson-mapped flat schedule fields in the older format; asSchedulingConfig passes them unchanged
 * to SchedulingLegacyConverter.createConfig to get a SchedulingConfig.
 */
package com.evbetia.player.model.item.schedule.models

import com.google.gson.annotations.Expose

data class LegacySchedule(
    @Expose
    val expireDate: String? = null,

    @Expose
    val startDate: String? = null,

    @Expose
    val startReccurenceTime: Int? = null,

    @Expose
    val expireReccurenceTime: Int? = null,

    @Expose
    val selectedReccurenceDays: Int? = null
) {
    /**
     * Gives EMPTY_CONFIG when every field is absent or at its no-restriction value.
     */
    fun asSchedulingConfig(): SchedulingConfig {
        return SchedulingLegacyConverter.createConfig(
            startDate,
            expireDate,
            startReccurenceTime,
            expireReccurenceTime,
            selectedReccurenceDays
        )
    }
}
