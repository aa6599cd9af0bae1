/*
 * Shows a centered card that slides down into view while shouldShow is true, with a title chosen
 * by isError, a body text and one button. Pressing the button turns on a local loading flag and
 * calls onClick. The flag stays on until 1500 ms after shouldShow turns false, so the loader stays
 * visible through the 1000 ms exit animation. A second AnimatedVisibility fades a background
 * layer, driven by showOverlay, which the card's own content writes from its transition state.
 */
package com.evbetia.player.app.onboarding.ui.dialogs

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.evbetia.player.R
import com.evbetia.player.app.onboarding.ui.custom.PrimaryButton
import com.evbetia.player.app.onboarding.ui.custom.barlowFamily
import com.evbetia.player.app.onboarding.ui.custom.dpForScreen
import com.evbetia.player.app.onboarding.ui.custom.lineHeightForScreen
import com.evbetia.player.app.onboarding.ui.custom.spForScreen
import com.evbetia.player.app.onboarding.ui.theme.onboardingDialog
import com.evbetia.player.app.onboarding.ui.theme.onboardingTextWhite
import kotlinx.coroutines.delay

/**
 * Pairing "still there?" dialog. After the button is clicked it shows a loading
 * indicator until the dialog has been hidden for a while.
 */
@Composable
internal fun PairingTTLDialog(
    shouldShow: Boolean,
    isError: Boolean = false,
    onClick: () -> Unit,
    ) {

    // Written from inside the card's AnimatedVisibility content rather than from shouldShow, so
    // the background layer follows the card's transition target.
    var showOverlay by remember { mutableStateOf(false) }
    // Survives recomposition; only the button sets it and only the effect keyed on shouldShow
    // clears it.
    var isLoading by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp.dpForScreen()
    val screenHeight = configuration.screenHeightDp.dpForScreen()
    // Orientation comes from comparing the two screen sizes after dpForScreen conversion, not from
    // the configuration's orientation field.
    val isLandscape = screenWidth > screenHeight

    // With enabled = false the callback is never invoked, so back presses go to whatever handler
    // sits below this one.
    BackHandler(enabled = false) {
        // do nothing
    }

    // When shouldShow goes false, this waits 1500 ms and then clears isLoading. If shouldShow
    // turns true again before then, the effect is cancelled and isLoading stays set. While
    // shouldShow stays true nothing runs, so a press that does not hide the dialog keeps the
    // loader showing.
    LaunchedEffect(shouldShow) {
        if (!shouldShow) {
            delay(1500)
            isLoading = false
        }
    }

    val animDuration = 1000
    // Background fades use 1000 + 500 = 1500 ms, so they outlast the card's 1000 ms slide.
    val exitExtraDelay = 500 // The main dialog disappears first

    // Fades in and out over 1500 ms, following showOverlay rather than shouldShow.
    AnimatedVisibility(
        visible = showOverlay,
        enter = fadeIn(
            animationSpec = tween(
                animDuration + exitExtraDelay
            )
        ),
        exit = fadeOut(
            animationSpec = tween(
                animDuration + exitExtraDelay
            )
        )
    ) {
        //Background
    }

    // The offset lambda returns minus the full height, so the card starts one height above its
    // resting place and slides down while fading in over 1000 ms.
    val enterTransition = slideInVertically(
        animationSpec = tween(
            durationMillis = animDuration
        )
    ) {
        -it
    } + fadeIn(
        animationSpec = tween(
            durationMillis = animDuration
        )
    )

    // Mirrors the enter transition: the card slides back up by its full height while fading out.
    val exitTransition = slideOutVertically(
        animationSpec = tween(
            durationMillis = animDuration
        )
    ) {
        -it
    } + fadeOut(
        animationSpec = tween(
            durationMillis = animDuration
        )
    )

    AnimatedVisibility(
        visible = shouldShow,
        enter = enterTransition,
        exit = exitTransition
    ) {
        // The target state is Visible during enter and PostExit during exit, so showOverlay
        // switches off as soon as the card starts leaving. Writing state during composition
        // schedules another recomposition.
        showOverlay = transition.targetState == EnterExitState.Visible
        Box(
            modifier = Modifier
                .fillMaxSize(),

            contentAlignment = Alignment.TopStart
        ) {

            // Width uses the raw screenWidthDp: 35% in landscape, 70% otherwise; e.g. 1270 dp wide
            // in landscape gives about 444 dp. The first padding lies outside the background and
            // leaves a clear margin, and the second insets the content inside the clipped rounded
            // shape.
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .width(
                        if (isLandscape) {
                            (configuration.screenWidthDp * 0.35).dp
                        } else {
                            (configuration.screenWidthDp * 0.7).dp
                        }
                    )
                    .padding(24.dpForScreen())
                    .background(
                        color = onboardingDialog,
                        shape = RoundedCornerShape(25.dpForScreen())
                    )
                    .clip(RoundedCornerShape(25.dpForScreen()))
                    .padding(24.dpForScreen()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top

            ) {

                // Only the title depends on isError; the body and button text are the same in both
                // cases.
                Text(
                    text = if (isError) {
                        context.getString(R.string.onboarding_pairing_screen_still_there_dialog_title_error)
                        } else {
                            context.getString(R.string.onboarding_pairing_screen_still_there_dialog_title)
                        },
                    style = MaterialTheme.typography.bodyLarge.copy(
                        color = onboardingTextWhite,
                        fontSize = 25.spForScreen(),
                        fontWeight = FontWeight.Bold,
                        fontFamily = barlowFamily,
                        textAlign = TextAlign.Start,
                        lineHeight = 27.lineHeightForScreen()
                    ),
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(modifier = Modifier.height(16.dpForScreen()))

                Text(
                    text = context.getString(R.string.onboarding_pairing_screen_still_there_dialog_body),
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = onboardingTextWhite,
                        fontSize = 16.spForScreen(),
                        fontWeight = FontWeight.Normal,
                        fontFamily = barlowFamily,
                        textAlign = TextAlign.Start,
                        lineHeight = 18.lineHeightForScreen()
                    ),
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(modifier = Modifier.height(32.dpForScreen()))

                PrimaryButton(
                    modifier = Modifier.fillMaxWidth(),
                    text = context.getString(R.string.onboarding_pairing_screen_still_there_dialog_button),
                    showLoader = isLoading,
                ) {
                    // Set before onClick, so the loader shows even if onClick hides the dialog at
                    // once; it stays on until the effect at the top clears it.
                    isLoading = true
                    onClick()
                }

            }


        }

    }
}

/**
 * Renders the visible, non-error state on a 1270 x 715 dp television canvas, which takes the
 * landscape width branch.
 */
@Preview(device = "id:tv_4k", showBackground = true, uiMode = Configuration.UI_MODE_TYPE_TELEVISION, widthDp = 1270, heightDp = 715, apiLevel = 34)
@Composable
fun PairingTTLDialogTvPreview() {
    PairingTTLDialog(
        shouldShow = true, isError = false
    ) {
    }
}

@Preview(device = "id:tv_720p", apiLevel = 34)
@Composable
fun PairingTTLDialogTabletPreview() {
    PairingTTLDialog(
        shouldShow = true, isError = false
    ) {
    }
}

/**
 * The declared 715 x 1270 dp size is taller than wide, so the card takes the 70% portrait width.
 */
@Preview(device = "id:tv_4k, orientation=landscape", showBackground = true, uiMode = Configuration.UI_MODE_TYPE_TELEVISION, widthDp = 715, heightDp = 1270, apiLevel = 34)
@Composable
fun PairingTTLDialogTvPortraitPreview() {
    PairingTTLDialog(
        shouldShow = true, isError = false
    ) {
    }
}

/**
 * A 405 x 720 dp canvas, narrower than tall, exercises the portrait branch at a small size.
 */
@Preview(device = "id:tv_720p, orientation=landscape", widthDp = 405, heightDp = 720, apiLevel = 34)
@Composable
fun PairingTTLDialogTabletPortraitPreview() {
    PairingTTLDialog(
        shouldShow = true, isError = false
    ) {
    }
}
