/*
 * Starts activities for a result on a ComponentActivity and routes each result back to the
 * caller's callback. An intent with an action is first offered to
 * ActivityInvokerHolder.launchIntent, with its callback parked in pendingCallbacks under that
 * action until handleActivityResult pops it. Otherwise a launcher is registered on the spot, and
 * if that fails it falls back to a plain startActivity.
 */
package com.evbetia.player.app.onboarding

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.util.ActivityInvoker

/**
 * Modern implementation of ActivityInvoker that uses preregistered launchers.
 */
class ModernActivityInvoker(
    private val activity: ComponentActivity,
    private val preregisteredLaunchers: Map<String, ActivityResultLauncher<Intent>>
) : ActivityInvoker {
    /**
     * Keyed by intent action, so a second request with the same action replaces the earlier
     * callback.
     */
    private val pendingCallbacks = mutableMapOf<String, (String, Int, Intent?) -> Unit>()

    override fun startActivityForResult(intent: Intent, requestId: String, callback: (String, Int, Intent?) -> Unit) {
        val action = intent.action

        if (action != null) {
            pendingCallbacks[action] = callback
            if (ActivityInvokerHolder.launchIntent(action, intent)) {
                AppContext.logger().trace(this, "startActivityForResult using preregistered launcher: $action")
                return
            }
        }

        AppContext.logger().trace(this, "startActivityForResult fallback path: $requestId")
        try {
            // Registered on each call; androidx throws if registration happens once the activity
            // is STARTED, which lands in the catch below.
            val launcher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                callback(requestId, result.resultCode, result.data)
            }
            launcher.launch(intent)
        } catch (e: Throwable) {
            AppContext.logger().error(this, "startActivityForResult has failed $requestId", e)
            try {
                AppContext.logger().warn(this, "Falling back to startActivity without result")
                // If this succeeds, the callback is never called.
                activity.startActivity(intent)
            } catch (ex: Exception) {
                AppContext.logger().error(this, "startActivity also failed", ex)
                callback(requestId, Activity.RESULT_CANCELED, null)
            }
        }
    }

    fun handleActivityResult(action: String, resultCode: Int, data: Intent?) {
        AppContext.logger().trace(this, "handleActivityResult for action: $action")

        // Callbacks reached here get the action, not a request id, as their first argument.
        pendingCallbacks[action]?.invoke(action, resultCode, data)
        pendingCallbacks.remove(action)
    }
}
