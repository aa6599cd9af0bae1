package com.evbetia.player.model.item.config.popup

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Frame around the popup: RGB colour, opacity from 0 to 1 and line weight.
 */
data class FrameStroke(
    @Expose
    @SerializedName("color")
    val color: Int = 0,
    @Expose
    @SerializedName("alpha")
    val alpha: Float = 0F,
    @Expose
    @SerializedName("weight")
    val weight: Float = 0F
)
