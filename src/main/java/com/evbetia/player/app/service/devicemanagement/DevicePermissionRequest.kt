package com.evbetia.player.app.service.devicemanagement

/** A permission that a device action needs, with the text shown to the user. */
data class DevicePermissionRequest(
    val description: String
)
