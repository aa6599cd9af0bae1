package com.evbetia.player.model.device

import com.google.gson.annotations.SerializedName

/**
 * Status report of a device: download status (JSON), HDMI state, volume, play state and what is
 * playing. modified is the report time in epoch milliseconds.
 */
data class DeviceStatus(
    @SerializedName("deviceId")
    var deviceId: String? = null,
    @SerializedName("mediaStatus")
    var mediaStatus: String? = null,
    @SerializedName("hdmiStatus")
    var hdmiStatus: String? = null,
    @SerializedName("volume")
    var volume: Int? = null,
    @SerializedName("modified")
    var modified: String? = null,
    @SerializedName("state")
    var state: String? = null,
    @SerializedName("playlistId")
    var playlistId: String? = null,
    @SerializedName("creativeId")
    var creativeId: String? = null
)
