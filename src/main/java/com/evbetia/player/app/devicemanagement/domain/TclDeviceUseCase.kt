/*
 * Serves the device-model operations for TCL hardware: restart, cache clearing and screen capture
 * fail at once with UnsupportedOperationException, while muting and volume reading go through the
 * injected AudioManager. Both audio methods fail the same way when no AudioManager was injected.
 */
package com.evbetia.player.app.devicemanagement.domain

import android.media.AudioManager
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class TclDeviceUseCase @Inject constructor(
    private val audioManager: AudioManager?,
    @Named("device_management_io") private val ioDispatcher: CoroutineDispatcher
) : DeviceModelUseCase {

    override suspend fun restartDevice(): Result<Unit> =
        Result.failure(unsupported("Restart"))

    override suspend fun clearAppCache(): Result<Unit> =
        Result.failure(unsupported("Clear app cache"))

    override suspend fun getScreenCapture(): Result<ScreenCapturePayload> =
        Result.failure(unsupported("Screen capture"))

    /**
     * Runs on the injected IO dispatcher; a SecurityException from the audio call is returned as
     * is, and any other error is wrapped in IllegalStateException.
     */
    override suspend fun setMuted(muted: Boolean): Result<Unit> = withContext(ioDispatcher) {
        val manager = audioManager ?: return@withContext Result.failure(
            UnsupportedOperationException("Audio manager unavailable")
        )
        runCatching {
            val stream = AudioManager.STREAM_MUSIC
            val direction = if (muted) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE
            // Flags 0 means the change shows no volume UI and plays no sound.
            manager.adjustStreamVolume(stream, direction, 0)
        }.onFailure { throwable ->
            return@withContext Result.failure(
                when (throwable) {
                    is SecurityException -> throwable
                    else -> IllegalStateException("Mute operation failed", throwable)
                }
            )
        }
        Result.success(Unit)
    }

    /**
     * Unlike setMuted, this runs on the caller's dispatcher and returns any thrown error
     * unwrapped; the value is the music stream's volume index, not a percentage.
     */
    override suspend fun getVolumeLevel(): Result<Int> {
        val manager = audioManager ?: return Result.failure(
            UnsupportedOperationException("Audio manager unavailable")
        )
        return runCatching {
            manager.getStreamVolume(AudioManager.STREAM_MUSIC)
        }
    }

    private fun unsupported(action: String): UnsupportedOperationException =
        UnsupportedOperationException("$action not implemented for TCL devices yet")
}
