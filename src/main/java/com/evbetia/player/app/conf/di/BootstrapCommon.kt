/*
 * Sets up the app's Koin dependency graph from three modules: shared singletons, a platform module
 * that subclasses can supply, and a placeholder device pulling service. initKoin must run first
 * because it starts Koin. Later, loadDevice360Modules removes the placeholder and, when the
 * subclass enables the feature, registers the real device services. Singletons are built lazily on
 * first lookup, so their dependencies only need to exist by then.
 */
package com.evbetia.player.app.conf.di

import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.event.EventsHandler
import com.evbetia.player.app.event.camera.sony.ISonyCameraManager
import com.evbetia.player.app.event.camera.sony.SonyCameraController
import com.evbetia.player.app.event.camera.sony.SonyCameraManager
import com.evbetia.player.app.service.content.SelectedScreenService
import com.evbetia.player.app.service.device.DeviceLocalStorage
import com.evbetia.player.app.service.device.DevicePullingService
import com.evbetia.player.app.service.device.DeviceRepository
import com.evbetia.player.app.service.device.IDeviceLocalStorage
import com.evbetia.player.app.service.device.IDevicePullingService
import com.evbetia.player.app.service.device.IDeviceRepository
import com.evbetia.player.app.service.device.VoidDeviceService
import com.evbetia.player.app.service.user.UserService
import com.evbetia.player.model.item.schedule.ITimerProvider
import com.evbetia.player.model.item.schedule.PlayScheduleDaysConverter
import com.evbetia.player.model.item.schedule.PlayScheduleValidator
import com.evbetia.player.model.item.schedule.TimerProvider
import com.evbetia.player.model.retrofit.Api
import com.evbetia.player.model.retrofit.Retrofit
import com.evbetia.player.util.StringDateUtil
import com.evbetia.player.util.time.CalendarLocalTimeProvider
import com.evbetia.player.util.time.LocalTimeProvider
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin
import org.koin.core.context.unloadKoinModules
import org.koin.core.module.Module
import org.koin.dsl.module

open class BootstrapCommon(appContext: IAppContext) {

    // Placeholder device service, replaced by loadDevice360Modules()
    private val voidDeviceServiceModule = module {
        single<IDevicePullingService> { VoidDeviceService() }
    }

    private val commonLib = module {
        single<Api> { Retrofit.apiInterface }
        // Exposes the constructor argument as a singleton, so every consumer shares the same
        // context instance.
        single<IAppContext> { appContext }
        single { UserService(get()) }
        single { EventsHandler() }
        single { SelectedScreenService() }
        single { SonyCameraController() }
        // All three constructor arguments are resolved from the graph when the manager is first
        // requested.
        single<ISonyCameraManager> { SonyCameraManager(get(), get(), get()) }
        single { StringDateUtil() }
        single { PlayScheduleValidator() }
        single { PlayScheduleDaysConverter() }
        single<ITimerProvider> { TimerProvider() }
        single<LocalTimeProvider> { CalendarLocalTimeProvider() }
    }

    fun initKoin() {
        startKoin {
            // Later modules in the list may redefine a type bound earlier, so the platform module
            // can replace common bindings.
            allowOverride(true)
            modules(commonLib, getPlatformModule(), voidDeviceServiceModule)
        }
    }

    /**
     * The default is empty; subclasses override it to add platform bindings.
     */
    open fun getPlatformModule(): Module = module {  }

    fun getCommonLib() = commonLib

    open fun isDevice360Enabled(): Boolean = false

    /**
     * The placeholder is always unloaded. If isDevice360Enabled returns false, an empty module is
     * loaded, leaving IDevicePullingService unbound.
     */
    fun loadDevice360Modules() {
        unloadKoinModules(voidDeviceServiceModule)
        loadKoinModules(module {
            if (isDevice360Enabled()) {
                single<IDeviceLocalStorage> { DeviceLocalStorage(get(), get()) }
                // getOrNull passes null when that dependency has no binding, instead of failing.
                single<IDeviceRepository> { DeviceRepository(get(), get(), get(), getOrNull()) }
                single<IDevicePullingService> { DevicePullingService(get(), getOrNull(), getOrNull()) }
            }
        })
    }
}
