/*
 * Asks the user to let the app draw over other apps: it builds the settings intent, shows a
 * confirmation describing where the toggle is on this Android version, then opens the screen.
 * Declining returns false without launching anything. An ActivityNotFoundException from the launch
 * reaches the caller, who can call again with useTopSetting set to land on the top-level settings
 * screen instead.
 */
package com.evbetia.player.util.permissions.request

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.annotation.RequiresApi
import androidx.core.text.HtmlCompat
import com.evbetia.player.R

internal class OverlayPermissionRequest(private val settings: PermissionSettingsHelper) {

    @Throws(ActivityNotFoundException::class)
    suspend fun requestOverlayPermission(
        useTopSetting: Boolean = false,
        warnNoSupport: Boolean = false,
    ): Boolean {
        // The intent is built before the prompt, so it exists even when the user declines.
        val intent = createOverlayIntent(useTopSetting)
        if (!promptOverlayConfirmation(warnNoSupport)) {
            return false
        }
        settings.openSetting(intent)
        // True only means the screen was launched, not that the permission was granted.
        return true
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun createOverlayIntent(useTopSetting: Boolean = false): Intent {
        return if (useTopSetting) {
            settings.createTopSettingsIntent()
        } else {
            settings.createSettingsIntent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        }
    }

    private suspend fun promptOverlayConfirmation(warnNoSupport: Boolean = false): Boolean {
        // Picks the menu path text by SDK level, for example API 28 is below S but not below O, so
        // it gets the android_8 path.
        val path = when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O -> R.string.enable_overlay_permission_path_android_6
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S -> R.string.enable_overlay_permission_path_android_8
            else -> R.string.enable_overlay_permission_path_android_12
        }
        var message = settings.context.getString(
            R.string.enable_overlay_permission_message,
            settings.featureName,
            settings.context.getString(path),
            settings.appName,
        )
        // Uses an HTML line break because the whole message is parsed as HTML below.
        if (warnNoSupport) {
            message += "<br><br>" + settings.context.getString(R.string.enable_overlay_permission_warn_unsupported)
        }
        // Flag 0 is HtmlCompat's legacy parsing mode.
        return settings.showSettingsConfirmation(HtmlCompat.fromHtml(message, 0))
    }
}
