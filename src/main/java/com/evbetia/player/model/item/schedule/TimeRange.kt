/*
 * Holds an optional start and expiry recurrence time read by Gson from JSON; absent keys stay
 * null.
 */
package com.evbetia.player.model.item.schedule

import com.google.gson.annotations.SerializedName

data class TimeRange(
    @SerializedName("startRecurrenceTime")
    val startRecurrenceTime: Int? = null,

    @SerializedName("expireRecurrenceTime")
    val expireRecurrenceTime: Int? = null
) {
}
