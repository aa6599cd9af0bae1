/*
 * Supplies the Android-specific Koin bindings that the shared bootstrap combines with its own, and
 * decides from Firebase Remote Config whether the 360 device feature is on. Each binding is a Koin
 * single, so its factory runs at most once, on first request, and that one instance is reused
 * afterwards.
 */
package com.evbetia.player.app.conf.di

import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.evbetia.player.app.App
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.devicemanagement.data.BuildDeviceModelProvider
import com.evbetia.player.app.devicemanagement.data.DeviceManagementActionDispatcher
import com.evbetia.player.app.devicemanagement.data.DeviceVolumeProviderImpl
import com.evbetia.player.app.event.camera.sony.ICameraServerController
import com.evbetia.player.app.service.devicemanagement.DeviceCommandDispatcher
import com.evbetia.player.app.service.devicemanagement.DeviceModelProvider
import com.evbetia.player.app.service.devicemanagement.DeviceVolumeProvider
import com.evbetia.player.app.services.webserver.CameraServerController
import com.evbetia.player.app.services.webserver.IEvbetiaWebServerServiceClient
import com.evbetia.player.app.services.webserver.EvbetiaWebServerServiceClient
import com.evbetia.player.app.upgrade.IUpgradeHelper
import com.evbetia.player.app.upgrade.UpgradeHelperFactory
import org.koin.core.module.Module
import org.koin.dsl.module

class BootstrapAndroid(appContext: IAppContext) : BootstrapCommon(appContext) {
    /**
     * Other code asks for the interface types on the left, so swapping an implementation here
     * changes it for the whole app.
     */
    override fun getPlatformModule(): Module = module {
            single<IEvbetiaWebServerServiceClient> { EvbetiaWebServerServiceClient() }
            single<ICameraServerController> { CameraServerController() }
            single<IUpgradeHelper> { UpgradeHelperFactory().getUpgradeHelper() }
            single<DeviceCommandDispatcher> {
                // Takes the application context from App rather than an Activity, so the singleton
                // holds no short-lived context; App must be initialised before this binding is
                // first resolved.
                val context: Context = App.getContext()
                DeviceManagementActionDispatcher(context)
            }
            single<DeviceModelProvider> { BuildDeviceModelProvider() }
            single<DeviceVolumeProvider> {
                val context: Context = App.getContext()
                // get() resolves the second constructor argument from the Koin graph, so that type
                // must be bound in a loaded module.
                DeviceVolumeProviderImpl(context, get())
            }
        }

    override fun isDevice360Enabled(): Boolean {
        // Reads the currently activated value without fetching; with no value for the key, Remote
        // Config yields false.
        return FirebaseRemoteConfig.getInstance().getBoolean("device360_enabled")
    }
}
