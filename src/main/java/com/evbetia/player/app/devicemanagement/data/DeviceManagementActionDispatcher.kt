/*
 * Adapts DeviceCommandDispatcherWithResults onto a DeviceManagementViewModel. The view model is
 * built from dependencies pulled out of the Hilt singleton graph through an entry point. Commands
 * go in through dispatch and are forwarded to the view model, and outcomes come back out through
 * results. Because results is initialized during construction, both lazy values are resolved as
 * soon as an instance is created. The singleton component must therefore already exist by then.
 */
package com.evbetia.player.app.devicemanagement.data

import android.content.Context
import com.evbetia.player.app.devicemanagement.domain.DeviceManagementHelper
import com.evbetia.player.app.devicemanagement.presentation.DeviceManagementViewModel
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.service.devicemanagement.DeviceAction
import com.evbetia.player.app.service.devicemanagement.DeviceCommandDispatcherWithResults
import com.evbetia.player.app.service.devicemanagement.DeviceModel
import com.evbetia.player.app.service.devicemanagement.DispatchedActionResult
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import javax.inject.Named
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Dependencies are resolved via [EntryPointAccessors] from the application component
 * instead of constructor injection.
 */
class DeviceManagementActionDispatcher(
    private val context: Context,
) : DeviceCommandDispatcherWithResults {

    /**
     * Installed in SingletonComponent, so every accessor returns the application-scoped binding.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface DeviceManagementEntryPoint {
        fun deviceManagementHelper(): DeviceManagementHelper
        fun logger(): ILogger

        /**
         * The qualifier must match the name used when the dispatcher is bound; the repository
         * injects the same name.
         */
        @Named("device_management_io")
        fun ioDispatcher(): CoroutineDispatcher
    }

    /**
     * Resolved once per dispatcher instance, from the application that owns the given context.
     */
    private val entryPoint: DeviceManagementEntryPoint by lazy {
        EntryPointAccessors.fromApplication(
            context,
            DeviceManagementEntryPoint::class.java
        )
    }

    /**
     * Built directly rather than through a ViewModel provider, so each dispatcher instance has its
     * own view model.
     */
    private val viewModel: DeviceManagementViewModel by lazy {
        DeviceManagementViewModel(
            deviceManagementHelper = entryPoint.deviceManagementHelper(),
            logger = entryPoint.logger(),
            ioDispatcher = entryPoint.ioDispatcher(),
        )
    }

    /**
     * Re-wraps each view-model result field by field into the service-layer type, so callers never
     * depend on the presentation class.
     */
    override val results: Flow<DispatchedActionResult> =
        viewModel.actionResults.map { result ->
            DispatchedActionResult(
                pendingActionId = result.pendingActionId,
                rawAction = result.rawAction,
                action = result.action,
                result = result.result
            )
        }

    override fun dispatch(
        model: DeviceModel,
        action: DeviceAction,
        pendingActionId: String?,
        rawAction: String?
    ) {
        // Returns without waiting for the outcome, which is emitted later on results. Callers can
        // match it up by pendingActionId.
        viewModel.onServerCommandReceived(
            model = model,
            action = action,
            pendingActionId = pendingActionId,
            rawAction = rawAction
        )
    }
}
