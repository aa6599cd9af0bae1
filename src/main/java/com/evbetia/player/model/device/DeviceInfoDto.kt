/*
 * Holds a device's identity, hardware, location, account and pending actions as one record that
 * Gson maps to and from JSON by the @SerializedName keys.
 */
package com.evbetia.player.model.device

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor that Gson can use;
 * a key missing from the JSON then keeps rooted false and fresh OsInfo and PlayerInfo objects, but
 * an explicit null still overwrites them. The property screenKey uses the JSON key screen.
 */
data class DeviceInfoDto(
        @SerializedName("created") var created: Long? = null,
        @SerializedName("id") var id: String? = null,
        @SerializedName("playerId") var playerId: String? = null,
        @SerializedName("androidId") var androidId: String? = null,
        @SerializedName("name") var name: String? = null,
        @SerializedName("manufacture") var manufacture: String? = null,
        @SerializedName("brand") var brand: String? = null,
        @SerializedName("model") var model: String? = null,
        @SerializedName("rooted") var rooted: Boolean? = false,
        @SerializedName("latitude") var latitude: Any? = null,
        @SerializedName("longitude") var longitude: Any? = null,
        @SerializedName("loginName") var loginName: String? = null,
        @SerializedName("externalAddress") var externalAddress: String? = null,
        @SerializedName("osInfo") var osInfo: OsInfo? = OsInfo(),
        @SerializedName("playerInfo") var playerInfo: PlayerInfo? = PlayerInfo(),
        @SerializedName("accountKey") val accountKey: String? = null,
        @SerializedName("screen") var screenKey: String? = null,
        @SerializedName("pendingActions") var pendingActions: List<MDMAction>? = null
)
