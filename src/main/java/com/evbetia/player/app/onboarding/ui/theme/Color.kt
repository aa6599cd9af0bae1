package com.evbetia.player.app.onboarding.ui.theme

import androidx.compose.ui.graphics.Color

val onboardingBackground = Color(0xFF101820)
val onboardingDialog = Color(0xFF1E2A36)
val onboardingExternalLink = Color(0xFF6FB7FF)
val onboardingSecondaryButton = Color(0xFF3A4756)
val onboardingTextBlack = Color(0xFF101010)
val onboardingTextDirtyWhite = Color(0xFFC9CED4)
val onboardingTextWhite = Color(0xFFFFFFFF)
val onboardingViewWhite = Color(0xFFF2F4F6)

@get:JvmName("getOnboardingTextWhiteCapitalized")
val OnboardingTextWhite = onboardingTextWhite
@get:JvmName("getOnboardingViewWhiteCapitalized")
val OnboardingViewWhite = onboardingViewWhite
