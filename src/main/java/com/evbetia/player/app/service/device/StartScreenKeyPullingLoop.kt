/*
 * Polls the device service until the scope is cancelled: after a random start delay, each round
 * sends play state and any changed status, requests the device, then waits for that device's
 * refresh interval or the service default.
 */
package com.evbetia.player.app.service.device

import com.evbetia.player.model.device.Device
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private suspend fun CoroutineScope.startScreenKeyPullingLoop(
    service: DeviceService,
    screenChangeCallback: IScreenChangeCallback
) {
    delay(service.randomStartDelay)
    if (isActive.not()) return

    service.sendPlayOnDevice()
    service.sendDeviceStatusIfChangedAsync()
    var screenKey = service.requestDevice(screenChangeCallback)
    // Starts at 0, so the first chosen interval is logged unless it is also 0.
    var delay = 0L

    while (true) {
        // The device may override the polling interval; otherwise the service default applies
        val newDelay = screenKey?.let(Device::deviceRefreshInterval)
            ?: service.defaultRefreshDeviceInterval
        if (delay != newDelay) {
            service.logTrace("delay is changed. New value: $newDelay")
            delay = newDelay
        }
        kotlinx.coroutines.delay(delay)

        // Exits after a wait if the scope was cancelled meanwhile.
        if (isActive.not()) return

        service.sendPlayOnDevice()
        service.sendDeviceStatusIfChangedAsync()
        screenKey = service.requestDevice(screenChangeCallback)
    }
}
