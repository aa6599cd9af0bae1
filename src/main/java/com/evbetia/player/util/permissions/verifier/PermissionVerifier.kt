/*
 * Pairs a feature caption with a getter for the feature's setting and a permission check. verify
 * reports the caption only when the setting is on and the permission is missing, and then also
 * calls the optional UI switch with false. withUiSwitch returns a copy that carries a switch.
 */
package com.evbetia.player.util.permissions.verifier

import android.content.Context

import com.evbetia.player.app.conf.IAppContext

class PermissionVerifier(
    val featureCaption: String,
    val getValue: (IAppContext) -> Boolean?,
    val hasPermission: (Context) -> Boolean,
    /** operational UI switch to turn OFF in case a permission is not granted */
    val uiSwitch: ((Boolean) -> Unit)? = null,
) {
    fun verify(context: Context, appContext: IAppContext): String? {
        // A null setting counts as off, so it never fails.
        val value = getValue(appContext) ?: false
        // Since value is true here, this holds exactly when hasPermission returns false.
        if (value && hasPermission(context) != value) {
            // turn off feature
            uiSwitch?.invoke(false)
            return featureCaption
        }
        return null
    }

    /**
     * Adapts any Checkable by passing its setChecked as the switch callback.
     */
    fun withUiSwitch(switch: Checkable) = withUiSwitch(switch::setChecked)
    fun withUiSwitch(uiSwitch: (Boolean) -> Unit): PermissionVerifier {
        return PermissionVerifier(
            featureCaption,
            getValue,
            hasPermission,
            uiSwitch,
        )
    }

    interface Checkable {
        fun setChecked(isChecked: Boolean)
    }

}
