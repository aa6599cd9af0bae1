package com.evbetia.player.model.item.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.evbetia.player.model.item.config.popup.PopupConfig

/**
 * Per-item settings of a playlist item; popupConfig places the item when it is shown as a popup.
 */
data class PlaylistItemConfig(
    @Expose
    @SerializedName("popupConfig")
    val popupConfig: PopupConfig? = null
)
