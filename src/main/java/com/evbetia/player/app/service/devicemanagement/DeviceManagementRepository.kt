/*
 * Device management operations that suspend and return a DeviceActionResult.
 */
package com.evbetia.player.app.service.devicemanagement

interface DeviceManagementRepository {
    /** Clears the cache of [packageName]; null means this application. */
    suspend fun clearAppCache(packageName: String? = null): DeviceActionResult
}
