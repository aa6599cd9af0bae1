/*
 * Defines the onboarding screens' filled and outlined Compose buttons, each built on Material3
 * Button with the same inner layout: an optional tinted icon, a spacer, then centered text. Sizes
 * mostly come from dpForScreen and spForScreen. The two-parameter-style SecondaryButton overload
 * sizes itself from the Configuration's screen height and swaps colors on hover, through one
 * interaction source shared by the hoverable modifier and the Button.
 */
package com.evbetia.player.app.onboarding.ui.custom

import android.content.res.Configuration
import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.evbetia.player.R
import com.evbetia.player.app.onboarding.ui.theme.onboardingBackground
import com.evbetia.player.app.onboarding.ui.theme.onboardingSecondaryButton
import com.evbetia.player.app.onboarding.ui.theme.onboardingTextBlack
import com.evbetia.player.app.onboarding.ui.theme.onboardingTextWhite
import com.evbetia.player.app.onboarding.ui.theme.onboardingViewWhite

/**
 * Filled button with a fixed height of 50 passed through dpForScreen; showLoader swaps the whole
 * content for a spinner.
 */
@Composable
fun PrimaryButton(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    @DrawableRes icon: Int? = null,
    iconDescription: String? = null,
    iconTint: Color = onboardingBackground,
    iconSize: Dp = 24.dpForScreen(),
    iconTextSpace: Dp = 8.dpForScreen(),
    text: String,
    textSize: TextUnit = 16.spForScreen(),
    textColor: Color = onboardingTextBlack,
    backgroundColor: Color = onboardingViewWhite,
    showLoader: Boolean = false,
    action: () -> Unit,
) {
    // When disabled, the container keeps backgroundColor at half alpha rather than a theme
    // disabled color.
    Button(
        onClick = { action() },
        modifier = modifier.height(50.dpForScreen()),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = backgroundColor,
            disabledContainerColor = backgroundColor.copy(alpha = 0.5f),
        ),
    ) {
        // The loader hides the icon and text, but `enabled` alone decides clickability, so action
        // can still fire while it spins unless the caller also passes enabled = false.
        if (showLoader) {
            // The spinner takes its color from the brandColor resource, not from textColor, and is
            // sized 40 inside the 50 height.
            SpinningLoadingCircle(colorResource(R.color.brandColor), 40.dpForScreen())
        } else {
            // With no icon, neither the image nor the spacer is emitted, so the text sits alone
            // and centered.
            if (icon != null) {
                Image(
                    painter = painterResource(icon),
                    contentDescription = iconDescription,
                    modifier = Modifier.size(iconSize),
                    colorFilter = ColorFilter.tint(iconTint),
                )
                Spacer(Modifier.width(iconTextSpace))
            }

            Text(
                text = text,
                color = textColor,
                fontSize = textSize,
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                ),
            )
        }
    }
}

/**
 * Filled secondary variant with caller-supplied colors; unlike PrimaryButton it sets its own
 * content padding and font family.
 */
@Composable
fun SecondaryButton(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    @DrawableRes icon: Int? = null,
    iconDescription: String? = null,
    iconTint: Color = onboardingViewWhite,
    iconSize: Dp = 24.dpForScreen(),
    iconTextSpace: Dp = 8.dpForScreen(),
    text: String,
    textSize: TextUnit = 16.spForScreen(),
    textColor: Color = onboardingTextWhite,
    backgroundColor: Color = onboardingSecondaryButton,
    action: () -> Unit,
) {
    // Start padding shrinks when an icon leads the content (14 vs 18) while the end stays at 18.
    val startPadding = if (icon != null) 14.dpForScreen() else 18.dpForScreen()

    Button(
        onClick = { action() },
        modifier = modifier.height(50.dpForScreen()),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = backgroundColor,
            disabledContainerColor = backgroundColor.copy(alpha = 0.5f),
        ),
        contentPadding = PaddingValues(
            start = startPadding,
            top = 12.dpForScreen(),
            end = 18.dpForScreen(),
            bottom = 12.dpForScreen()
        )
    ) {
        if (icon != null) {
            Image(
                painter = painterResource(icon),
                contentDescription = iconDescription,
                modifier = Modifier.size(iconSize),
                colorFilter = ColorFilter.tint(iconTint),
            )
            Spacer(Modifier.width(iconTextSpace))
        }

        // Uses barlowFamily, whereas PrimaryButton keeps the theme's bodyMedium family.
        Text(
            text = text,
            color = textColor,
            fontSize = textSize,
            style = MaterialTheme.typography.bodyMedium.copy(
                fontWeight = FontWeight.Normal,
                fontFamily = barlowFamily,
                textAlign = TextAlign.Center,
            )
        )
    }
}

/**
 * Outlined overload selected when isLandscape and configuration are passed; colors are not
 * parameters here and follow hover state instead.
 */
@Composable
fun SecondaryButton(
    modifier: Modifier = Modifier,
    isLandscape: Boolean,
    configuration: Configuration,
    enabled: Boolean = true,
    @DrawableRes icon: Int? = null,
    iconDescription: String? = null,
    iconTextSpace: Dp = 8.dpForScreen(),
    text: String,
    textSize: TextUnit = 16.spForScreen(),
    action: () -> Unit
) {
    // Remembered so the same source survives recomposition; it must be the one given to both
    // hoverable and Button, or hover would not be observed.
    val interactionSource = remember { MutableInteractionSource() }
    // Reading this delegate makes the composable recompose whenever the pointer enters or leaves.
    val isHovered by interactionSource.collectIsHoveredAsState()

    // Hovered gives black content on a white fill with the border hidden; otherwise the fill is
    // transparent and a white outline and white content show.
    val textAndIconColor = if (isHovered) Color.Black else onboardingTextWhite
    val backgroundStateColor = if (isHovered) Color.White else Color.Transparent
    val borderColor = if (isHovered) Color.Transparent else onboardingTextWhite

    // Height is a fraction of screen height in dp, e.g. a 400 landscape height gives 30, and an
    // 800 portrait height gives 32.
    val buttonHeight = if (isLandscape){
        (configuration.screenHeightDp * 0.075).dp
    } else {
        (configuration.screenHeightDp * 0.04).dp
    }

    // Hoverable is switched off with the button, so a disabled button keeps its outlined look; the
    // border is drawn in both enabled states.
    Button(
        onClick = { action() },
        modifier = modifier
            .height(buttonHeight)
            .hoverable(
                interactionSource = interactionSource,
                enabled = enabled
            ),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = backgroundStateColor,
            disabledContainerColor = Color.Transparent,
        ),
        border = BorderStroke(1.dpForScreen(), borderColor),
        contentPadding = PaddingValues(
            start = if (icon != null) 14.dpForScreen() else 18.dpForScreen(),
            top = 12.dpForScreen(),
            end = 18.dpForScreen(),
            bottom = 12.dpForScreen()
        ),
        interactionSource = interactionSource
    ) {
        // Icon size also scales with screen height, e.g. 400 × 0.025 = 10 in landscape or 800 ×
        // 0.015 = 12 in portrait, and its tint follows hover like the text.
        if (icon != null) {
            Image(
                painter = painterResource(icon),
                contentDescription = iconDescription,
                modifier = Modifier.size(
                    if (isLandscape){
                        (configuration.screenHeightDp * 0.025).dp
                    } else {
                        (configuration.screenHeightDp * 0.015).dp
                    }
                ),
                colorFilter = ColorFilter.tint(textAndIconColor),
            )
            Spacer(Modifier.width(iconTextSpace))
        }

        Text(
            text = text,
            color = textAndIconColor,
            fontSize = textSize,
            style = MaterialTheme.typography.bodyMedium.copy(
                fontWeight = FontWeight.Normal,
                fontFamily = barlowFamily,
                textAlign = TextAlign.Center,
            )
        )
    }
}
