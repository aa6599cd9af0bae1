/*
 * Wraps the auto-start check and request in an injectable singleton and publishes each request's
 * outcome as a nullable StateFlow: null means no result yet, true means newly granted, and false
 * means anything else. When any dependency is missing, the handler is null, the check reports
 * false and a request publishes true without asking. A request records the permission state first,
 * then asks a handler bound to an activity. Its callback then compares the new state with the
 * recorded one.
 */
package com.evbetia.player.util.permissions

import android.app.Activity
import android.content.Context
import android.util.Log
import com.evbetia.player.app.conf.IAndroidAppContext
import com.evbetia.player.util.ActivityInvoker
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
open class AutoStartPermissionManager @Inject constructor(
    private val context: Context?,
    private val appContext: IAndroidAppContext?,
    private val activityInvoker: ActivityInvoker?
) {
    /**
     * Only this class writes the mutable flow; observers get the read-only view below.
     */
    private val _permissionResult = MutableStateFlow<Boolean?>(null)
    open val permissionResult: StateFlow<Boolean?> = _permissionResult.asStateFlow()

    /**
     * Built on first use and cached even when null, so dependencies missing at that time keep it
     * null for the manager's lifetime.
     */
    private val autoStartHandler by lazy {
        if (context != null && appContext != null && activityInvoker != null) {
            AutoStartPermissionHandler(
                context = context,
                appContext = appContext,
                activityInvoker = activityInvoker
            )
        } else {
            null
        }
    }

    open fun hasAutoStartPermission(): Boolean {
        return autoStartHandler?.canAutoStart() ?: false
    }

    open fun requestSystemAutoStartPermission() {
        if (autoStartHandler == null) {
            _permissionResult.value = true
            return
        }

        val initialState = hasAutoStartPermission()

        // Reports true only for a change from denied to granted. False then true gives true. True
        // before gives false even though the permission is held. False then false gives false.
        val permissionCallback = {
            val finalState = hasAutoStartPermission()
            val permissionGranted = finalState && !initialState

            _permissionResult.value = permissionGranted
        }

        requestPermissionInternal(permissionCallback)
    }

    // Requests the permission through a handler bound to an activity; the request method is invoked via reflection
    private fun requestPermissionInternal(callback: () -> Unit) {
        try {
            // Try to get an activity from context or activity invoker
            val activity = when {
                // An Activity context is preferred; otherwise the activity held by the invoker's
                // callback router is used.
                context is Activity -> context
                activityInvoker is ActivityInvoker.ActivityCallbackRouter -> activityInvoker.activity
                else -> null
            }

            // If we have a direct activity, use that
            if (activity != null) {
                val companionInstance = AutoStartPermissionHandler.Companion

                // Create a new handler with the activity context
                val handlerWithActivity = AutoStartPermissionHandler(activity, appContext!!, activityInvoker!!)

                // Selects the overload with a single Function0 parameter, which is how the
                // callback-style request's lambda parameter appears on the JVM.
                val method = AutoStartPermissionHandler::class.java.getMethod(
                    "requestAutoStartPermission",
                    Function0::class.java
                )

                // The wrapper returns null to satisfy the handler's Void? callback type. The
                // manager's callback therefore runs whenever the handler finishes, which may be
                // after the delayed re-check.
                method.invoke(handlerWithActivity, object : Function0<Any?> {
                    override fun invoke(): Any? {
                        callback()
                        return null
                    }
                })
            } else {
                // If we don't have a direct activity, log an error
                Log.e("AutoStartPermissionMan", "Cannot request permission: No activity context available")
                // Without an activity no request is made, so false is published right away.
                _permissionResult.value = false
            }
        } catch (e: Exception) {
            // Reflection failures, failures from the non-null assertions on appContext and
            // activityInvoker, and exceptions wrapped by invoke all end in a false result.
            Log.e("AutoStartPermissionMan", "Error requesting permission", e)
            _permissionResult.value = false
        }
    }

    /**
     * StateFlow drops a value equal to its current one. Resetting to null lets a repeated outcome,
     * such as false after false, reach collectors again.
     */
    open fun resetPermissionResult() {
        _permissionResult.value = null
    }
}
