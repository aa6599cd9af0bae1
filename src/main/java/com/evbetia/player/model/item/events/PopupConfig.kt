package com.evbetia.player.model.item.events

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Gson can build the object from partial JSON and absent keys
 * keep these values.
 */
data class PopupConfig(
    @SerializedName("configName")
    private val configName: String? = null,
    @SerializedName("position")
    val position: Position = Position(),
    @SerializedName("backgroundFill")
    val backgroundFill: BackgroundFill = BackgroundFill(),
    @SerializedName("frameStroke")
    private val frameStroke: FrameStroke = FrameStroke(),
    @SerializedName("animationType")
    val animationType: String? = null, //fadeIn, slideUp, slideDown, slideLeft, slideRight, zoomIn
    @SerializedName("animationDuration")
    private val animationDuration: Float? = null,
    @SerializedName("sound")
    private val sound: List<String>? = null,
) {
    /**
     * animationType stays a raw String, so these must match its JSON values exactly.
     */
    companion object {
        val fadeIn = "fadeIn"
        val slideUp = "slideUp"
        val slideDown = "slideDown"
        val slideLeft = "slideLeft"
        val slideRight = "slideRight"
        val zoomIn = "zoomIn"
    }
}
