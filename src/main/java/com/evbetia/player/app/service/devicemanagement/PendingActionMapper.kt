/*
 * Normalizes the action text and looks it up among the DeviceAction constant names.
 */
package com.evbetia.player.app.service.devicemanagement

import com.evbetia.player.model.device.MDMAction
import java.util.Locale

/** Maps a pending action of the device backend to a [DeviceAction] by its name. */
object PendingActionMapper {
    fun mapAction(action: MDMAction): DeviceAction? {
        // For example, " get-volume level " becomes GET_VOLUME_LEVEL; a null action returns null,
        // and so does an unknown name.
        val name = action.action?.trim()?.uppercase(Locale.US)?.replace('-', '_')?.replace(' ', '_')
            ?: return null
        return DeviceAction.values().firstOrNull { it.name == name }
    }
}
