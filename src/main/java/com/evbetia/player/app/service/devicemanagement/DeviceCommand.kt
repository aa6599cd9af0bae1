/*
 * Pairs a device model with the action to run on it.
 */
package com.evbetia.player.app.service.devicemanagement

data class DeviceCommand(
    val model: DeviceModel,
    val action: DeviceAction
)
