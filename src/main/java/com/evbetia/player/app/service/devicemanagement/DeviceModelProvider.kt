/*
 * Reports which DeviceModel this device is.
 */
package com.evbetia.player.app.service.devicemanagement

interface DeviceModelProvider {
    /** The model of this device, or null when it is none of the managed models. */
    fun deviceModel(): DeviceModel?
}
