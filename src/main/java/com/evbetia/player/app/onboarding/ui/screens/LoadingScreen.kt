/*
 * Shows the onboarding loading screen and passes the onboarding flow's decisions to the container.
 * It reads state, message text and loader visibility from a view model, which is Hilt-provided or
 * the mock used by previews. Its first effects report a screen view and give the view model the
 * stage string and the remaining TTL. A stage-keyed effect then either plays the splash intro
 * (logo fade and scale, then the message) or jumps straight to the waiting layout. An event-keyed
 * effect sends dialog, network, finish and error events up through `pushEventToContainer`, and
 * handles player and legacy sign-in navigation itself.
 */
package com.evbetia.player.app.onboarding.ui.screens

import android.content.res.Configuration
import android.util.Log
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.evbetia.player.R
import com.evbetia.player.app.onboarding.OnboardingEvent
import com.evbetia.player.app.onboarding.data.types.LoadingScreenStage
import com.evbetia.player.app.onboarding.ui.custom.LoadingMessage
import com.evbetia.player.app.onboarding.ui.custom.dpForScreen
import com.evbetia.player.app.onboarding.ui.theme.onboardingBackground
import com.evbetia.player.app.onboarding.viewmodel.LoadingScreenViewModel
import com.evbetia.player.app.onboarding.viewmodel.mock.MockLoadingScreenViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun LoadingScreen(
    screenStage: String,
    ttl: Long = 0L,
    pushEventToContainer: (OnboardingEvent?) -> Unit,
    mockViewModel: LoadingScreenViewModel? = null
) {
    // Elvis order means a supplied mock wins and `hiltViewModel` is never called, which lets the
    // previews render without a Hilt graph.
    val loadingScreenViewModel = mockViewModel ?: hiltViewModel<LoadingScreenViewModel>()
    // Each `collectAsState` recomposes the screen whenever its flow emits; `state.screenStage` and
    // `state.latestEvent` below act as effect keys.
    val state by loadingScreenViewModel.state.collectAsState()
    val context = LocalContext.current
    val loadingMessage by loadingScreenViewModel.message.collectAsState()
    val loaderVisibility by loadingScreenViewModel.loaderVisibility.collectAsState()
    val configuration = LocalConfiguration.current
    // Orientation comes from comparing the two converted sizes, and `isLandscape` is used only to
    // pick the logo's size fractions.
    val screenWidth = configuration.screenWidthDp.dpForScreen()
    val screenHeight = configuration.screenHeightDp.dpForScreen()
    val isLandscape = screenWidth > screenHeight
    var isAnimationComplete by remember { mutableStateOf(false) }
    // The logo starts fully transparent at normal scale, so nothing shows until a stage branch
    // fades it in or snaps it visible.
    val logoScale = remember { Animatable(1f) }
    val logoAlpha = remember { Animatable(0f) }
    var isMessageVisible by remember { mutableStateOf(false) }

    // A `Unit` key runs this once per entry into composition, not on recomposition.
    LaunchedEffect(Unit) {
        loadingScreenViewModel.sendScreenView("NS_LOADING_SCREEN")
    }

    // With the default `ttl` of 0L the value passed is the negative of the current epoch millis.
    LaunchedEffect(Unit) {
        // ttl is an absolute timestamp; the view model gets the remaining time
        loadingScreenViewModel.setScreenStageData(
            newStageStr = screenStage,
            ttl = ttl - System.currentTimeMillis()
        )
    }

    // A change of stage cancels this effect's running coroutine, so a Splash intro caught
    // mid-delay is dropped and the new branch's values apply.
    LaunchedEffect(state.screenStage) {
        Log.d("LoadingScreen", "LaunchedEffect screenStage (passed): ${state.screenStage}")
        when (state.screenStage) {
            LoadingScreenStage.Splash -> {
                Log.d("LoadingScreen", "LaunchedEffect screenStage (selected): Splash")
                loadingScreenViewModel.onEvent(
                    OnboardingEvent.SetLoadingScreenMessage(
                        message = context.getString(R.string.onboarding_loading_screen_state_loading),
                        loaderVisibility = true
                    )
                )
                // These run as child coroutines, so the fade and the scale go in parallel over the
                // same 1500 ms instead of one after the other.
                launch {
                    logoAlpha.animateTo(
                        targetValue = 1f,
                        animationSpec = tween(
                            durationMillis = 1500,
                            easing = LinearEasing
                        )
                    )
                }
                launch {
                    logoScale.animateTo(
                        targetValue = 1.2f,
                        animationSpec = tween(
                            durationMillis = 1500,
                            easing = LinearEasing
                        )
                    )
                }
                // The launches return at once, so this counts from the start of the effect: the
                // animations finish at 1500 ms and the message appears at 2500 ms.
                delay(2500)
                launch {
                    isMessageVisible = true
                }
                // The message's 1000 ms enter animation ends at 3500 ms, so the flag below becomes
                // true at 4000 ms, after the intro has fully played.
                delay(1500)
                isAnimationComplete = true
            }

            LoadingScreenStage.WaitingForContent -> {
                loadingScreenViewModel.onEvent(
                    OnboardingEvent.SetLoadingScreenMessage(
                        message = context.getString(R.string.onboarding_loading_screen_state_waiting_for_content),
                        loaderVisibility = false
                    )
                )
                // `snapTo` sets the value with no animation. Scale goes back to 1, not the 1.2 the
                // splash intro ends on.
                logoAlpha.snapTo(1f)
                logoScale.snapTo(1f)
                isMessageVisible = true
            }

            else -> Unit
        }
    }

    // This restarts only when `latestEvent` changes by equality, so an emitted event equal to the
    // current one does not run its branch again.
    LaunchedEffect(state.latestEvent) {
        Log.d("LoadingScreen", "LaunchedEffect: ${state.latestEvent}")
        when (state.latestEvent) {
            is OnboardingEvent.NavigateToPairing -> {
                pushEventToContainer(state.latestEvent)
            }

            is OnboardingEvent.NavigateToViewerActivity -> {
                // The `is` check does not smart-cast this property read, hence the explicit casts
                // to reach `fastRestart` and `screenKey`.
                loadingScreenViewModel.navigateToPlayerAndStartPlay(
                    (state.latestEvent as OnboardingEvent.NavigateToViewerActivity).fastRestart,
                    (state.latestEvent as OnboardingEvent.NavigateToViewerActivity).screenKey,
                    context
                )
            }

            is OnboardingEvent.NavigateToEntryActivity -> {
                // Sign-in navigation is started by the view model with the composition's context;
                // the container is not told.
                loadingScreenViewModel.navigateToLegacySignIn(context)
            }

            is OnboardingEvent.ShowTTLDialog -> {
                pushEventToContainer(state.latestEvent)
            }

            is OnboardingEvent.HideTTLDialog -> {
                pushEventToContainer(state.latestEvent)
            }

            is OnboardingEvent.ShowAppAutoPlayDialog -> {
                pushEventToContainer(state.latestEvent)
            }

            is OnboardingEvent.HideAppAutoPlayDialog -> {
                pushEventToContainer(state.latestEvent)
            }

            is OnboardingEvent.ShowNetworkIssueMessage -> {
                // Besides forwarding the event, the in-screen loader hides its spinner and shows
                // the network-issue text. The hide branch below restores the spinner and the
                // loading text.
                pushEventToContainer(state.latestEvent)
                loadingScreenViewModel.updateLoader(
                    visibility = false,
                    message = context.getString(R.string.onboarding_network_issue_loader_message)
                )
            }

            is OnboardingEvent.UpdateNetworkIssueMessage -> {
                pushEventToContainer(state.latestEvent)
            }

            is OnboardingEvent.HideNetworkIssueMessage -> {
                pushEventToContainer(state.latestEvent)
                loadingScreenViewModel.updateLoader(
                    visibility = true,
                    message = context.getString(R.string.onboarding_loading_screen_state_loading)
                )
            }

            is OnboardingEvent.FinishOnboardingActivity -> {
                pushEventToContainer(state.latestEvent)
            }

            is OnboardingEvent.OnError -> {
                pushEventToContainer(state.latestEvent)
            }

            else -> Unit
        }
    }

    // The glow image is the first child, so it is drawn under the centred logo and message column.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(onboardingBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        // Height is clamped between 700 and 1000 converted units while width fills the screen, and
        // `Crop` scales the drawable to cover that box.
        Image(
            painter = painterResource(R.drawable.onboarding_glow_bg),
            contentDescription = null,
            modifier =
                Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .requiredHeightIn(
                        min = 700.dpForScreen(),
                        max = 1_000.dpForScreen(),
                    ),
            contentScale = ContentScale.Crop,
            colorFilter = ColorFilter.tint(colorResource(R.color.brandColor)),
        )

        // The fixed column width keeps the message block the same width whatever the screen size.
        Column(
            modifier = Modifier
                .width(340.dpForScreen())
                .align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Sizes use raw `screenHeightDp`/`screenWidthDp` fractions, not `dpForScreen`. For
            // example, a 1280×720 landscape screen gives 108dp high by 243.2dp wide.
            // `graphicsLayer` scaling changes only drawing, so the 1.2 scale enlarges the logo
            // without moving the spacer or the message.
            Image(
                modifier = Modifier
                    .height(
                        height = if (isLandscape) {
                            (configuration.screenHeightDp * 0.15).dp
                        } else {
                            (configuration.screenHeightDp * 0.08).dp
                        }
                    )
                    .width(
                        width = if (isLandscape) {
                            (configuration.screenWidthDp * 0.19).dp
                        } else {
                            (configuration.screenWidthDp * 0.35).dp
                        }
                    )
                    .graphicsLayer(
                        scaleX = logoScale.value,
                        scaleY = logoScale.value,
                        alpha = logoAlpha.value
                    ),
                painter = painterResource(R.drawable.onboarding_splash_logo),
                contentDescription = null
            )
            Spacer(modifier = Modifier.height(46.dpForScreen()))
            // Enter and exit both combine a fade with a vertical size change over 1000 ms, so the
            // message grows into place rather than popping in.
            AnimatedVisibility(
                visible = isMessageVisible,
                enter = fadeIn(animationSpec = tween(durationMillis = 1000)) +
                        expandVertically(animationSpec = tween(durationMillis = 1000)),
                exit = fadeOut(animationSpec = tween(durationMillis = 1000)) +
                        shrinkVertically(animationSpec = tween(durationMillis = 1000))
            ) {
                // A null message from the view model is shown as an empty string.
                LoadingMessage(
                    message = loadingMessage ?: "",
                    loaderVisibility,
                    loaderTint = colorResource(R.color.brandColor),
                    loaderSize = 30.dpForScreen()
                )
            }
        }
    }
}

/**
 * Each preview uses a fresh mock view model, a remembered no-op container callback and the default
 * `ttl`.
 */
@Composable
@Preview(
    showBackground = true,
    device = "id:tv_4k",
    heightDp = 715,
    widthDp = 1270,
    uiMode = Configuration.UI_MODE_TYPE_TELEVISION
)
fun LoadingScreenTvPreview() {
    val mockViewModel = MockLoadingScreenViewModel()
    LoadingScreen(
        screenStage = "splash",
        pushEventToContainer = remember { { _: OnboardingEvent? -> } },
        mockViewModel = mockViewModel
    )
}

@Composable
@Preview(device = "id:tv_720p")
fun LoadingScreenTabletPreview() {
    val mockViewModel = MockLoadingScreenViewModel()
    LoadingScreen(
        screenStage = "splash",
        pushEventToContainer = remember { { _: OnboardingEvent? -> } },
        mockViewModel = mockViewModel
    )
}

/**
 * The width and height overrides give this preview a canvas taller than it is wide.
 */
@Composable
@Preview(
    showBackground = true,
    device = "id:tv_4k, orientation=landscape",
    heightDp = 1270,
    widthDp = 715,
    uiMode = Configuration.UI_MODE_TYPE_TELEVISION
)
fun LoadingScreenTvPortraitPreview() {
    val mockViewModel = MockLoadingScreenViewModel()
    LoadingScreen(
        screenStage = "splash",
        pushEventToContainer = remember { { _: OnboardingEvent? -> } },
        mockViewModel = mockViewModel
    )
}

/**
 * A 405×720 canvas, so the portrait logo fractions apply here.
 */
@Composable
@Preview(device = "id:tv_720p, orientation=landscape", widthDp = 405, heightDp = 720)
fun LoadingScreenTabletPortraitPreview() {
    val mockViewModel = MockLoadingScreenViewModel()
    LoadingScreen(
        screenStage = "splash",
        pushEventToContainer = remember { { _: OnboardingEvent? -> } },
        mockViewModel = mockViewModel
    )
}
