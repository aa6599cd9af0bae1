/*
 * Holds a device's identifier, player and OS versions, company key, login name and device name,
 * each nullable and serialized by Gson under its own name.
 */
package com.evbetia.player.model.device

import com.google.gson.annotations.SerializedName

data class StoredDeviceInformation(
    @SerializedName("deviceId")
    val deviceId: String?,
    @SerializedName("playerVersion")
    val playerVersion: String?,
    @SerializedName("osVersion")
    val osVersion: String?,
    @SerializedName("companyKey")
    val companyKey: String?,
    @SerializedName("loginName")
    val loginName: String?,
    @SerializedName("deviceName")
    val deviceName: String?,
)
