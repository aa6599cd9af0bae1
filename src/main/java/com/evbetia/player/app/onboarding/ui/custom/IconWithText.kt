/*
 * Draws a left-aligned row holding a text label, optionally flanked by 24dp leading and trailing
 * icons that share one tint, and makes the whole row clickable. Clicks are ignored unless the
 * caller passes enabled as true, because it defaults to false.
 */
package com.evbetia.player.app.onboarding.ui.custom

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evbetia.player.app.onboarding.ui.theme.OnboardingTextWhite
import com.evbetia.player.app.onboarding.ui.theme.OnboardingViewWhite

@Composable
fun IconWithText(
    modifier: Modifier = Modifier,
    leadingIcon: Int? = null,
    trailingIcon: Int? = null,
    onClick: () -> Unit = {},
    enabled: Boolean = false,
    contentDescription: String? = null,
    text: String,
    iconTint: Color = OnboardingViewWhite,
    textStyle: TextStyle = TextStyle(
        color = OnboardingTextWhite,
        fontSize = 16.sp
    )
) {
    // Keyed on onClick, so the same wrapper lambda is reused across recompositions until the
    // caller passes a different onClick instance.
    val onClickState = remember(onClick) { { onClick() } }


    // The clickable is chained after the caller's modifier, so any padding the caller sets lies
    // outside the clickable area.
    Row(
        modifier = modifier
            .clickable(
                enabled = enabled,
                onClick = onClickState
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {

        // A null resource id skips both the image and its spacer. Both icons use the same
        // contentDescription and iconTint.
        leadingIcon?.let {
            Image(
                painter = painterResource(id = it),
                contentDescription = contentDescription,
                modifier = Modifier.size(24.dp),
                colorFilter = ColorFilter.tint(iconTint)
            )
            // The 8dp gap is inside the let, so it only appears when the leading icon exists.
            Spacer(modifier = Modifier.width(8.dp))
        }

        Text(
            text = text,
            style = textStyle
        )

        trailingIcon?.let {
            // This mirrors the leading icon, but the spacer comes first so the gap sits between
            // the text and the icon.
            Spacer(modifier = Modifier.width(8.dp))
            Image(
                painter = painterResource(id = it),
                contentDescription = contentDescription,
                modifier = Modifier.size(24.dp),
                colorFilter = ColorFilter.tint(iconTint)
            )
        }

    }
}
