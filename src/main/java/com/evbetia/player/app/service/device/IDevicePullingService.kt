/*
 * Sends the device update, login and status, and starts or stops screen-key polling, status
 * updates and screen play in pairs.
 */
package com.evbetia.player.app.service.device

interface IDevicePullingService {
    fun sendDeviceUpdate()
    fun sendDeviceLogin()
    fun sendDeviceStatus()
    fun startScreenKeyPulling(screenChangeCallback: IScreenChangeCallback)
    fun stopScreenKeyPulling()
    fun clearDevice()
    fun startStatusUpdates()
    fun stopStatusUpdates()
    fun startScreenPlay()
    fun stopScreenPlay()
}
