/*
 * Asks the user to allow the app to draw overlays and reports the outcome through a caller's
 * callback. Each request goes through startActivityForResult, which stores the callback under a
 * fresh request code. The owning activity must forward its onActivityResult here so the stored
 * callback runs. If the overlay settings screen cannot be opened, a dialog points the user to
 * accessibility settings instead.
 */
package com.evbetia.player.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import com.evbetia.player.app.services.restore.UserInteractionListenerService
import java.util.HashMap

class BackgroundLaunchPermissionHandler(private var activity: Activity) {

    private val ACTION_MANAGE_OVERLAY_PERMISSION = "android.settings.action.MANAGE_OVERLAY_PERMISSION"

    interface ResultsCallback {
        fun onResult(isSuccess: Boolean, data: Intent?)
    }

    private val callbacks = HashMap<Int, ResultsCallback>()

    /**
     * Pre-incremented before each use, so the first request code is 6301237; entries stay in the
     * map until destroy clears them.
     */
    private var latestRequestCode = 6301236

    private fun startActivityForResult(intent: Intent, callback: ResultsCallback) {
        callbacks[++latestRequestCode] = callback
        activity.startActivityForResult(intent, latestRequestCode)
    }

    /**
     * Returns true when the callback has already run synchronously or the accessibility service is
     * running; returns false while a settings screen is pending or after an unexpected failure.
     */
    fun requestOverlayPermission(callback: ResultsCallback): Boolean {
        if (AndroidUtil.canDrawOverlay(activity)) {
            callback.onResult(true, null)
            return true
        }

        val overlayPermissionCallback = object : ResultsCallback {
            override fun onResult(isSuccess: Boolean, data: Intent?) {
                // Ignores the settings screen's result code and re-checks the permission itself.
                callback.onResult(AndroidUtil.canDrawOverlay(activity), null)
            }
        }

        try {
            val intent = Intent(ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName))
            startActivityForResult(intent, overlayPermissionCallback)
            return false
        } catch (e: ActivityNotFoundException) {
            // No overlay settings screen: fall back to the accessibility listener service
            if (!UserInteractionListenerService.isServiceRunning()) {
                showNavigateToAccessibilitySettingsDialog(overlayPermissionCallback)
                return false
            }
            // The service is already running, so no dialog is shown and the callback is not
            // invoked.
            return true
        } catch (e: Exception) {
            return false
        }
    }

    @SuppressLint("QueryPermissionsNeeded")
    private fun showNavigateToAccessibilitySettingsDialog(callback: ResultsCallback) {

        AlertDialog.Builder(activity)
                .setMessage("To enable this feature please turn on Accessibility settings / Interaction Listener Service")
                .setPositiveButton("Go to Settings") { _, _ ->
                    try {
                        val accessibilitySettingsIntent = Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)

                        val resolved = activity.packageManager.queryIntentActivities(accessibilitySettingsIntent, PackageManager.MATCH_DEFAULT_ONLY)

                        // Only the first resolved activity is checked, and it must belong to the
                        // system settings package.
                        if (!isAccessibilitySettingsActivityExists(resolved))
                            throw ActivityNotFoundException("no activity to handleandroid.settings.ACCESSIBILITY_SETTINGS")

                        startActivityForResult(accessibilitySettingsIntent, callback)
                    } catch (e: Exception) {
                        // Any failure, including the exception thrown above, falls back to the
                        // general settings screen with the same callback.
                        startActivityForResult(Intent(android.provider.Settings.ACTION_SETTINGS), callback)
                    }
                }
                .show()
    }

    private fun isAccessibilitySettingsActivityExists(resolved: List<ResolveInfo>): Boolean {
        return resolved.isNotEmpty() && (resolved[0].activityInfo.applicationInfo.packageName == "com.android.settings")
    }

    fun destroy() {
        callbacks.clear()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request codes that were never issued here are ignored.
        callbacks[requestCode]?.onResult(resultCode == Activity.RESULT_OK, data)
    }
}
