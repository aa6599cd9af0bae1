/*
 * Common contract that every device model implements; each action reports its outcome as a Result.
 */
package com.evbetia.player.app.devicemanagement.domain

interface DeviceModelUseCase {
    suspend fun restartDevice(): Result<Unit>
    suspend fun clearAppCache(): Result<Unit>
    suspend fun getScreenCapture(): Result<ScreenCapturePayload>
    suspend fun setMuted(muted: Boolean): Result<Unit>
    suspend fun getVolumeLevel(): Result<Int?>
}
