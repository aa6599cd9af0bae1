package com.evbetia.player.model.device

import com.google.gson.annotations.SerializedName

/**
 * A device-management action the server asks the player to run, e.g. "reboot"; id identifies it
 * when the result is reported back.
 */
data class MDMAction(
    @SerializedName("id")
    var id: String? = null,
    @SerializedName("action")
    var action: String? = null
)
