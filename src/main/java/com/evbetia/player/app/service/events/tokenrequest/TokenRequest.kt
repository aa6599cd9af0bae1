/*
 * Request body with environment type, brand and channels; channels starts as an empty mutable list
 * callers can append to.
 */
package com.evbetia.player.app.service.events.tokenrequest

import com.google.gson.annotations.SerializedName

data class TokenRequest(

    @SerializedName("envType")
    var envType: String? = null,

    @SerializedName("brand")
    var brand: String? = null,

    @SerializedName("channels")
    var channels: MutableList<Channels> = arrayListOf()

)
