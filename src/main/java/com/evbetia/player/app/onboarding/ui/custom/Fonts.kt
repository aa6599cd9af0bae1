package com.evbetia.player.app.onboarding.ui.custom

import androidx.compose.ui.text.font.FontFamily

/** Font of the onboarding screens; the platform sans-serif stands in for Barlow. */
val barlowFamily: FontFamily = FontFamily.SansSerif

@get:JvmName("getBarlowFamilyCapitalized")
val BarlowFamily: FontFamily = barlowFamily
