package com.evbetia.player.app.onboarding.ui.dialogs

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import com.evbetia.player.R
import com.evbetia.player.app.onboarding.ui.custom.barlowFamily
import com.evbetia.player.app.onboarding.ui.custom.dpForScreen
import com.evbetia.player.app.onboarding.ui.custom.spForScreen
import com.evbetia.player.app.onboarding.ui.theme.onboardingDialog
import com.evbetia.player.app.onboarding.ui.theme.onboardingExternalLink
import com.evbetia.player.app.onboarding.ui.theme.onboardingTextWhite

/**
 * Bar at the top of the onboarding screens while the pairing backend is unreachable: it shows
 * the time until the next retry and a button that retries at once.
 */
@Composable
fun NetworkConnectionStatusBar(
    shouldShowNetworkIssue: Boolean,
    timeRemaining: String,
    onTryNowClick: () -> Unit
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        AnimatedVisibility(
            visible = shouldShowNetworkIssue,
            enter = slideInVertically { -it },
            exit = slideOutVertically { -it }
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(onboardingDialog)
                    .padding(horizontal = 24.dpForScreen(), vertical = 8.dpForScreen()),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = stringResource(R.string.onboarding_network_issue_message, timeRemaining),
                    style = TextStyle(
                        color = onboardingTextWhite,
                        fontSize = 16.spForScreen(),
                        fontFamily = barlowFamily
                    )
                )
                TextButton(onClick = onTryNowClick) {
                    Text(
                        text = stringResource(R.string.onboarding_network_issue_try_now),
                        style = TextStyle(
                            color = onboardingExternalLink,
                            fontSize = 16.spForScreen(),
                            fontFamily = barlowFamily
                        )
                    )
                }
            }
        }
    }
}
