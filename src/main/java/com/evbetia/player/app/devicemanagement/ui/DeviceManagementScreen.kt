/*
 * Builds the device management screen in Compose. DeviceManagementRoute connects the view model to
 * the stateless DeviceManagementScreen: it collects the view model's UI state, plays a looping
 * background sound while the screen is composed, and shows the view model's one-off events as
 * snackbars. Each button or switch tap becomes a device action sent through
 * onServerCommandReceived, always with the same DeviceModel. StatusSection turns the last action
 * result into labels and details.
 */
package com.evbetia.player.app.devicemanagement.ui

import android.media.MediaPlayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel

import com.evbetia.player.R
import com.evbetia.player.app.devicemanagement.presentation.DeviceManagementEvent
import com.evbetia.player.app.devicemanagement.presentation.DeviceManagementUiState
import com.evbetia.player.app.devicemanagement.presentation.DeviceManagementViewModel
import com.evbetia.player.app.service.devicemanagement.DeviceAction
import com.evbetia.player.app.service.devicemanagement.DeviceActionResult
import com.evbetia.player.app.service.devicemanagement.DeviceModel
import com.evbetia.player.app.service.devicemanagement.ScreenCaptureResult

@Composable
fun DeviceManagementRoute(
    viewModel: DeviceManagementViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    // remember keeps one SnackbarHostState across recompositions, so the event collector below and
    // the Scaffold's SnackbarHost both use the same host.
    val snackbarHostState = remember { SnackbarHostState() }
    // Each new uiState emission recomposes the screen with the new value.
    val state by viewModel.uiState.collectAsState()
    // Every command from this screen targets this one DeviceModel; there is no selection or change
    // at runtime.
    val currentModel = DeviceModel.AMAZON

    // Background sound loops while the screen is shown
    DisposableEffect(Unit) {
        // DisposableEffect(Unit) runs once when the route enters composition, so one player starts
        // per visit rather than on each recomposition.
        val mediaPlayer = MediaPlayer.create(context, R.raw.device_management_bg).apply {
            isLooping = true
            start()
        }
        // Stopping and then releasing when the route leaves composition frees the player's native
        // resources; skipping release would keep them held after the screen is gone.
        onDispose {
            mediaPlayer.stop()
            mediaPlayer.release()
        }
    }

    // showSnackbar suspends until the snackbar is dismissed, so collect does not take the next
    // event until then and messages appear one at a time in order.
    LaunchedEffect(Unit) {
        viewModel.events.collect { event ->
            when (event) {
                is DeviceManagementEvent.ShowMessage -> {
                    snackbarHostState.showSnackbar(event.message)
                }
            }
        }
    }

    DeviceManagementScreen(
        state = state,
        snackbarHostState = snackbarHostState,
        onRestartClick = {
            viewModel.onServerCommandReceived(currentModel, DeviceAction.RESTART_DEVICE)
        },
        onClearCacheClick = {
            viewModel.onServerCommandReceived(currentModel, DeviceAction.CLEAR_APP_CACHE)
        },
        onCaptureClick = {
            viewModel.onServerCommandReceived(currentModel, DeviceAction.GET_SCREEN_CAPTURE)
        },
        onToggleMute = { mute ->
            val command = if (mute) DeviceAction.MUTE_DEVICE else DeviceAction.UNMUTE_DEVICE
            viewModel.onServerCommandReceived(currentModel, command)
        }
    )
}

/**
 * Holds no state of its own and renders only what it is given, so it can be shown with any
 * DeviceManagementUiState and stub callbacks.
 */
@Composable
fun DeviceManagementScreen(
    state: DeviceManagementUiState,
    snackbarHostState: SnackbarHostState,
    onRestartClick: () -> Unit,
    onClearCacheClick: () -> Unit,
    onCaptureClick: () -> Unit,
    onToggleMute: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    Scaffold(
        modifier = modifier.fillMaxSize(),
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .padding(16.dp)
                .fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(text = "Device Management", style = MaterialTheme.typography.headlineSmall)

            StatusSection(state = state)

            Button(
                onClick = onRestartClick,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(text = "Restart device")
            }

            Button(
                onClick = onClearCacheClick,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(text = "Clear app cache")
            }

            Button(
                onClick = onCaptureClick,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(text = "Capture screen")
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(text = "Mute device")
                    Text(
                        text = if (state.isMuted) "Muted" else "Unmuted",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // checked comes only from state.isMuted, so the switch moves only after the view
                // model updates isMuted, not when it is tapped.
                Switch(checked = state.isMuted, onCheckedChange = onToggleMute)
            }
        }
    }
}

@Composable
private fun StatusSection(state: DeviceManagementUiState) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // This when is used as a value and has no else branch, so any new DeviceActionResult
        // subtype will need its own label here.
        val resultLabel = when (state.lastResult) {
            null -> "None"
            is DeviceActionResult.Success -> "Success"
            is DeviceActionResult.Error -> "Error"
            is DeviceActionResult.RequirePermission -> "Permission required"
        }
        Text(text = "Last result: $resultLabel")

        when (val result = state.lastResult) {
            null -> Unit
            is DeviceActionResult.Success -> {
                // The safe cast means only a Success whose data is a ScreenCaptureResult shows a
                // path; any other Success payload shows just the label.
                val capture = result.data as? ScreenCaptureResult
                if (capture != null) {
                    Text(text = "Capture stored at: ${capture.outputPath}")
                }
            }
            is DeviceActionResult.Error -> {
                // Only the simple class name of the cause is shown, not its message, for example
                // "Error: IOException".
                Text(text = "Error: ${result.cause::class.simpleName}")
            }
            is DeviceActionResult.RequirePermission -> {
                Text(text = "Awaiting permission grant")
            }
        }

        // The loading line is added below the last result, so the previous result stays visible
        // while a new action is running.
        if (state.isLoading) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(text = "Working...")
        }
    }
}
