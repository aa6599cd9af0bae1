/*
 * Relays an empty-screen event by calling the callback's onEmptyScreenReceived once.
 */
package com.evbetia.player.app.service.device

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.notifyEmptyScreen(
    screenChangeCallback: IScreenChangeCallback
) {
    screenChangeCallback.onEmptyScreenReceived()
}
