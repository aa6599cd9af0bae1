/*
 * Hosts the onboarding flow as a Compose navigation graph with a Loading route and a Pairing
 * route, and turns the OnboardingEvent values each screen pushes up into navigation, activity
 * finishing, snackbars and three overlays. The overlay state lives in remembered variables owned
 * by NavigationContainer. Each route's handler writes those variables, and the dialogs composed
 * after the Scaffold read them when they recompose. Callbacks carried by events are stored in
 * state and only run later, when the user taps the matching overlay.
 */
package com.evbetia.player.app.onboarding.navigation

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import com.evbetia.player.app.onboarding.OnboardingEvent
import com.evbetia.player.app.onboarding.ui.dialogs.AutoPlayDialog
import com.evbetia.player.app.onboarding.ui.dialogs.NetworkConnectionStatusBar
import com.evbetia.player.app.onboarding.ui.dialogs.PairingTTLDialog
import com.evbetia.player.app.onboarding.ui.screens.LoadingScreen
import com.evbetia.player.app.onboarding.ui.screens.PairingScreen

import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import kotlinx.coroutines.launch

@Composable
fun NavigationContainer(innerPadding: PaddingValues) {
    val navController = rememberNavController()
    val context = LocalContext.current
    // The safe cast yields null when the composition's context is not an Activity, and
    // FinishOnboardingActivity then does nothing.
    val activity = context as? Activity

    // Coroutines launched here for snackbars and overlay clicks are cancelled when
    // NavigationContainer leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // HideTTLDialog only clears this flag, so onTTLDialogClick keeps the last callback set by
    // ShowTTLDialog.
    var shouldShowTTLDialog by remember { mutableStateOf(false) }
    var isErrorTTLDialog by remember { mutableStateOf(false) }
    var onTTLDialogClick by remember { mutableStateOf<((Context) -> Unit)?>(null) }

    // These callbacks stay null until the first ShowAppAutoPlayDialog, so a tap before then does
    // nothing because of the ?.invoke calls below.
    var showSystemDialog by remember { mutableStateOf<(() -> Unit)?>(null) }
    var skipSystemDialog by remember { mutableStateOf<(() -> Unit)?>(null) }
    var shouldShowAutoPlayDialog by remember { mutableStateOf(false) }

    // networkIssueTimeRemaining is passed to the status bar as an already formatted string, and
    // UpdateNetworkIssueMessage changes only this text, not visibility.
    var shouldShowNetworkIssue by remember { mutableStateOf(false) }
    var networkIssueTimeRemaining by remember { mutableStateOf("") }
    var onNetworkIssueTryNowClick by remember { mutableStateOf<(() -> Unit)?>(null) }

    // Both route handlers share one snackbarHostState, so an error from either screen appears in
    // the same host.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) {
        NavHost(
            navController = navController,
            startDestination = "Loading",
            modifier = Modifier
        ) {
            // The query arguments are optional with defaults, so the graph can start at plain
            // "Loading", while NavigateToLoading from Pairing fills both arguments in.
            composable(
                route = "Loading?screenStage={screenStage}&ttl={ttl}",
                arguments = listOf(
                    navArgument("screenStage") {
                        type = NavType.StringType
                        nullable = false
                        defaultValue = "Splash"
                    },
                    navArgument("ttl") {
                        type = NavType.LongType
                        nullable = false
                        // An omitted ttl arrives here as -1, whereas the Pairing route below falls
                        // back to 0 when its ttl is absent.
                        defaultValue = -1L
                    }
                ),
            ) {
                val screenStage = it.arguments?.getString("screenStage") ?: "Splash"
                val ttl = it.arguments?.getLong("ttl") ?: -1L

                // The remember keys keep one handler instance until one of the four captured
                // values changes, so LoadingScreen receives a stable lambda; the state writes
                // inside go through the delegated MutableState objects and trigger recomposition.
                val handleLoadingEvent: (OnboardingEvent?) -> Unit = remember(navController, activity, coroutineScope, context) {
                    { event ->
                        Log.d("NavigationContainer", "pushEventToContentScreen: $event")
                        // A null event and any event this route does not handle, such as
                        // NavigateToLoading, fall through to the empty else branch after being
                        // logged.
                        when (event) {
                            is OnboardingEvent.NavigateToPairing -> {
                                // The login URL is encoded so that it fits into a single route segment
                                navController
                                    .navigate("Pairing/${event.pinCode}/${Uri.encode(event.loginUrl)}/${event.ttl}") {
                                        popUpTo("Loading") { inclusive = true }
                                    }
                            }
                            is OnboardingEvent.ShowTTLDialog -> {
                                // All three writes happen within one event, so the next
                                // recomposition shows the dialog with a matching isError flag and
                                // click callback.
                                shouldShowTTLDialog = true
                                isErrorTTLDialog = event.isError
                                onTTLDialogClick = event.getNewPairingDataClick
                            }
                            is OnboardingEvent.HideTTLDialog -> {
                                shouldShowTTLDialog = false
                            }
                            is OnboardingEvent.ShowAppAutoPlayDialog -> {
                                // The callbacks are stored before the visibility flag is set, so
                                // the dialog never shows with stale callbacks from this event.
                                showSystemDialog = event.showSystemDialog
                                skipSystemDialog = event.skipSystemDialog
                                shouldShowAutoPlayDialog = true
                            }
                            is OnboardingEvent.HideAppAutoPlayDialog -> {
                                shouldShowAutoPlayDialog = false
                            }
                            is OnboardingEvent.ShowNetworkIssueMessage -> {
                                shouldShowNetworkIssue = true
                                onNetworkIssueTryNowClick = event.startPairingStatusUpdatesClick
                                networkIssueTimeRemaining = event.timeRemaining
                            }
                            is OnboardingEvent.UpdateNetworkIssueMessage -> {
                                networkIssueTimeRemaining = event.timeRemaining
                            }
                            is OnboardingEvent.HideNetworkIssueMessage -> {
                                shouldShowNetworkIssue = false
                            }
                            is OnboardingEvent.FinishOnboardingActivity -> {
                                activity?.finish()
                            }
                            is OnboardingEvent.OnError -> {
                                // showSnackbar suspends until the message is dismissed or times
                                // out, so it runs in a launched coroutine. A second error queues
                                // behind the one already showing.
                                coroutineScope.launch {
                                    snackbarHostState.showSnackbar(
                                        context.getString(event.errorStringRes),
                                        duration = SnackbarDuration.Long,
                                        withDismissAction = false
                                    )
                                }
                            }
                            else -> {}
                        }
                    }
                }

                // LoadingScreen reports back only through handleLoadingEvent and never touches
                // navController directly.
                LoadingScreen(
                    screenStage = screenStage,
                    ttl = ttl,
                    pushEventToContainer = handleLoadingEvent
                )
            }

            // None of these arguments has a default, so any navigation here must fill in all three
            // path segments.
            composable(
                route = "Pairing/{pinCode}/{loginUrl}/{ttl}",
                arguments = listOf(
                    navArgument("pinCode") {
                        type = NavType.StringType
                    },
                    navArgument("loginUrl") {
                        type = NavType.StringType
                    },
                    navArgument("ttl") {
                        type = NavType.LongType
                    }
                )
            ) {
                val pinCode = it.arguments?.getString("pinCode") ?: ""
                // Navigation already reverses the Uri.encode applied when navigating here. A '/'
                // arrives as %2F and becomes a slash again only after the route has been split. If
                // the argument is absent, an empty URL is passed on.
                val loginUrl = (
                    it.arguments?.getString("loginUrl") ?: ""
                )
                // A missing ttl becomes 0 here, not the -1 the Loading route uses.
                val ttl = it.arguments?.getLong("ttl") ?: 0L

                // This handler has no autoplay branches, so ShowAppAutoPlayDialog and
                // HideAppAutoPlayDialog sent from the Pairing screen are ignored.
                val handlePairingEvent: (OnboardingEvent?) -> Unit = remember(navController, activity, coroutineScope, context) {
                    { event ->
                        Log.d("NavigationContainer", "pushEventToContentScreen event: $event")
                        when (event) {
                            is OnboardingEvent.NavigateToLoading -> {
                                navController
                                    .navigate("Loading?screenStage=${event.stage.name}&ttl=${event.ttl}") {
                                        // popUpTo is given the route pattern, not a filled-in
                                        // path, because the pattern identifies the destination.
                                        // Inclusive also removes the Pairing entry, so back cannot
                                        // return to it.
                                        popUpTo("Pairing/{pinCode}/{loginUrl}/{ttl}") { inclusive = true }
                                    }
                            }
                            is OnboardingEvent.ShowTTLDialog -> {
                                shouldShowTTLDialog = true
                                isErrorTTLDialog = event.isError
                                onTTLDialogClick = event.getNewPairingDataClick
                            }
                            is OnboardingEvent.HideTTLDialog -> {
                                shouldShowTTLDialog = false
                            }
                            is OnboardingEvent.ShowNetworkIssueMessage -> {
                                shouldShowNetworkIssue = true
                                onNetworkIssueTryNowClick = event.startPairingStatusUpdatesClick
                                networkIssueTimeRemaining = event.timeRemaining
                            }
                            is OnboardingEvent.UpdateNetworkIssueMessage -> {
                                networkIssueTimeRemaining = event.timeRemaining
                            }
                            is OnboardingEvent.HideNetworkIssueMessage -> {
                                shouldShowNetworkIssue = false
                            }
                            is OnboardingEvent.FinishOnboardingActivity -> {
                                activity?.finish()
                            }
                            is OnboardingEvent.OnError -> {
                                coroutineScope.launch {
                                    snackbarHostState.showSnackbar(
                                        context.getString(event.errorStringRes),
                                        duration = SnackbarDuration.Long,
                                        withDismissAction = false
                                    )
                                }
                            }
                            else -> {}
                        }
                    }
                }

                PairingScreen(
                    pinCode = pinCode,
                    loginUrl = loginUrl,
                    ttl = ttl,
                    pushEventToContainer = handlePairingEvent
                )
            }
        }
    }

    // The overlays are composed after the Scaffold rather than inside a destination, so they stay
    // visible across navigation between the two routes.
    PairingTTLDialog(
        shouldShow = shouldShowTTLDialog,
        isError = isErrorTTLDialog,
        onClick = remember(coroutineScope, context) { { coroutineScope.launch { onTTLDialogClick?.invoke(context) } } },
    )

    NetworkConnectionStatusBar(
        shouldShowNetworkIssue = shouldShowNetworkIssue,
        timeRemaining = networkIssueTimeRemaining,
        onTryNowClick = remember(coroutineScope) { { coroutineScope.launch { onNetworkIssueTryNowClick?.invoke() } } }
    )

    AutoPlayDialog(
        shouldShowAutoPlayDialog,
        onPrimaryClick = remember { { showSystemDialog?.invoke() } },
        onSecondaryClick = remember { { skipSystemDialog?.invoke() } }
    )
}

@Preview(device = "id:tv_1080p", showBackground = true)
@Composable
fun NavigationContainerPreview() {
    // The preview passes zero padding.
    NavigationContainer(PaddingValues())
}
