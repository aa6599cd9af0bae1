package com.evbetia.player.app.service.devicemanagement

/**
 * Pairs a dispatched action with its outcome; the ID and raw text may be null.
 */
data class DispatchedActionResult(
    val pendingActionId: String?, // the actual ID of the pending action
    val rawAction: String?,
    val action: DeviceAction,
    val result: DeviceActionResult
)
