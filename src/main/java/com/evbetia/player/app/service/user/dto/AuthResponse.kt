/*
 * Gson fills the JSON status and result fields, and either stays null when missing.
 */
package com.evbetia.player.app.service.user.dto

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    @SerializedName("status")
    var status: String? = null,

    @SerializedName("result")
    var result: String? = null
)
