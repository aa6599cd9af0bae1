/*
 * Gson model of a device together with its OS, player and screen details, holding both
 * device-record keys and the register and update request keys in one JSON shape. Every parameter
 * has a default, so Kotlin provides a no-arg constructor, and Gson applies those defaults to keys
 * missing from the JSON.
 */
package com.evbetia.player.model.device

import com.google.gson.annotations.SerializedName

data class DeviceInfo(
    @SerializedName("created")
    var created: Long? = null,
    @SerializedName("id")
    var id: String? = null,
    @SerializedName("playerId")
    var playerId: String? = null,
    @SerializedName("androidId")
    var androidId: String? = null,
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("manufacture")
    var manufacture: String? = null,
    @SerializedName("brand")
    var brand: String? = null,
    @SerializedName("model")
    var model: String? = null,
    @SerializedName("rooted")
    var rooted: Boolean? = false,
    @SerializedName("latitude")
    var latitude: Any? = null,
    @SerializedName("longitude")
    var longitude: Any? = null,
    @SerializedName("loginName")
    var loginName: String? = null,
    @SerializedName("externalAddress")
    var externalAddress: String? = null,
    @SerializedName("osInfo")
    var osInfo: OsInfo? = OsInfo(),
    @SerializedName("playerInfo")
    var playerInfo: PlayerInfo? = PlayerInfo(),
    @SerializedName("accountKey")
    val accountKey: String? = null,
    @SerializedName("screen")
    var screen: Screen? = Screen(),
    // fields of the register and update requests (DeviceRepository.getDeviceInfo)
    @SerializedName("deviceId")
    var deviceId: String? = null,
    @SerializedName("platformDeviceId")
    var platformDeviceId: String? = null,
    @SerializedName("platformInternalId")
    var platformInternalId: String? = null,
    @SerializedName("playerName")
    var playerName: String? = null,
    @SerializedName("operatingSystem")
    var operatingSystem: String? = null,
    @SerializedName("manufacturer")
    var manufacturer: String? = null,
    @SerializedName("customerKey")
    var customerKey: String? = null,
    @SerializedName("country")
    var country: String? = null
)
