package com.evbetia.player.app.devicemanagement.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evbetia.player.app.devicemanagement.domain.DeviceManagementHelper
import com.evbetia.player.app.devicemanagement.domain.ScreenCapturePayload
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.service.devicemanagement.DeviceAction
import com.evbetia.player.app.service.devicemanagement.DeviceActionError
import com.evbetia.player.app.service.devicemanagement.DeviceActionResult
import com.evbetia.player.app.service.devicemanagement.DeviceCommand
import com.evbetia.player.app.service.devicemanagement.DeviceModel
import com.evbetia.player.app.service.devicemanagement.ScreenCaptureResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

@HiltViewModel
class DeviceManagementViewModel @Inject constructor(
    private val deviceManagementHelper: DeviceManagementHelper,
    private val logger: ILogger,
    @Named("device_management_io") private val ioDispatcher: CoroutineDispatcher
) : ViewModel() {

    private val _events = MutableSharedFlow<DeviceManagementEvent>(
        extraBufferCapacity = EVENT_BUFFER_CAPACITY
    )
    val events: SharedFlow<DeviceManagementEvent> = _events.asSharedFlow()

    private val _actionResults = MutableSharedFlow<DeviceCommandResult>(
        extraBufferCapacity = EVENT_BUFFER_CAPACITY
    )
    val actionResults: SharedFlow<DeviceCommandResult> = _actionResults.asSharedFlow()

    private val _uiState = MutableStateFlow(DeviceManagementUiState())
    val uiState: StateFlow<DeviceManagementUiState> = _uiState.asStateFlow()

    fun onServerCommandReceived(
        model: DeviceModel,
        action: DeviceAction,
        pendingActionId: String? = null,
        rawAction: String? = null
    ) {
        val command = DeviceCommand(model, action)
        _uiState.update { it.copy(isLoading = true) }
        viewModelScope.launch(ioDispatcher) {
            // Runs off the main thread on the injected IO dispatcher. A failure from the helper
            // becomes an Error result rather than escaping the coroutine.
            val mapped = deviceManagementHelper.execute(command).mapResult(action)
            _uiState.update { state ->
                val succeeded = mapped is DeviceActionResult.Success
                state.copy(
                    isLoading = false,
                    isMuted = when {
                        succeeded && action == DeviceAction.MUTE_DEVICE -> true
                        succeeded && action == DeviceAction.UNMUTE_DEVICE -> false
                        else -> state.isMuted
                    },
                    lastResult = mapped
                )
            }
            // User-facing messages are emitted before the command result is published.
            handleResult(action, mapped)
            emitActionResult(
                DeviceCommandResult(
                    pendingActionId = pendingActionId,
                    rawAction = rawAction,
                    action = action,
                    result = mapped
                )
            )
        }
    }

    private fun Result<Any?>.mapResult(action: DeviceAction): DeviceActionResult {
        return fold(
            onSuccess = { payload ->
                when (action) {
                    DeviceAction.GET_SCREEN_CAPTURE -> mapCaptureSuccess(payload)
                    else -> DeviceActionResult.Success(payload)
                }
            },
            onFailure = { throwable -> DeviceActionResult.Error(throwable.toDeviceActionError()) }
        )
    }

    private fun mapCaptureSuccess(payload: Any?): DeviceActionResult {
        // A capture success whose payload is not a ScreenCapturePayload is reported as a System
        // error, not as Success.
        val capture = payload as? ScreenCapturePayload
            ?: return DeviceActionResult.Error(
                DeviceActionError.System(IllegalStateException("Invalid capture payload"))
            )
        val result = ScreenCaptureResult(
            filePath = capture.filePath.orEmpty(),
            mimeType = MIME_TYPE_PNG,
            capturedAtEpochMillis = System.currentTimeMillis()
        )
        return DeviceActionResult.Success(result)
    }

    private fun handleResult(action: DeviceAction, result: DeviceActionResult) {
        when (result) {
            is DeviceActionResult.Success -> {
                // Of all successful actions, only CLEAR_APP_CACHE produces a user message.
                if (action == DeviceAction.CLEAR_APP_CACHE) {
                    emitEvent(DeviceManagementEvent.ShowMessage(MESSAGE_CACHE_CLEARED))
                }
            }
            is DeviceActionResult.Error -> {
                logger.warn(this, "Device action failed: ${result.cause}")
                emitEvent(DeviceManagementEvent.ShowMessage(result.cause.messageFor()))
            }
            is DeviceActionResult.RequirePermission -> {
                // A blank permission description falls back to the default text.
                val message = result.request.description.ifBlank { MESSAGE_PERMISSION_REQUIRED }
                emitEvent(DeviceManagementEvent.ShowMessage(message))
            }
        }
    }

    private fun emitEvent(event: DeviceManagementEvent) {
        if (!_events.tryEmit(event)) {
            // When the 8-slot buffer is full, a suspending emit is launched so the event is not
            // dropped, but it may then arrive after events emitted later. With no collector,
            // tryEmit succeeds and the event is lost.
            viewModelScope.launch(ioDispatcher) { _events.emit(event) }
        }
    }

    private fun emitActionResult(result: DeviceCommandResult) {
        if (!_actionResults.tryEmit(result)) {
            viewModelScope.launch(ioDispatcher) { _actionResults.emit(result) }
        }
    }

    private fun DeviceActionError.messageFor(): String = when (this) {
        DeviceActionError.PermissionDenied -> MESSAGE_PERMISSION_DENIED
        DeviceActionError.NotSupported -> MESSAGE_NOT_SUPPORTED
        is DeviceActionError.System -> throwable.message ?: MESSAGE_GENERIC_FAILURE
    }

    /**
     * UnsupportedOperationException becomes NotSupported and SecurityException becomes
     * PermissionDenied. Any other throwable is kept inside System.
     */
    private fun Throwable.toDeviceActionError(): DeviceActionError = when (this) {
        is UnsupportedOperationException -> DeviceActionError.NotSupported
        is SecurityException -> DeviceActionError.PermissionDenied
        else -> DeviceActionError.System(this)
    }

    companion object {
        private const val EVENT_BUFFER_CAPACITY = 8

        private const val MIME_TYPE_PNG = "image/png"
        private const val MESSAGE_CACHE_CLEARED = "App cache cleared"
        private const val MESSAGE_PERMISSION_REQUIRED = "Permission required"
        private const val MESSAGE_PERMISSION_DENIED = "Permission denied"
        private const val MESSAGE_NOT_SUPPORTED = "Operation not supported"
        private const val MESSAGE_GENERIC_FAILURE = "Operation failed"
    }
}
