/*
 * Replaces the network WebSocket client with an in-memory one. Connecting marks the client
 * connected and emits one "waiting" PairingStatus for the given device without opening a socket,
 * while disconnect only clears the flag.
 */
package com.evbetia.player.app.onboarding.repo.mock

import com.google.gson.Gson
import com.evbetia.player.app.onboarding.data.AdditionalProperties
import com.evbetia.player.app.onboarding.data.PairingStatus
import com.evbetia.player.app.onboarding.repo.OnboardingWebSocketClient
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * The superclass gets a new OkHttpClient, a Gson and a scope on Dispatchers.Main.immediate, so
 * emissions run on the main thread.
 */
class MockOnboardingWebSocketClient : OnboardingWebSocketClient(
    OkHttpClient(),
    Gson(),
    CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
) {
    /**
     * An AtomicBoolean keeps the flag consistent across threads that connect, disconnect or query.
     */
    private val isConnectedState = AtomicBoolean(false)

    override fun connectWebSocket(deviceId: String) {
        isConnectedState.set(true)
        // emit suspends, so it is launched in externalScope, and connectWebSocket itself does not
        // suspend.
        externalScope.launch {
            _pairingStatus.emit(
                PairingStatus(
                    deviceId = deviceId,
                    status = "waiting",
                    additionalProperties = AdditionalProperties()
                )
            )
        }
    }

    override fun disconnect() {
        isConnectedState.set(false)
    }

    override fun isConnected(): Boolean {
        return isConnectedState.get()
    }
}
