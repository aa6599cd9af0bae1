/*
 * Pairs a parsed device action and its outcome with the pending id and raw action text, both
 * nullable.
 */
package com.evbetia.player.app.devicemanagement.presentation

import com.evbetia.player.app.service.devicemanagement.DeviceAction
import com.evbetia.player.app.service.devicemanagement.DeviceActionResult

data class DeviceCommandResult(
    val pendingActionId: String?,
    val rawAction: String?,
    val action: DeviceAction,
    val result: DeviceActionResult
)
