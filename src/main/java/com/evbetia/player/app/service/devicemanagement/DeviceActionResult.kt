/*
 * Outcome of a device action: success with optional data, a needed permission request, or a typed
 * error.
 */
package com.evbetia.player.app.service.devicemanagement

sealed interface DeviceActionResult {
    data class Success(val data: Any? = null) : DeviceActionResult
    data class RequirePermission(val request: DevicePermissionRequest) : DeviceActionResult
    data class Error(val cause: DeviceActionError) : DeviceActionResult
}
