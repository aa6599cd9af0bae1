/*
 * Routes an action for a model, together with the pending action's id and raw text.
 */
package com.evbetia.player.app.service.devicemanagement

interface DeviceCommandDispatcher {
    fun dispatch(model: DeviceModel, action: DeviceAction, pendingActionId: String?, rawAction: String?)
}
