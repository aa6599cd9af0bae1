/*
 * Implements DeviceModelUseCase for Amazon devices. Each supported operation moves onto the
 * injected IO dispatcher and checks the device management permission first. It then runs its work
 * inside serviceConnector.withService, whose Result is returned after any failure is logged.
 * Service responses outside the 2xx range are turned into thrown errors by requireSuccess.
 * Clearing the app cache and taking a screen capture return a failed Result at once, without
 * touching the permission or the service.
 */
package com.evbetia.player.app.devicemanagement.domain

import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.core.content.ContextCompat
import com.amazon.ads.ema.api.model.ApiResponse
import com.evbetia.player.app.devicemanagement.data.AmazonDeviceServiceConnector
import com.evbetia.player.app.log.ILogger
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class AmazonDeviceUseCase @Inject constructor(
    @ApplicationContext private val context: Context,
    private val serviceConnector: AmazonDeviceServiceConnector,
    private val logger: ILogger,
    @Named("device_management_io") private val ioDispatcher: CoroutineDispatcher,
) : DeviceModelUseCase {

    companion object {
        /**
         * setMuted, getVolumeLevel and restartDevice each check this permission before calling
         * withService.
         */
        private const val PERMISSION_DEVICE_MANAGEMENT = "com.amazon.ads.ema.permission.DEVICE_MANAGEMENT"
        /**
         * Passed as the delay argument to rebootDevice.
         */
        private const val REBOOT_DELAY_SECONDS = 0
    }

    override suspend fun clearAppCache() =
        Result.failure<Unit>(unsupported("Clear app cache"))

    override suspend fun getScreenCapture(): Result<ScreenCapturePayload> =
        Result.failure(unsupported("Screen capture"))

    override suspend fun setMuted(muted: Boolean): Result<Unit> = withContext(ioDispatcher) {
        // Returning early with the SecurityException failure means withService is never reached
        // when the permission is missing.
        ensurePermissionGranted().onFailure { return@withContext Result.failure(it) }
        serviceConnector.withService {
            // toggleMute only flips the state, so skip it when already in the requested state
            val currentMuted = runCatching { hdmiStatus?.data?.audio?.muted }.getOrNull()
            // If the state can't be read (null or an exception), the toggle runs anyway. Example:
            // muted=true and currentMuted=true returns with no call; currentMuted=null toggles
            // blindly.
            if (currentMuted != null && currentMuted == muted) return@withService
            requireSuccess(toggleMute(), "toggleMute")
            val updatedMuted = runCatching { hdmiStatus?.data?.audio?.muted }.getOrNull()
            // A mismatch is only logged, so the Result can still be success.
            if (updatedMuted != null && updatedMuted != muted) {
                logger.warn(
                    this@AmazonDeviceUseCase,
                    "Mute state mismatch after toggle (expected=$muted, actual=$updatedMuted)"
                )
            }
        }.onFailure { logger.error(this@AmazonDeviceUseCase, "Amazon mute/unmute failed", it) }
    }

    override suspend fun getVolumeLevel(): Result<Int?> = withContext(ioDispatcher) {
        ensurePermissionGranted().onFailure { return@withContext Result.failure(it) }
        serviceConnector.withService {
            // Read errors become null here instead of a failure, so success(null) is possible.
            runCatching { hdmiStatus?.data?.audio?.volume  }.getOrNull()
        }.onFailure { logger.error(this@AmazonDeviceUseCase, "get volume level failed", it) }
    }

    override suspend fun restartDevice(): Result<Unit> = withContext(ioDispatcher) {
        ensurePermissionGranted().onFailure { return@withContext Result.failure(it) }
        serviceConnector.withService {
            requireSuccess(rebootDevice(REBOOT_DELAY_SECONDS), "rebootDevice")
        }.onFailure { logger.error(this@AmazonDeviceUseCase, "Amazon reboot failed", it) }
    }

    private fun ensurePermissionGranted(): Result<Unit> {
        val result = ContextCompat.checkSelfPermission(context, PERMISSION_DEVICE_MANAGEMENT)
        return if (result == PERMISSION_GRANTED) {
            Result.success(Unit)
        } else {
            Result.failure(SecurityException("Amazon device management permission not granted"))
        }
    }

    private fun requireSuccess(response: ApiResponse, action: String) {
        // For example, code 204 passes, while 302 or 500 makes error() throw IllegalStateException
        // out of the withService block.
        if (response.code !in 200..299) {
            error("$action failed: code=${response.code}, message=${response.message ?: ""}")
        }
    }

    private fun unsupported(action: String) =
        UnsupportedOperationException("$action not implemented for Amazon devices yet")
}
