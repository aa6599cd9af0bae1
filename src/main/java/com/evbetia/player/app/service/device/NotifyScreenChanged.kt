/*
 * Relays a screen-change event by calling the callback's onScreenChanged once.
 */
package com.evbetia.player.app.service.device

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.notifyScreenChanged(
    screenChangeCallback: IScreenChangeCallback
) {
    screenChangeCallback.onScreenChanged()
}
