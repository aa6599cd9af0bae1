/*
 * Walks the user through enabling the app's accessibility service: a consent dialog, then a
 * settings confirmation naming the feature and service, then the accessibility settings screen.
 * Each dialog must be accepted in turn, and declining either one ends the flow with false before
 * any screen opens. All dialogs and launches go through the shared PermissionSettingsHelper.
 */
package com.evbetia.player.util.permissions.request

import android.content.ActivityNotFoundException
import android.content.Context
import android.provider.Settings
import com.evbetia.player.R
import com.evbetia.player.app.services.restore.UserInteractionListenerService
import com.evbetia.player.util.AndroidUtil

internal class AccessibilityPermissionRequest(private val settings: PermissionSettingsHelper) {

    private val context = settings.context

    suspend fun requestAccessibilityPermission(): Boolean {
        if (!promptAccessibilityConfirmation()) {
            return false
        }
        // If no activity handles the accessibility settings action, retry with the top-level
        // settings screen; an ActivityNotFoundException from that second attempt reaches the
        // caller.
        return try {
            openAccessibilitySetting(false)
        } catch (e: ActivityNotFoundException) {
            openAccessibilitySetting(true)
        }
    }

    @Throws(ActivityNotFoundException::class)
    private suspend fun openAccessibilitySetting(
        useTopSetting: Boolean = false,
    ): Boolean {
        val intent = if (useTopSetting) {
            settings.createTopSettingsIntent()
        } else {
            settings.createSettingsIntent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        }
        settings.openSetting(intent)
        // True only means the settings screen was launched, not that the user enabled the service.
        return true
    }

    private suspend fun promptAccessibilityConfirmation(): Boolean {
        if (!promptAccessibilityConsent()) {
            return false
        }
        // Shown only after consent; the message is filled with the feature name and the service's
        // display label.
        return settings.showSettingsConfirmation(
            context.getString(
                R.string.enable_accessibility_service_message,
                settings.featureName,
                context.getString(R.string.user_interaction_listener_service),
            ),
        )
    }

    private suspend fun promptAccessibilityConsent(): Boolean {
        val context = settings.context
        return settings.showConfirmation(
            context.getString(R.string.accessibility_consent),
            context.getString(
                R.string.accessibility_consent_message_restart,
                context.getString(R.string.app_name),
            ),
            context.getString(R.string.agree),
        )
    }

    companion object {

        /**
         * Reports whether UserInteractionListenerService is declared, so callers can skip this
         * flow when it is not.
         */
        @JvmStatic
        fun isSupported(context: Context): Boolean {
            // Should declare our service
            return AndroidUtil.isServiceDeclared(
                context,
                UserInteractionListenerService::class.java,
            )
        }
    }
}
