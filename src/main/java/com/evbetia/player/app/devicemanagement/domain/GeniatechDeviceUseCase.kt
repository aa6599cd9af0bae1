/*
 * Reboots the device, mutes or unmutes the music stream and reads its volume, returning each
 * outcome as a Result instead of throwing. restartDevice tries a DevicePolicyManager reboot first
 * and falls back to a root "reboot" command. setMuted mutes or unmutes the music stream through
 * AudioManager and, on unmute, nudges its volume. Cache clearing and screen capture always fail as
 * unsupported. restartDevice and setMuted run on the injected IO dispatcher, and getVolumeLevel
 * runs in the caller's context.
 */
package com.evbetia.player.app.devicemanagement.domain

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.media.AudioManager
import android.os.Build

import com.evbetia.player.app.devicemanagement.data.RootCommandRunner
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.util.DeviceAdminHelper

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Named

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class GeniatechDeviceUseCase @Inject constructor(
    @ApplicationContext private val context: Context,
    private val logger: ILogger,
    private val rootCommandRunner: RootCommandRunner,
    private val devicePolicyManager: DevicePolicyManager?,
    private val audioManager: AudioManager?,
    @Named("device_management_io") private val ioDispatcher: CoroutineDispatcher
) : DeviceModelUseCase {

    override suspend fun restartDevice(): Result<Unit> = withContext(ioDispatcher) {
        val component = DeviceAdminHelper.getAdminComponent(context)

        // The DevicePolicyManager path runs only from Android 7.0, when the manager exists, an
        // admin component resolves and that admin is active. In every other case the root reboot
        // is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && devicePolicyManager != null && component != null
            && devicePolicyManager.isAdminActive(component)) {
            logger.info(this@GeniatechDeviceUseCase, "Requesting reboot via DevicePolicyManager")
            val result = runCatching {
                devicePolicyManager.reboot(component)
            }
            // If the policy reboot throws, the warning is logged and the root reboot's own success
            // or failure becomes the result.
            result.exceptionOrNull()?.let { error ->
                logger.warn(this@GeniatechDeviceUseCase, "DevicePolicyManager reboot failed", error)
                return@withContext runCatching { attemptRootReboot().getOrThrow() }
            }
            return@withContext Result.success(Unit)
        }

        logger.debug(this@GeniatechDeviceUseCase, "DevicePolicyManager unavailable or admin inactive; using root reboot")
        attemptRootReboot()
    }

    /**
     * Fails at once without touching the device; getScreenCapture below behaves the same way.
     */
    override suspend fun clearAppCache(): Result<Unit> = Result.failure(unsupported("Clear app cache"))

    override suspend fun getScreenCapture(): Result<ScreenCapturePayload> =
        Result.failure(unsupported("Screen capture"))

    override suspend fun setMuted(muted: Boolean): Result<Unit> = withContext(ioDispatcher) {
        // A missing AudioManager yields a failure instead of a null dereference.
        val manager = audioManager ?: return@withContext Result.failure(UnsupportedOperationException("Audio manager unavailable"))

        runCatching {
            val stream = AudioManager.STREAM_MUSIC
            // API 23 and lower use the deprecated setStreamMute, and newer levels use ADJUST_MUTE
            // or ADJUST_UNMUTE with the volume UI shown.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                @Suppress("DEPRECATION")
                manager.setStreamMute(stream, muted)
            } else {
                val direction = if (muted) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE
                manager.adjustStreamVolume(stream, direction, AudioManager.FLAG_SHOW_UI)
            }

            if (!muted) {
                nudgeActiveAudioSession(manager, stream)
            }
        }.recoverCatching { throwable ->
            when (throwable) {
                is SecurityException -> throw throwable
                else -> throw IllegalStateException("Mute operation failed", throwable)
            }
        }
    }

    /**
     * Steps the volume one notch in whichever direction is possible, then sets it back to the
     * earlier level but never below 1. With max 15 and current 0 it raises, then sets 1. With max
     * 15 and current 15 it lowers, then restores 15.
     */
    private fun nudgeActiveAudioSession(manager: AudioManager, stream: Int) {
        val max = manager.getStreamMaxVolume(stream)
        val current = manager.getStreamVolume(stream)
        val direction = if (current < max) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER
        manager.adjustStreamVolume(stream, direction, 0)
        manager.setStreamVolume(stream, current.coerceAtLeast(1), 0)
    }

    /**
     * Reads the current music stream index without switching to the IO dispatcher.
     */
    override suspend fun getVolumeLevel(): Result<Int?> {
        val manager = audioManager ?: return Result.failure(UnsupportedOperationException("Audio manager unavailable"))
        return runCatching {
            manager.getStreamVolume(AudioManager.STREAM_MUSIC)
        }
    }

    /**
     * Runs the command through the root runner and adds any non-blank output to the log line. A
     * failure is logged and returned, not thrown.
     */
    private fun attemptRootReboot(): Result<Unit> {
        return runCatching {
            val output = rootCommandRunner.run("reboot")
            logger.info(this@GeniatechDeviceUseCase, "Root reboot issued" + if (output.isBlank()) "" else ": $output")
        }.onFailure { throwable ->
            logger.error(this@GeniatechDeviceUseCase, "Root reboot failed", throwable)
        }
    }

    private fun unsupported(action: String): UnsupportedOperationException =
        UnsupportedOperationException("$action not implemented for Geniatech devices yet")
}
