package com.evbetia.player.model.device

import com.google.gson.annotations.SerializedName

/**
 * Operating system of the device, e.g. type "Android" and version "11".
 */
data class OsInfo(
    @SerializedName("type")
    var type: String? = null,
    @SerializedName("version")
    var version: String? = null
)
