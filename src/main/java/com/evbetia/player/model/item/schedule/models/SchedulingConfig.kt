/*
 * Wraps the list of schedules that Gson reads from the "schedules" key, and compares and hashes
 * configs by that list alone.
 */
package com.evbetia.player.model.item.schedule.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.evbetia.player.util.Objects

data class SchedulingConfig(
    @SerializedName("schedules")
    @Expose
    var schedules: List<Schedule>? = null,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as SchedulingConfig
        return schedules == that.schedules
    }

    override fun hashCode(): Int {
        return Objects.hashCode(schedules)
    }

    companion object {
        /**
         * A single shared instance with schedules null, so it equals any config whose list is null
         * but not one holding an empty list.
         */
        @JvmStatic
        val EMPTY_CONFIG = SchedulingConfig()
    }
}
