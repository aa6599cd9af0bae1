/*
 * Gson-mapped event holding a name, a category and an optional nested payload; any field may be
 * null.
 */
package com.evbetia.player.app.service.events.models

import com.google.gson.annotations.SerializedName

data class RemoteEvent(

    @SerializedName("name")
    var name: String? = null,

    @SerializedName("category")
    var category: String? = null,

    @SerializedName("data")
    var data: RemoteEventData? = null
)
