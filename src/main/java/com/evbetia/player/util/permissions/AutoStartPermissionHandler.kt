/*
 * Checks whether the app may launch from the background and, if not, asks for it through an
 * overlay-permission settings request. The callback entry point answers at once when the check
 * passes. Otherwise it starts a main-thread coroutine that runs the suspending request, waits the
 * verifier's maximum delay, re-checks on the UI thread and warns if permission is still missing.
 * The suspending request tries the normal request first and falls back only when the settings
 * activity is missing and overlays are supported. The companion offers the same check statically,
 * along with a verifier.
 */
package com.evbetia.player.util.permissions

import android.content.ActivityNotFoundException
import android.content.Context
import com.evbetia.player.app.conf.IAndroidAppContext
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.conf.runOnUiDelayed
import com.evbetia.player.util.ActivityInvoker
import com.evbetia.player.util.AndroidUtil
import com.evbetia.player.util.permissions.request.OverlayPermissionRequest
import com.evbetia.player.util.permissions.request.PermissionSettingsHelper
import com.evbetia.player.util.permissions.verifier.AppPermissionVerifiers
import com.evbetia.player.util.permissions.verifier.PermissionVerifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AutoStartPermissionHandler(
    private val context: Context,
    private val appContext: IAndroidAppContext,
    activityInvoker: ActivityInvoker,
) {

    /**
     * Shared by all requests from this handler, so every warning carries the companion's feature
     * label.
     */
    private val settingsHelper = PermissionSettingsHelper(featureLabel, context, activityInvoker)

    fun canAutoStart(): Boolean = canAutoStart(context)

    /**
     * On each normal path the callback runs once: at once when already permitted, after a failed
     * request, or after the delayed re-check.
     */
    fun requestAutoStartPermission(callback: () -> Void?) {
        if (canAutoStart()) {
            callback()
            return
        }

        CoroutineScope(Dispatchers.Main).launch {
            val result = requestAutoStartPermission()
            if (!result) {
                callback()
                return@launch
            }

            // Re-check the permission on the UI thread after the verify delay
            val timeout = AppPermissionVerifiers.verifyMaxDelayMs
            val isGranted = appContext.runOnUiDelayed({ canAutoStart() }, timeout)

            if (!isGranted) {
                settingsHelper.showNoGrantWarning()
            }

            callback()
        }
    }

    /**
     * Failures return false rather than throw. Only an ActivityNotFoundException from the first
     * attempt leads to the fallback; any other Throwable shows a warning and ends the request.
     */
    suspend fun requestAutoStartPermission(): Boolean {
        val request = OverlayPermissionRequest(settingsHelper)

        try {
            return request.requestOverlayPermission()
        } catch (e: ActivityNotFoundException) {
            // Try fallback below
        } catch (t: Throwable) {
            settingsHelper.showWarning("unexpected settings error $t", t)
            return false
        }

        try {
            // Settings activity not found: retry with the fallback request if overlays are supported.
            if (!AndroidUtil.isOverlaySupported(context)) {
                settingsHelper.showWarning("feature is not supported on this device")
                return false
            }
            return request.requestOverlayPermission(true)
        } catch (t: Throwable) {
            settingsHelper.showWarning("unexpected settings error $t", t)
        }

        return false
    }

    companion object {
        /**
         * Exposed as a static field for Java callers. The first lambda reads the stored preference
         * and the second runs the live system check, both under the same label.
         */
        @JvmStatic
        val verifier = PermissionVerifier(
            featureLabel,
            { appContext: IAppContext -> appContext.sharedStore.isAutoStart() },
            { context: Context -> canAutoStart(context) },
        )

        const val featureLabel = "Auto start"

        fun canAutoStart(context: Context): Boolean =
            AndroidUtil.canBackgroundLaunch(context)
    }

}
