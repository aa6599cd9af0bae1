/*
 * Runs device network work in the background and drives a repeating poll of the device record.
 * Most public methods launch fire-and-forget coroutines on a dispatcher that runs one task at a
 * time, so the job fields are set and cancelled without overlap. The screen-key poll waits a
 * random start delay, then loops: it announces play, fetches the device, applies its status
 * interval, dispatches its pending actions and sleeps for its refresh interval. The separate
 * status loop reads the interval that the poll writes. Results from a result-aware command
 * dispatcher are forwarded to the repository.
 */
package com.evbetia.player.app.service.device

import com.evbetia.player.app.service.devicemanagement.DeviceActionResult
import com.evbetia.player.app.service.devicemanagement.DeviceCommandDispatcher
import com.evbetia.player.app.service.devicemanagement.DeviceCommandDispatcherWithResults
import com.evbetia.player.app.service.devicemanagement.DeviceModel
import com.evbetia.player.app.service.devicemanagement.DeviceModelProvider
import com.evbetia.player.app.service.devicemanagement.PendingActionMapper
import com.evbetia.player.model.base.Loggable
import com.evbetia.player.model.device.Device
import com.evbetia.player.model.device.MDMAction

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DevicePullingService(
    private val deviceRepository: IDeviceRepository,
    private val deviceCommandDispatcher: DeviceCommandDispatcher? = null,
    private val deviceModelProvider: DeviceModelProvider? = null,
) : Loggable(), IDevicePullingService {

    /**
     * Used when the device gives no positive refresh interval; the status default below is 30
     * seconds.
     */
    private val defaultRefreshDeviceInterval: Long = 10_000L // 10 sec
    private val defaultStatusInterval: Long = 30_000L
    /**
     * Volatile because the poll loop writes this from the IO pool while the status loop reads it
     * on another thread.
     */
    @Volatile
    private var statusIntervalMs: Long = defaultStatusInterval

    private var pullingScreenJob: Job? = null
    private var actionResultJob: Job? = null
    private var statusUpdateJob: Job? = null

    /**
     * Limiting parallelism to one keeps the launches below from touching the job fields at the
     * same moment.
     */
    private val singleThreadDispatcher = Dispatchers.IO.limitedParallelism(1)

    override fun clearDevice() {
        deviceRepository.clearDevice()
    }

    override fun startScreenPlay() {
        logInfo("startScreenPlay")
        CoroutineScope(singleThreadDispatcher).launch {
            deviceRepository.startScreenPlay()
        }
    }

    override fun stopScreenPlay() {
        logInfo("stopScreenPlay")
        CoroutineScope(singleThreadDispatcher).launch {
            deviceRepository.stopScreenPlay()
        }
    }

    override fun sendDeviceUpdate() {
        CoroutineScope(singleThreadDispatcher).launch {
            deviceRepository.sendRegisterOrUpdateIfRequired()
        }
    }

    override fun sendDeviceLogin() {
        CoroutineScope(singleThreadDispatcher).launch {
            deviceRepository.sendDeviceLogin()
        }
    }

    override fun sendDeviceStatus() {
        CoroutineScope(singleThreadDispatcher).launch {
            deviceRepository.sendDeviceStatusAsync()
        }
    }

    override fun startStatusUpdates() {
        CoroutineScope(singleThreadDispatcher).launch {
            // Cancelling first keeps repeated starts from leaving an older status loop running
            // next to the new one.
            statusUpdateJob?.cancel()
            statusUpdateJob = CoroutineScope(singleThreadDispatcher).launch {
                while (isActive) {
                    // The first status is sent at once, and each later one is sent after the
                    // current interval.
                    deviceRepository.sendDeviceStatusAsync()
                    delay(statusIntervalMs)
                }
            }
        }
    }

    override fun stopStatusUpdates() {
        CoroutineScope(singleThreadDispatcher).launch {
            statusUpdateJob?.cancel()
            statusUpdateJob = null
        }
    }

    override fun stopScreenKeyPulling() {
        CoroutineScope(singleThreadDispatcher).launch {
            logInfo("stopScreenKeyPulling pullingScreenJob: $pullingScreenJob")
            pullingScreenJob?.cancel()
            actionResultJob?.cancel()
        }
    }

    override fun startScreenKeyPulling(screenChangeCallback: IScreenChangeCallback) {
        // Cancels any earlier poll and result observer before new ones are created.
        stopScreenKeyPulling()
        logInfo("startScreenKeyPulling")

        CoroutineScope(singleThreadDispatcher).launch {
            observeActionResults()

            // Runs on the plain IO pool, so its long delays and network calls don't hold up the
            // single-thread queue.
            pullingScreenJob = CoroutineScope(Dispatchers.IO).launch {
                val randomStartDelay = getRandomStartDelay()
                var delay = 0L
                delay(randomStartDelay)

                // If the job was cancelled during the start delay, it returns before making any
                // request.
                if (!isActive) return@launch
                deviceRepository.sendPlayOnDevice()
                var device = deviceRepository.requestDevice(screenChangeCallback)
                while (true) {
                    updateStatusInterval(device)
                    handlePendingActions(device)

                    // For example, a refresh interval of 15000 gives 15000, while null, 0 or a
                    // negative value falls back to 10000.
                    val newValue = device?.deviceRefreshInterval?.takeIf { it > 0 } ?: defaultRefreshDeviceInterval
                    if (delay != newValue) {
                        logTrace("delay is changed. New value: $newValue")
                        delay = newValue
                    }

                    delay(delay)
                    // Stops the loop if cancellation arrived while the job was waiting.
                    if (!isActive) return@launch

                    deviceRepository.sendPlayOnDevice()
                    device = deviceRepository.requestDevice(screenChangeCallback)
                }
            }
        }
    }

    private fun getRandomStartDelay(): Long {
        // Random.nextLong(60) yields 0 to 59, so the delay ranges from 0 to 59000 ms; a draw of 42
        // gives 42000.
        val seconds = Random.nextLong(60).times(1000)
        logTrace("Random start delay $seconds")
        return seconds
    }

    private fun updateStatusInterval(device: Device?) {
        // The status loop picks up a new value only after its current delay ends; null or a
        // non-positive value gives 30000.
        val newValue = device?.statusUpdateInterval?.takeIf { it > 0 } ?: defaultStatusInterval
        statusIntervalMs = newValue
    }

    private fun handlePendingActions(device: Device?) {
        // Without a dispatcher, pending actions are ignored without a log; the model is looked up
        // before the action list is checked.
        val dispatcher = deviceCommandDispatcher ?: return
        val deviceModel = deviceModelProvider?.deviceModel()
        if (deviceModel == null) {
            logWarning("Pending actions found but device model is unknown; skipping dispatch")
            return
        }

        device?.pendingActions?.forEach { pendingAction ->
            dispatchPendingAction(dispatcher, deviceModel, pendingAction)
        }
    }

    private fun observeActionResults() {
        // Only a dispatcher that also publishes results gets an observer; any other kind leaves no
        // result job.
        val dispatcher = deviceCommandDispatcher as? DeviceCommandDispatcherWithResults ?: return
        actionResultJob?.cancel()
        actionResultJob = CoroutineScope(singleThreadDispatcher).launch {
            dispatcher.results.collect { result ->
                val actionId = result.pendingActionId
                val rawAction = result.rawAction
                // The repository call needs both the id and the raw action, so a result missing
                // either is dropped.
                if (actionId == null || rawAction == null) {
                    logWarning("Received action result without id or raw action; skipping sendActionResult")
                    return@collect
                }
                sendActionResultSafe(actionId, rawAction, result.result)
            }
        }
    }

    private suspend fun sendActionResultSafe(actionId: String, rawAction: String, result: DeviceActionResult) {
        // A failed send is logged instead of thrown, so the collector keeps receiving later
        // results.
        runCatching {
            deviceRepository.sendActionResult(actionId, rawAction, result)
        }.onFailure { error ->
            logError("Failed to send action result for $rawAction ($actionId)", error)
        }
    }

    private fun dispatchPendingAction(dispatcher: DeviceCommandDispatcher, deviceModel: DeviceModel, pendingAction: MDMAction) {
        val action = PendingActionMapper.mapAction(pendingAction)
        // The mapper returns null for an action it can't map; that action is logged and skipped.
        if (action == null) {
            logWarning("Unknown pending action received: ${pendingAction.action}")
            return
        }
        logInfo("Dispatching pending action '${pendingAction.action}' for model $deviceModel")
        // The id and the raw action name go along with the command, so its result can later be
        // reported through observeActionResults.
        dispatcher.dispatch(deviceModel, action, pendingAction.id, pendingAction.action)
    }

}
