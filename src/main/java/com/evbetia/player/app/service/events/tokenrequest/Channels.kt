/*
 * Single channel entry, identified only by its id, that a token request lists.
 */
package com.evbetia.player.app.service.events.tokenrequest

import com.google.gson.annotations.SerializedName

data class Channels(

    @SerializedName("channelId")
    var channelId: String? = null

)
