/*
 * Shows a row with an optional spinning loader and then the message text, both centred vertically
 * in the row. The loader is SpinningLoadingCircle with the caller's tint and size, and the text
 * uses the theme's bodyMedium with fixed overrides.
 */
package com.evbetia.player.app.onboarding.ui.custom

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evbetia.player.app.onboarding.ui.theme.onboardingTextWhite

/**
 * loaderTint has no default, so callers must pass it even when showLoader is false, where it goes
 * unused.
 */
@Composable
fun LoadingMessage(
    message: String,
    showLoader: Boolean = true,
    loaderTint: Color,
    loaderSize: Dp = 40.dp
) {
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        
        // When showLoader is false, both the loader and its 12 dp gap are left out, so the text
        // starts at the row's start.
        if (showLoader) {
            SpinningLoadingCircle(tint = loaderTint, size = loaderSize)
            Spacer(modifier = Modifier.width(12.dp))
        }

        // Copying bodyMedium keeps the theme's other text settings while the listed fields
        // override theirs.
        Text(
            text = message,
            style = MaterialTheme.typography.bodyMedium.copy(
                color = onboardingTextWhite,
                fontSize = 16.spForScreen(),
                fontWeight = FontWeight.Normal,
                fontFamily = BarlowFamily,
                textAlign = TextAlign.Center,
                lineHeight = 18.lineHeightForScreen()
            )
        )
    }
}
