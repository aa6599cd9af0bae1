package com.evbetia.player.model.device

import com.google.gson.annotations.SerializedName

/**
 * Player application of the device: its version and category (player type).
 */
data class PlayerInfo(
    @SerializedName("version")
    var version: String? = null,
    @SerializedName("category")
    var category: String? = null
)
