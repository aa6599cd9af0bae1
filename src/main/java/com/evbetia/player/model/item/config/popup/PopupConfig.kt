/*
 * Describes how a popup is shown, parsed from JSON by Gson: its position, fill, frame, a
 * string-named animation with duration, and sounds.
 */
package com.evbetia.player.model.item.config.popup

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so Kotlin emits a no-arg constructor and keys absent from the JSON
 * keep these defaults.
 */
data class PopupConfig(
    @Expose
    @SerializedName("configName")
    private val configName: String? = null,
    @Expose
    @SerializedName("position")
    val position: Position = Position(),
    @Expose
    @SerializedName("backgroundFill")
    val backgroundFill: BackgroundFill = BackgroundFill(),
    @Expose
    @SerializedName("frameStroke")
    private val frameStroke: FrameStroke = FrameStroke(),
    @Expose
    @SerializedName("animationType")
    val animationType: String? = null, //fadeIn, slideUp, slideDown, slideLeft, slideRight, zoomIn
    @Expose
    @SerializedName("animationDuration")
    private val animationDuration: Float? = null,
    @Expose
    @SerializedName("sound")
    private val sound: List<String>? = null,
) {
    /**
     * The accepted animationType values, for comparing against the parsed string.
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
