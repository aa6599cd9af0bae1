package com.evbetia.player.app.onboarding

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.evbetia.player.util.ActivityInvoker
import java.lang.ref.WeakReference

/**
 * Holds the launchers of the current onboarding activity. Launchers for the settings screens that
 * the permission flows open are registered in [initialize], before the activity starts, as
 * the Activity Result API requires. As the application-wide [ActivityInvoker] it forwards to the
 * invoker of the current activity.
 */
object ActivityInvokerHolder : ActivityInvoker {
    private val preregisteredActions = listOf(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Settings.ACTION_ACCESSIBILITY_SETTINGS,
        Settings.ACTION_SETTINGS
    )

    private var activityRef: WeakReference<ComponentActivity>? = null
    private var launchers: Map<String, ActivityResultLauncher<Intent>> = emptyMap()
    private var invoker: ModernActivityInvoker? = null

    /** The onboarding activity on screen, while it lives. */
    val activity: ComponentActivity? get() = activityRef?.get()

    fun initialize(activity: ComponentActivity) {
        val registered = mutableMapOf<String, ActivityResultLauncher<Intent>>()
        preregisteredActions.forEach { action ->
            registered[action] = activity.registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result ->
                invoker?.handleActivityResult(action, result.resultCode, result.data)
            }
        }
        launchers = registered
        activityRef = WeakReference(activity)
        invoker = ModernActivityInvoker(activity, registered)
        // A destroyed activity is let go, so that no launcher of it is used afterwards.
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY && activityRef?.get() === activity) {
                activityRef = null
                launchers = emptyMap()
                invoker = null
            }
        })
    }

    /** Launches [intent] with the launcher preregistered for [action]; false when there is none. */
    fun launchIntent(action: String, intent: Intent): Boolean {
        val launcher = launchers[action] ?: return false
        if (activityRef?.get() == null) return false
        launcher.launch(intent)
        return true
    }

    override fun startActivityForResult(intent: Intent, requestId: String, callback: (String, Int, Intent?) -> Unit) {
        val current = invoker
        if (current == null || activityRef?.get() == null) {
            callback(requestId, Activity.RESULT_CANCELED, null)
            return
        }
        current.startActivityForResult(intent, requestId, callback)
    }
}
