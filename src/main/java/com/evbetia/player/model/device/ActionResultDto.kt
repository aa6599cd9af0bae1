/*
 * Gson model that carries only the action id of a JSON action result.
 */
package com.evbetia.player.model.device

import com.google.gson.annotations.SerializedName

data class ActionResultDto(
    @SerializedName("actionId")
    var actionId: String? = null
)
