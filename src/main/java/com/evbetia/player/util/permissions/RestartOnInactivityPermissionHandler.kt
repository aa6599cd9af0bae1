/*
 * Checks and requests the permission that the Restart on Inactivity feature needs, then reports
 * whether it was granted. The companion offers a static check and a verifier that pairs the stored
 * on/off setting with that check. Instance code shares one settings helper across the overlay and
 * accessibility request routes. The callback entry point returns at once when the permission is
 * already held. Otherwise it runs the suspending request on the main dispatcher, polls for the
 * grant, and then calls back.
 */
package com.evbetia.player.util.permissions

import android.content.ActivityNotFoundException
import android.content.Context
import com.evbetia.player.app.conf.IAndroidAppContext
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.conf.waitOnUiUntil
import com.evbetia.player.util.ActivityInvoker
import com.evbetia.player.util.AndroidUtil
import com.evbetia.player.util.permissions.request.AccessibilityPermissionRequest
import com.evbetia.player.util.permissions.request.OverlayPermissionRequest
import com.evbetia.player.util.permissions.request.PermissionSettingsHelper
import com.evbetia.player.util.permissions.verifier.AppPermissionVerifiers
import com.evbetia.player.util.permissions.verifier.PermissionVerifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RestartOnInactivityPermissionHandler(
    private val context: Context,
    private val appContext: IAndroidAppContext,
    activityInvoker: ActivityInvoker,
) {
    companion object {
        const val featureLabel = "Restart on Inactivity"

        fun canRestartOnInactivity(context: Context): Boolean =
            AndroidUtil.canRestartOnInactivity(context)

        /**
         * getValue reads whether the feature is switched on in the shared store, while
         * hasPermission reports whether the device currently allows it.
         */
        @JvmStatic
        val verifier = PermissionVerifier(
            featureCaption = featureLabel,
            getValue = { appContext: IAppContext ->
                appContext.sharedStore.isStartOnInactivity
            },
            hasPermission = { context: Context ->
                canRestartOnInactivity(context)
            }
        )
    }

    private val settingsHelper = PermissionSettingsHelper(
        featureName = featureLabel,
        context = context,
        activityInvoker = activityInvoker
    )

    fun canRestartOnInactivity() = canRestartOnInactivity(context)

    /**
     * The callback runs exactly once on every path: straight away if already permitted, otherwise
     * when the coroutine ends, whether or not the grant arrived.
     */
    fun requestRestartOnInactivityPermission(callback: () -> Void?) {
        if (canRestartOnInactivity()) {
            callback()
            return
        }
        CoroutineScope(Dispatchers.Main).launch {
            if (requestRestartOnInactivityPermission()) {
                // It waits only when the request returned true, polling up to verifyMaxDelayMs for
                // the check to turn true; a timeout just shows a warning.
                val permGranted = appContext.waitOnUiUntil(
                    { canRestartOnInactivity() },
                    AppPermissionVerifiers.verifyMaxDelayMs
                )
                if (!permGranted) {
                    settingsHelper.showNoGrantWarning()
                }
                callback()
            } else {
                callback()
            }
        }
    }

    /**
     * Returns the result of whichever request route is taken, or false when the device has no
     * route or anything is thrown.
     */
    suspend fun requestRestartOnInactivityPermission(): Boolean {
        val oreq = OverlayPermissionRequest(settingsHelper)
        try {
            return try {
                oreq.requestOverlayPermission()
            } catch (e: ActivityNotFoundException) {
                // The overlay settings screen could not be opened; try the other routes
                if (AndroidUtil.isOverlaySupported(context)) {
                    // The default overlay screen could not be opened, so devices that support
                    // overlays retry with useTopSetting.
                    oreq.requestOverlayPermission(useTopSetting = true)
                } else if (isAccessibilityAsFallback()) {
                    if (AccessibilityPermissionRequest.isSupported(context)) {
                        val areq = AccessibilityPermissionRequest(settingsHelper)
                        areq.requestAccessibilityPermission()
                    } else {
                        oreq.requestOverlayPermission(useTopSetting = true, warnNoSupport = true)
                    }
                } else {
                    settingsHelper.display.warn.show("feature is not supported on this device")
                    false
                }
            }
        } catch (e: Throwable) {
            // Failures from the fallback requests also land here, so callers get false instead of
            // an exception.
            settingsHelper.showWarning("unexpected settings error $e", e)
            return false
        }
    }

    fun isAccessibilityAsFallback() = AndroidUtil.canBackgroundLaunch(context) && AndroidUtil.isOldAndroidTv(context)
}
