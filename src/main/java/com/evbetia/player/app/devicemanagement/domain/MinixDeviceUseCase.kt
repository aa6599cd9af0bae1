/*
 * Carries out device actions for this device model on an injected dispatcher, choosing between
 * platform services and shell commands run through RootCommandRunner. Restart prefers
 * DevicePolicyManager.reboot and falls back to a root reboot. Cache clearing goes to the
 * repository, and its result types are mapped to Kotlin Result failures. Screen capture writes a
 * PNG into the app cache with root screencap, reads its bytes, then tries to copy it to external
 * storage and records the final path. Mute and volume act on the music stream through AudioManager
 * and fail with UnsupportedOperationException when no manager was injected.
 */
package com.evbetia.player.app.devicemanagement.domain

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Environment

import com.evbetia.player.R
import com.evbetia.player.app.devicemanagement.data.RootCommandRunner
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.service.devicemanagement.DeviceActionError
import com.evbetia.player.app.service.devicemanagement.DeviceActionResult
import com.evbetia.player.app.service.devicemanagement.DeviceManagementRepository
import com.evbetia.player.util.DeviceAdminHelper

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.File

import javax.inject.Inject
import javax.inject.Named

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Device management actions for Minix devices, using device admin APIs with root command fallbacks.
 */
class MinixDeviceUseCase @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repository: DeviceManagementRepository,
    private val logger: ILogger,
    private val rootCommandRunner: RootCommandRunner,
    private val devicePolicyManager: DevicePolicyManager?,
    private val audioManager: AudioManager?,
    @param:Named("device_management_io")
    private val ioDispatcher: CoroutineDispatcher
) : DeviceModelUseCase {

    @Volatile
    private var lastCapturePath: String? = null

    override suspend fun restartDevice(): Result<Unit> = withContext(ioDispatcher) {
        val component = DeviceAdminHelper.getAdminComponent(context)
        // The root path is used before Android 7.0, when there is no policy manager, no admin
        // component, or the admin is not active.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || devicePolicyManager == null || component == null
            || !devicePolicyManager.isAdminActive(component)) {
            logger.debug(this@MinixDeviceUseCase, "DevicePolicyManager unavailable or admin inactive; using root reboot")
            return@withContext attemptRootReboot()
        }

        logger.info(this@MinixDeviceUseCase, "Requesting reboot via DevicePolicyManager")
        // When reboot throws, the failure is logged and recoverCatching runs the root reboot. A
        // root error is rethrown, so the returned Result carries the root failure rather than the
        // admin one. A normal return from reboot yields success.
        runCatching {
            devicePolicyManager.reboot(component)
        }.onFailure { throwable ->
            logger.warn(this@MinixDeviceUseCase, "DevicePolicyManager reboot failed", throwable)
        }.recoverCatching {
            attemptRootReboot()
                .getOrElse { rootError ->
                    throw rootError
                }
        }
    }

    override suspend fun clearAppCache(): Result<Unit> = withContext(ioDispatcher) {
        when (val result = repository.clearAppCache()) {
            is DeviceActionResult.Success -> Result.success(Unit)
            is DeviceActionResult.Error -> Result.failure(result.cause.toThrowable())
            is DeviceActionResult.RequirePermission -> {
                // A blank description is replaced so the exception never carries empty text.
                val message = result.request.description.ifBlank { "Permission required" }
                Result.failure(UnsupportedOperationException(message))
            }
        }
    }

    override suspend fun getScreenCapture(): Result<ScreenCapturePayload> = withContext(ioDispatcher) {
        runCatching {
            val outputFile = prepareInternalOutputFile()
            // The path is quoted so the shell treats it as one argument.
            val command = "screencap -p \"${outputFile.absolutePath}\""
            logger.debug(this@MinixDeviceUseCase, "Executing root screenshot command: $command")
            val response = rootCommandRunner.run(command)
            logger.debug(this@MinixDeviceUseCase, "Root response: ${response.ifEmpty { "<empty>" }}")
            // A missing or zero-length file means screencap produced nothing, whatever the command
            // returned. The empty file is removed so it does not pile up in the cache.
            if (!outputFile.exists() || outputFile.length() == 0L) {
                outputFile.delete()
                throw IllegalStateException("Root screenshot failed to create output file")
            }
            // The bytes are read before export because a successful export deletes the cache file.
            val bytes = outputFile.readBytes()
            // A null from export means the capture stays at its cache path.
            val exported = tryExportToExternal(outputFile) ?: outputFile
            lastCapturePath = exported.absolutePath
            ScreenCapturePayload(bytes, exported.absolutePath)
        }.onFailure { throwable ->
            logger.error(this@MinixDeviceUseCase, "Root screenshot failed", throwable)
        }
    }

    override suspend fun setMuted(muted: Boolean): Result<Unit> = withContext(ioDispatcher) {
        val manager = audioManager ?: return@withContext Result.failure(
            UnsupportedOperationException("Audio manager unavailable")
        )
        // The flag value 0 passes no extra flags with the adjustment.
        runCatching {
            manager.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                if (muted) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE,
                0
            )
        }.recoverCatching { throwable ->
            if (throwable is SecurityException) {
                throw throwable
            } else {
                throw IllegalStateException("Mute operation failed", throwable)
            }
        }
    }

    /**
     * Unlike the other actions, this does not switch to ioDispatcher, so it runs on the caller's
     * dispatcher.
     */
    override suspend fun getVolumeLevel(): Result<Int> {
        val manager = audioManager ?: return Result.failure(
            UnsupportedOperationException("Audio manager unavailable")
        )
        return runCatching {
            manager.getStreamVolume(AudioManager.STREAM_MUSIC)
        }
    }

    private fun attemptRootReboot(): Result<Unit> = runCatching {
        val response = rootCommandRunner.run("reboot")
        // The shell response is appended to the log only when it is non-blank.
        logger.info(this, "Root reboot issued${if (response.isBlank()) "" else ": $response"}")
    }.onFailure { throwable ->
        logger.error(this, "Root reboot failed", throwable)
    }

    /**
     * Maps repository error kinds to exceptions. System errors pass through their own throwable.
     */
    private fun DeviceActionError.toThrowable(): Throwable = when (this) {
        DeviceActionError.NotSupported -> UnsupportedOperationException("Operation not supported")
        DeviceActionError.PermissionDenied -> SecurityException("Permission denied")
        is DeviceActionError.System -> throwable
    }

    private fun prepareInternalOutputFile(): File {
        val directory = File(context.cacheDir, OUTPUT_DIR_NAME)
        if (!directory.exists() && !directory.mkdirs()) {
            throw IllegalStateException("Unable to prepare screenshot directory in cache: ${directory.absolutePath}")
        }
        val timestamp = System.currentTimeMillis()
        // Files are named capture_<millis>.png. A leftover file with the same name is deleted so
        // screencap writes a fresh one.
        val target = File(directory, "capture_$timestamp.png")
        if (target.exists()) {
            target.delete()
        }
        return target
    }

    private fun tryExportToExternal(source: File): File? {
        val externalState = Environment.getExternalStorageState()
        // Only the mounted state counts. Read-only or absent storage keeps the capture in the
        // cache.
        if (externalState != Environment.MEDIA_MOUNTED) {
            logger.warn(this, "External storage not mounted; keeping screenshot in cache")
            return null
        }

        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "My Player!" becomes "My_Player_".
        val safeName = context.getString(R.string.app_name).replace(Regex("[^A-Za-z0-9._-]"), "_")
        val baseDirectory = File(Environment.getExternalStorageDirectory(), "$safeName/Screenshots")
        val destination = File(baseDirectory, source.name)

        return runCatching {
            // The commands run in order: mkdir, then cp, then chmod. The source is deleted only if
            // none of them throws; otherwise the cache file stays and null is returned.
            rootCommandRunner.run("mkdir -p \"${baseDirectory.absolutePath}\"")
            rootCommandRunner.run("cp \"${source.absolutePath}\" \"${destination.absolutePath}\"")
            rootCommandRunner.run("chmod 664 \"${destination.absolutePath}\"")
            source.delete()
            destination
        }.onFailure { throwable ->
            logger.warn(this, "Failed to export screenshot to ${destination.absolutePath}", throwable)
        }.getOrNull()
    }

    companion object {
        /**
         * Subdirectory name inside the app cache. The external path spells out its own
         * "Screenshots" folder separately.
         */
        private const val OUTPUT_DIR_NAME = "Screenshots"
    }
}
