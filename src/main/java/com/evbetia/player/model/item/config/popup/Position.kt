package com.evbetia.player.model.item.config.popup

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Where the popup sits on the screen; with units "percent" each value is a percentage of the
 * screen width or height.
 */
data class Position(
    @Expose
    @SerializedName("units")
    val units: String = "percent",
    @Expose
    @SerializedName("left")
    val left: Float = 0F,
    @Expose
    @SerializedName("top")
    val top: Float = 0F,
    @Expose
    @SerializedName("width")
    val width: Float = 0F,
    @Expose
    @SerializedName("height")
    val height: Float = 0F
)
