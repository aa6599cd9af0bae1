/*
 * Suspending contract for registering or updating the device, starting and stopping play, sending
 * status and login, looking up the device and posting action results. Only clearDevice does not
 * suspend, and requestDevice may return null.
 */
package com.evbetia.player.app.service.device

import com.evbetia.player.app.service.devicemanagement.DeviceActionResult
import com.evbetia.player.model.device.Device

interface IDeviceRepository {
    suspend fun sendRegisterOrUpdateIfRequired()
    suspend fun sendPlayOnDevice()
    suspend fun sendStopPlayOnDevice()
    suspend fun sendDeviceStatusAsync()
    suspend fun sendDeviceLogin()
    suspend fun requestDevice(screenChangeCallback: IScreenChangeCallback): Device?
    fun clearDevice()
    suspend fun startScreenPlay()
    suspend fun stopScreenPlay()
    suspend fun sendActionResult(actionId: String?, action: String?, result: DeviceActionResult)
}
