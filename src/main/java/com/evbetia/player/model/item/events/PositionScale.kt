/*
 * Holds top, left, width and height as floats, each defaulting to zero.
 */
package com.evbetia.player.model.item.events

import com.google.gson.annotations.SerializedName

data class PositionScale(
    @SerializedName("top")
    val top: Float = 0F,
    @SerializedName("left")
    val left: Float = 0F,
    @SerializedName("width")
    val width: Float = 0F,
    @SerializedName("height")
    val height: Float = 0F
)
