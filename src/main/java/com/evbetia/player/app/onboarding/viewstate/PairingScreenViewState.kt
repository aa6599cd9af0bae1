/*
 * Immutable state for the onboarding pairing screen: login URL, PIN, ttl and QR drawable, all null
 * by default.
 */
package com.evbetia.player.app.onboarding.viewstate

import android.graphics.drawable.Drawable

import com.evbetia.player.app.onboarding.OnboardingEvent

class PairingScreenViewState(
    val latestEvent: OnboardingEvent? = null,
    val loginUrl: String? = null,
    val pinCode: String? = null,
    val ttl: Long? = null,
    val qrDrawable: Drawable? = null
)
