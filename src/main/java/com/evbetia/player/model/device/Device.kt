/*
 * Gson model of one device's screen assignment, refresh and status-update intervals, enabled flag
 * and pending MDMAction list.
 */
package com.evbetia.player.model.device

import com.google.gson.annotations.SerializedName

data class Device(
    @SerializedName("screenKey")
    var screenKey: String? = "",
    @SerializedName("screenName")
    var screenName: String? = "",
    @SerializedName("deviceName")
    var deviceName: String?,
    @SerializedName("deviceRefreshInterval")
    var deviceRefreshInterval: Long?,
    @SerializedName("statusUpdateInterval")
    var statusUpdateInterval: Long?,
    @SerializedName("enabled")
    var enabled: Boolean? = null,
    @SerializedName("pendingActions")
    var pendingActions: List<MDMAction>? = null
)
