/*
 * Shows a centred dialog card that slides down from above while fading in, holding a title, a body
 * text, a warning panel and two buttons that call back to the caller. Whether it shows depends
 * only on `shouldShow`, which the caller must flip. The card itself never hides. Sizes go through
 * the `dpForScreen`, `spForScreen` and `lineHeightForScreen` helpers, while the card width and the
 * icon size come from raw configuration percentages chosen by a landscape test. A second, slower
 * fade follows `showOverlay`, which is written from inside the card's animated content. Four
 * previews render the card already shown on TV-sized screens.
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
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.evbetia.player.R
import com.evbetia.player.app.onboarding.ui.custom.PrimaryButton
import com.evbetia.player.app.onboarding.ui.custom.SecondaryButton
import com.evbetia.player.app.onboarding.ui.custom.barlowFamily
import com.evbetia.player.app.onboarding.ui.custom.dpForScreen
import com.evbetia.player.app.onboarding.ui.custom.lineHeightForScreen
import com.evbetia.player.app.onboarding.ui.custom.spForScreen
import com.evbetia.player.app.onboarding.ui.theme.onboardingDialog
import com.evbetia.player.app.onboarding.ui.theme.onboardingTextDirtyWhite
import com.evbetia.player.app.onboarding.ui.theme.onboardingTextWhite
import kotlinx.coroutines.delay

/**
 * Stateless about the answer: both buttons only forward to `onPrimaryClick` or `onSecondaryClick`,
 * so the caller decides what each choice does and when `shouldShow` turns false.
 */
@Composable
fun AutoPlayDialog(
    shouldShow: Boolean,
    onPrimaryClick: () -> Unit,
    onSecondaryClick: () -> Unit
) {
    //Animated Visibility
    var showOverlay by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(false) }
    val context = LocalContext.current

    //Responsive
    val configuration = LocalConfiguration.current
    // Width and height both go through the same `dpForScreen` conversion before being compared. In
    // the 1270 by 715 preview, the raw width is the larger side.
    val screenWidth = configuration.screenWidthDp.dpForScreen()
    val screenHeight = configuration.screenHeightDp.dpForScreen()
    val isLandscape = screenWidth > screenHeight

    // With `enabled = false` this handler is never consulted, so back presses go to whatever other
    // handlers are registered.
    BackHandler(enabled = false) {}

    // Al ocultarse el diálogo, termina la carga tras 1,5 s
    LaunchedEffect(shouldShow) {
        if (!shouldShow) {
            // The effect is keyed on `shouldShow`, so if the dialog is shown again within these
            // 1500 ms the coroutine is cancelled and `isLoading` is not reset.
            delay(1500)
            isLoading = false
        }
    }

    // Fades over 1500 ms, half a second longer than the card's own animations. Its flag only
    // changes while the card's content is being composed, so it trails the card's transitions.
    AnimatedVisibility(
        showOverlay,
        enter = fadeIn(tween(1500)),
        exit = fadeOut(tween(1500)),
    ) {
    }

    // The slide offset of minus the full height starts the content one whole height above its
    // resting place. It moves down on enter and back up on exit, with a 1000 ms fade running
    // alongside.
    AnimatedVisibility(
        visible = shouldShow,
        enter = slideInVertically(animationSpec = tween(1000)) { fullHeight -> -fullHeight } +
                fadeIn(tween(1000)),
        exit = slideOutVertically(animationSpec = tween(1000)) { fullHeight -> -fullHeight } +
                fadeOut(tween(1000))
    ) {

        // El overlay se muestra mientras el estado destino del diálogo sea visible
        showOverlay = transition.targetState == EnterExitState.Visible

        // Fills the screen so the `Column` can be centred within it.
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // The width uses raw `screenWidthDp` rather than `dpForScreen`. For example, 1270 ×
            // 0.45 = 571.5 dp in landscape and 405 × 0.7 = 283.5 dp in portrait. The padding
            // before `background` acts as an outer margin. `background` and `clip` share the 25
            // radius, and the last padding insets the content inside the rounded shape.
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .width(
                        if (isLandscape) (configuration.screenWidthDp * 0.45).dp
                        else (configuration.screenWidthDp * 0.7).dp
                    )
                    .padding(24.dpForScreen())
                    .background(
                        onboardingDialog,
                        RoundedCornerShape(25.dpForScreen())
                    )
                    .clip(RoundedCornerShape(25.dpForScreen()))
                    .padding(24.dpForScreen()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Strings are read through the context at composition. The title is start-aligned
                // across the full card width.
                Text(
                    text = context.getString(R.string.onboarding_loading_screen_auto_play_dialog_title),
                    modifier = Modifier
                        .fillMaxWidth(),
                    style = MaterialTheme.typography.bodyLarge.copy(
                        color = onboardingTextWhite,
                        fontSize = 25.spForScreen(),
                        fontWeight = FontWeight.Bold,
                        fontFamily = barlowFamily,
                        textAlign = TextAlign.Start,
                        lineHeight = 27.lineHeightForScreen()
                    )
                )

                Spacer(modifier = Modifier.height(16.dpForScreen()))

                Text(
                    text = context.getString(R.string.onboarding_loading_screen_auto_play_dialog_body),
                    modifier = Modifier
                        .fillMaxWidth(),
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = onboardingTextDirtyWhite,
                        fontSize = 16.spForScreen(),
                        fontWeight = FontWeight.Normal,
                        fontFamily = barlowFamily,
                        textAlign = TextAlign.Start,
                        lineHeight = 18.lineHeightForScreen()
                    )
                )

                Spacer(modifier = Modifier.height(16.dpForScreen()))

                // The dark container colour groups the warning icon row and the warning body into
                // one inset panel.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Transparent, RoundedCornerShape(25.dpForScreen())),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF1F2A37)) // #1F2A37
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dpForScreen()),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The icon size scales with raw screen height: 2.5% in landscape, for
                            // example 715 × 0.025 = 17.875 dp, and 1.5% in portrait, for example
                            // 1270 × 0.015 = 19.05 dp.
                            Image(
                                painterResource(R.drawable.ic_warning),
                                contentDescription = null,
                                modifier = Modifier.size(
                                    if (isLandscape) (configuration.screenHeightDp * 0.025).dp
                                    else (configuration.screenHeightDp * 0.015).dp
                                )
                            )

                            Spacer(modifier = Modifier.width(8.dpForScreen())) // separación entre icono y texto

                            // Placed after the icon and spacer in the `Row`, `fillMaxWidth` takes
                            // only the width that is left.
                            Text(
                                text = context.getString(R.string.onboarding_loading_screen_auto_play_dialog_warning_title),
                                modifier = Modifier
                                    .fillMaxWidth(),
                                style = MaterialTheme.typography.bodyMedium.copy(
                                    color = Color(0xFFF59E0C),
                                    fontSize = 18.spForScreen(),
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = barlowFamily,
                                    textAlign = TextAlign.Start,
                                    lineHeight = 20.lineHeightForScreen()
                                )
                            )
                        }

                        Spacer(modifier = Modifier.height(8.dpForScreen()))

                        Text(
                            text = context.getString(R.string.onboarding_loading_screen_auto_play_dialog_warning_body),
                            modifier = Modifier
                                .fillMaxWidth(),
                            style = MaterialTheme.typography.bodySmall.copy(
                                color = onboardingTextWhite,
                                fontSize = 16.spForScreen(),
                                fontWeight = FontWeight.Normal,
                                fontFamily = barlowFamily,
                                textAlign = TextAlign.Start,
                                lineHeight = 18.lineHeightForScreen()
                            )
                        )
                    }
                }

                Spacer(modifier = Modifier.height(32.dpForScreen()))

                // Tapping calls the caller's callback and nothing else, so the dialog stays up
                // until `shouldShow` changes.
                PrimaryButton(
                    modifier = Modifier.fillMaxWidth(),
                    text = context.getString(R.string.onboarding_loading_screen_auto_play_dialog_primary_button),
                    action = { onPrimaryClick() },
                )

                Spacer(modifier = Modifier.height(16.dpForScreen()))

                // Receives the same landscape result and configuration that size this card, so the
                // button can size itself by the same rule.
                SecondaryButton(
                    modifier = Modifier.fillMaxWidth(),
                    isLandscape = isLandscape,
                    configuration = configuration,
                    text = context.getString(R.string.onboarding_loading_screen_auto_play_dialog_secondary_button),
                    action = { onSecondaryClick() },
                )
            }
        }
    }
}

/**
 * Every preview passes `shouldShow = true` with empty callbacks. Because the visibility starts out
 * true, the card is drawn in its shown state.
 */
@Preview(
    showBackground = true,
    heightDp = 715,
    widthDp = 1270,
    device = "id:tv_4k",
    apiLevel = 34,
    uiMode = Configuration.UI_MODE_TYPE_TELEVISION
)
@Composable
fun AutoPlayDialogTvPreview() {
    AutoPlayDialog(
        shouldShow = true,
        onPrimaryClick = {},
        onSecondaryClick = {}
    )
}

@Preview(
    showBackground = true,
    device = "id:tv_720p",
    apiLevel = 34
)
@Composable
fun AutoPlayDialogTabletPreview() {
    AutoPlayDialog(
        shouldShow = true,
        onPrimaryClick = {},
        onSecondaryClick = {}
    )
}

/**
 * With 715 wide by 1270 high, the raw width is the smaller side, so the portrait branches apply: a
 * width of 715 × 0.7 = 500.5 dp and an icon of 1270 × 0.015 = 19.05 dp.
 */
@Preview(
    showBackground = true,
    heightDp = 1270,
    widthDp = 715,
    device = "id:tv_4k, orientation=landscape",
    apiLevel = 34,
    uiMode = Configuration.UI_MODE_TYPE_TELEVISION
)
@Composable
fun AutoPlayDialogTvPortraitPreview() {
    AutoPlayDialog(
        shouldShow = true,
        onPrimaryClick = {},
        onSecondaryClick = {}
    )
}

/**
 * At 405 by 720, the portrait branches give a card width of 283.5 dp and an icon of 720 × 0.015 =
 * 10.8 dp.
 */
@Preview(
    showBackground = true,
    heightDp = 720,
    widthDp = 405,
    device = "id:tv_720p, orientation=landscape",
    apiLevel = 34
)
@Composable
fun AutoPlayDialogTabletPortraitPreview() {
    AutoPlayDialog(
        shouldShow = true,
        onPrimaryClick = {},
        onSecondaryClick = {}
    )
}
