/*
 * Holds one event's display settings as mapped from JSON keys by Gson, each with a fallback value.
 */
package com.evbetia.player.model.item.events

import android.graphics.Color
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-arg constructor and Gson can keep these
 * defaults for keys missing from the JSON; duration counts seconds, since
 * PopupDisplayConfiguration multiplies it by 1000.
 */
data class Data(
    @SerializedName("creativeKey")
    val creativeKey: String? = null,
    @SerializedName("duration")
    val duration: Int = 3,
    @SerializedName("positionScale")
    val positionScale: PositionScale = PositionScale(
        0F, 0F, 0F, 0F),
    @SerializedName("backgroundColor")
    val backgroundColor: Int = Color.TRANSPARENT,
    @SerializedName("border")
    private val border: Border? = null,
    @SerializedName("animationType")
    private val animationType: String? = null,
    @SerializedName("animationDuration")
    private val animationDuration: Double = 0.2,
    @SerializedName("sound")
    private val sound: String? = null
)
