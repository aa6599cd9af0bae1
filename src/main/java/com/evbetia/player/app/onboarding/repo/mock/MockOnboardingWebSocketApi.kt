/*
 * Stands in for the onboarding WebSocket API and records which calls were made so tests can check
 * them. connectWebSocket and disconnect set the flag that isConnected reports, and setIsConnected
 * changes it directly.
 */
package com.evbetia.player.app.onboarding.repo.mock

import com.evbetia.player.app.onboarding.repo.api.OnboardingWebSocketApi

class MockOnboardingWebSocketApi : OnboardingWebSocketApi {
    private var connected: Boolean = false
    /**
     * These flags stay true once set, since nothing here resets them.
     */
    var isConnectWebSocketCalled: Boolean = false
        private set
    var lastDeviceId: String? = null
        private set
    var isDisconnectCalled: Boolean = false
        private set

    fun setIsConnected(connected: Boolean) {
        this.connected = connected
    }

    override fun connectWebSocket(deviceId: String) {
        isConnectWebSocketCalled = true
        lastDeviceId = deviceId
        connected = true
    }

    override fun disconnect() {
        isDisconnectCalled = true
        connected = false
    }

    override fun isConnected(): Boolean {
        return connected
    }
}
