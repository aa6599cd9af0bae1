/*
 * Bundles the device-management UI's loading flag, mute state and latest action result into one
 * value.
 */
package com.evbetia.player.app.devicemanagement.presentation

import com.evbetia.player.app.service.devicemanagement.DeviceActionResult

/**
 * Defaults describe an idle, unmuted state with no action result yet.
 */
data class DeviceManagementUiState(
    val isLoading: Boolean = false,
    val isMuted: Boolean = false,
    val lastResult: DeviceActionResult? = null
)
