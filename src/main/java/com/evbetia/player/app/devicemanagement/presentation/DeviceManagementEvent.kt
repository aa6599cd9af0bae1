/*
 * Events the device management presentation layer emits; the only kind carries a text message.
 */
package com.evbetia.player.app.devicemanagement.presentation

sealed interface DeviceManagementEvent {
    data class ShowMessage(val message: String) : DeviceManagementEvent
}
