/*
 * A dispatcher that also exposes a flow of action results.
 */
package com.evbetia.player.app.service.devicemanagement

import kotlinx.coroutines.flow.Flow

interface DeviceCommandDispatcherWithResults : DeviceCommandDispatcher {
    val results: Flow<DispatchedActionResult>
}
