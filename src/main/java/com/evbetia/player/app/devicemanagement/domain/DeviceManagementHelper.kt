/*
 * Runs a DeviceCommand by picking the use case for its device model and calling the method that
 * matches its action, passing back that call's Result unchanged. useCaseFor maps each model to one
 * of seven injected use cases, and execute maps each action to one call on it. Neither when has an
 * else branch, so the compiler requires every model and action to be mapped.
 */
package com.evbetia.player.app.devicemanagement.domain

import com.evbetia.player.app.service.devicemanagement.DeviceAction
import com.evbetia.player.app.service.devicemanagement.DeviceCommand
import com.evbetia.player.app.service.devicemanagement.DeviceModel
import javax.inject.Inject

class DeviceManagementHelper @Inject constructor(
    private val minixDeviceUseCase: MinixDeviceUseCase,
    private val amazonDeviceUseCase: AmazonDeviceUseCase,
    private val sonyDeviceUseCase: SonyDeviceUseCase,
    private val philipsDeviceUseCase: PhilipsDeviceUseCase,
    private val qbicDeviceUseCase: QbicDeviceUseCase,
    private val geniatechDeviceUseCase: GeniatechDeviceUseCase,
    private val tclDeviceUseCase: TclDeviceUseCase,
) {
    private fun useCaseFor(model: DeviceModel): DeviceModelUseCase = when (model) {
        DeviceModel.MINIX -> minixDeviceUseCase
        DeviceModel.AMAZON -> amazonDeviceUseCase
        DeviceModel.SONY -> sonyDeviceUseCase
        DeviceModel.PHILIPS -> philipsDeviceUseCase
        DeviceModel.QBIC -> qbicDeviceUseCase
        DeviceModel.GENIATECH -> geniatechDeviceUseCase
        DeviceModel.TCL -> tclDeviceUseCase
    }

    /**
     * The success value's type depends on the action. For GET_VOLUME_LEVEL it is whatever
     * getVolumeLevel yields, and callers cast it.
     */
    suspend fun execute(command: DeviceCommand): Result<Any?> {
        val uc = useCaseFor(command.model)
        return when (command.action) {
            DeviceAction.RESTART_DEVICE -> uc.restartDevice()
            DeviceAction.CLEAR_APP_CACHE -> uc.clearAppCache()
            DeviceAction.GET_SCREEN_CAPTURE -> uc.getScreenCapture()
            // Mute and unmute share setMuted and differ only in the flag.
            DeviceAction.MUTE_DEVICE -> uc.setMuted(true)
            DeviceAction.UNMUTE_DEVICE -> uc.setMuted(false)
            DeviceAction.GET_VOLUME_LEVEL -> uc.getVolumeLevel()
        }
    }
}
