/*
 * Token request reply with a success flag, a token and an error text; token defaults to an empty
 * Token, not null.
 */
package com.evbetia.player.app.service.events.tokenrequest

import com.google.gson.annotations.SerializedName

data class TokenResponse(

    @SerializedName("success")
    var success: Boolean? = null,

    @SerializedName("token")
    var token: Token? = Token(),

    @SerializedName("error")
    var error: String? = null

)
