/*
 * Reasons a device action failed: permission denied, unsupported, or a wrapped system exception.
 */
package com.evbetia.player.app.service.devicemanagement

sealed interface DeviceActionError {
    data object PermissionDenied : DeviceActionError
    data object NotSupported : DeviceActionError
    data class System(val throwable: Throwable) : DeviceActionError
}
