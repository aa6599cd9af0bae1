package com.evbetia.player.model.item.config.popup

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Background colour of the popup: RGB colour and opacity from 0 to 1; no fill is transparent.
 */
data class BackgroundFill(
    @Expose
    @SerializedName("color")
    val color: Int = 0,
    @Expose
    @SerializedName("alpha")
    val alpha: Float = 0F
)
