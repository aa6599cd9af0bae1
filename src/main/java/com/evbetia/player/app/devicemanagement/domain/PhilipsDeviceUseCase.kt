/*
 * Meets the device model contract for Philips with failures only. Code holding a
 * DeviceModelUseCase therefore gets a Result for this model like any other.
 */
package com.evbetia.player.app.devicemanagement.domain

import javax.inject.Inject

/**
 * Philips devices offer no management API to this app: every action fails as not supported.
 */
class PhilipsDeviceUseCase @Inject constructor() : DeviceModelUseCase {

    override suspend fun restartDevice(): Result<Unit> = Result.failure(unsupported("Restart"))

    override suspend fun clearAppCache(): Result<Unit> = Result.failure(unsupported("Clear app cache"))

    override suspend fun getScreenCapture(): Result<ScreenCapturePayload> =
        Result.failure(unsupported("Screen capture"))

    /**
     * The muted flag is ignored, and both values fail alike.
     */
    override suspend fun setMuted(muted: Boolean): Result<Unit> = Result.failure(unsupported("Mute"))

    override suspend fun getVolumeLevel(): Result<Int?> = Result.failure(unsupported("Volume level"))

    /**
     * Builds a new exception on each call, e.g. with the message "Restart not implemented for
     * Philips devices".
     */
    private fun unsupported(action: String): UnsupportedOperationException =
        UnsupportedOperationException("$action not implemented for Philips devices")
}
