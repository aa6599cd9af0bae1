/*
 * Event payload pairing a creative key with a parameter map whose values Gson parses untyped, so
 * numbers become Double.
 */
package com.evbetia.player.app.service.events.models

import com.google.gson.annotations.SerializedName

data class RemoteEventData(
    @SerializedName("creativeKey")
    var creativeKey: String? = null,

    @SerializedName("creativeParams")
    var creativeParams: Map<String,Any>? = null
    )
