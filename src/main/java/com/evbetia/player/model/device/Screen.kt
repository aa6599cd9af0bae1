package com.evbetia.player.model.device

import com.google.gson.annotations.SerializedName

/**
 * The screen a device plays, by its key.
 */
data class Screen(
    @SerializedName("key")
    var key: String? = null
)
