/*
 * Token carried in a token response, mapped from JSON keys; ttl and timestamp parse as Long, the
 * rest as String, and absent keys stay null.
 */
package com.evbetia.player.app.service.events.tokenrequest

import com.google.gson.annotations.SerializedName

data class Token(

    @SerializedName("keyName")
    var keyName: String? = null,

    @SerializedName("ttl")
    var ttl: Long? = null,

    @SerializedName("timestamp")
    var timestamp: Long? = null,

    @SerializedName("capability")
    var capability: String? = null,

    @SerializedName("nonce")
    var nonce: String? = null,

    @SerializedName("mac")
    var mac: String? = null
)
