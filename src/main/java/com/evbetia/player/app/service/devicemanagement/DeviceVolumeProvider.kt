/*
 * A volume source read from coroutines, because currentVolume suspends.
 */
package com.evbetia.player.app.service.devicemanagement

interface DeviceVolumeProvider {
    /** The current volume level, or null when it cannot be read on this device. */
    suspend fun currentVolume(): Int?
}
