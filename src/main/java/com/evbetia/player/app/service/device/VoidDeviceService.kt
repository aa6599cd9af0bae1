/*
 * Implements IDevicePullingService with every method an empty body, so using it sends no device
 * requests and starts no pulling or status updates.
 */
package com.evbetia.player.app.service.device

class VoidDeviceService : IDevicePullingService {
    override fun sendDeviceUpdate() {}
    override fun sendDeviceLogin() {}
    override fun sendDeviceStatus() {}
    override fun startScreenKeyPulling(screenChangeCallback: IScreenChangeCallback) {}
    override fun stopScreenKeyPulling() {}
    override fun clearDevice() {}
    override fun startStatusUpdates() {}
    override fun stopStatusUpdates() {}
    override fun startScreenPlay() {}
    override fun stopScreenPlay() {}
}
