/*
 * Wraps the steps of asking for a permission as suspending calls. Each dialog resumes its
 * coroutine with the user's answer. A settings screen is started through the activity invoker and
 * resumes with the Int its callback delivers. Settings intents are checked against the package
 * manager before they are returned. Warnings go to a message display, prefixed with the feature
 * name.
 */
package com.evbetia.player.util.permissions.request

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

import com.evbetia.player.R
import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.app.log.MessageDisplay
import com.evbetia.player.util.ActivityInvoker

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Common confirmation dialogs, settings intents and warnings used when requesting permissions
 */
class PermissionSettingsHelper(val featureName: String, val context: Context, private val activityInvoker: ActivityInvoker) {
    /**
     * The string lookup is deferred until appName is first read, and its result is kept for later
     * reads.
     */
    private val _appName = lazy { context.getString(R.string.app_name) as String }
    val appName: String get() = _appName.value

    val display = AndroidAppContext.getInstance().createMessageDisplay(context, this)

    suspend fun showSettingsConfirmation(message: CharSequence): Boolean =
            showConfirmation(context.getString(R.string.permission_required), message, context.getString(R.string.go_to_settings))

    /**
     * Suspends until the dialog ends: the positive button yields true, while the negative button
     * or a dismissal without a click yields false.
     */
    suspend fun showConfirmation(title: String, message: CharSequence, positiveLabel: String): Boolean = suspendCoroutine { cont ->
        AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setOnDismissListener {
                    // Clicking a button also dismisses the dialog, so this listener fires after
                    // the continuation has already resumed; the second resume throws
                    // IllegalStateException, which is swallowed so the button's answer stands.
                    try {
                        cont.resume(false)
                    } catch (ignore: IllegalStateException) {
                        // noop
                    }
                }
                .setNegativeButton(context.getString(R.string.not_now)) { _, _ ->
                    cont.resume(false)
                }
                .setPositiveButton(positiveLabel) { _, _ ->
                    cont.resume(true)
                }
                .show()
    }

     /**
      * The request key is the intent action plus "_setting", so an intent with a null action gets
      * the key "null_setting"; the coroutine resumes with whatever Int the invoker's callback
      * passes.
      */
     suspend fun openSetting(intent: Intent): Int = suspendCoroutine { cont ->
        activityInvoker.startActivityForResult(intent, intent.action + "_setting") {cont.resume(it)}
    }

    @Throws(ActivityNotFoundException::class)
    fun createTopSettingsIntent() = createSettingsIntent(Settings.ACTION_SETTINGS, false)

    /**
     * Create an [Intent] for the given Settings action addressed to this App's package, unless this is not possible,
     * then the same action without the package.
     */
    @Throws(ActivityNotFoundException::class)
    fun createSettingsIntent(activityAction: String, useUri: Boolean = true): Intent {
        // With useUri, first tries the action addressed to "package:<this package>". If nothing
        // resolves it, the catch retries once without data. Without useUri, the exception
        // propagates to the caller.
        return try {
            val settingsIntent = Intent(
                activityAction,
                if (useUri) Uri.parse("package:${context.packageName}") else null,
            )
            // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which an
            // implicit start requires.
            val resolveInfoList = context.packageManager.queryIntentActivities(settingsIntent, PackageManager.MATCH_DEFAULT_ONLY)
            if (resolveInfoList.isNotEmpty()) settingsIntent
            else throw ActivityNotFoundException("no activity to handle $activityAction")

        } catch (exc: ActivityNotFoundException) {
            if (useUri) createSettingsIntent(activityAction, false) else throw exc
        }
    }

    fun showWarning(message: String, t: Throwable? = null) {
        display.warn.show("$featureName: $message", t)
    }

    fun showNoGrantWarning() = showWarning("permissions were not granted")
}
