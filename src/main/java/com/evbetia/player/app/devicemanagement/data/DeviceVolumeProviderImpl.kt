/*
 * Reports the device's current volume by finding the device model, then running a GET_VOLUME_LEVEL
 * command through a DeviceManagementHelper taken from the Hilt singleton component. The helper and
 * logger come from an entry point, so the constructor needs only a context and a model provider.
 * An unknown model, a failed command or a non-Int result all give null.
 */
package com.evbetia.player.app.devicemanagement.data

import android.content.Context
import com.evbetia.player.app.devicemanagement.domain.DeviceManagementHelper
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.service.devicemanagement.DeviceAction
import com.evbetia.player.app.service.devicemanagement.DeviceCommand
import com.evbetia.player.app.service.devicemanagement.DeviceModelProvider
import com.evbetia.player.app.service.devicemanagement.DeviceVolumeProvider
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/**
 * Retrieves volume level using [DeviceManagementHelper].
 */
class DeviceVolumeProviderImpl(
    private val context: Context,
    private val deviceModelProvider: DeviceModelProvider,
) : DeviceVolumeProvider {

    /**
     * This is resolved once, on first access, through the application behind context; the call
     * needs Hilt's singleton component to be built.
     */
    private val entryPoint by lazy {
        EntryPointAccessors.fromApplication(context, VolumeProviderEntryPoint::class.java)
    }

    override suspend fun currentVolume(): Int? {
        // Without a model the command cannot be routed, so the volume is reported as unknown.
        val model = deviceModelProvider.deviceModel() ?: return null
        val helper = entryPoint.deviceManagementHelper()
        val result = helper.execute(
            DeviceCommand(
                model = model,
                action = DeviceAction.GET_VOLUME_LEVEL,
            ),
        )
        // onFailure is inline, so this return leaves currentVolume itself after logging.
        result.onFailure { error ->
            entryPoint.logger().warn(this, "Failed to get volume level", error)
            return null
        }

        // The success value is typed Any?, so a null or non-Int value becomes null here.
        return result.getOrNull() as? Int
    }

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface VolumeProviderEntryPoint {
        fun deviceManagementHelper(): DeviceManagementHelper
        fun logger(): ILogger
    }
}
