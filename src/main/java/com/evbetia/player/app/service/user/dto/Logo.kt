/*
 * Gson-mapped logo whose image arrives as one encoded string.
 */
package com.evbetia.player.app.service.user.dto

import com.google.gson.annotations.SerializedName

data class Logo(

    @SerializedName("imageEncodedData")
    var imageEncodedData: String? = null

)
