/*
 * Opens an OkHttp WebSocket to a STOMP server, subscribes to a per-device destination and
 * publishes pairing updates and errors through a StateFlow. connectWebSocket stores the device id
 * and starts the socket. The listener sends CONNECT on open and sends SUBSCRIBE once the CONNECTED
 * reply arrives. MESSAGE bodies are parsed with Gson on externalScope, while ERROR frames, parse
 * failures and transport failures become ERROR-status values. deviceId, webSocket and isConnected
 * are shared between the caller's thread and OkHttp's callback threads, and disconnect uses
 * isConnected to decide whether a STOMP DISCONNECT frame is worth sending.
 */
package com.evbetia.player.app.onboarding.repo

import android.net.TrafficStats
import android.util.Log

import com.google.common.annotations.VisibleForTesting
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException
import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.app.onboarding.data.AdditionalProperties
import com.evbetia.player.app.onboarding.data.PairingStatus
import com.evbetia.player.app.onboarding.data.StatusType
import com.evbetia.player.app.onboarding.repo.api.OnboardingWebSocketApi
import com.evbetia.player.app.onboarding.repo.response.PairingStatusResponse
import com.evbetia.player.app.onboarding.repo.response.toPairingStatus

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicBoolean

import javax.inject.Inject
import javax.net.ssl.SSLException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Onboarding WebSocket client that handles STOMP-formatted messages.
 */
open class OnboardingWebSocketClient @Inject constructor(
    private val okHttpClient: OkHttpClient,
    private val gson: Gson,
    @VisibleForTesting val externalScope: CoroutineScope
) : OnboardingWebSocketApi {

    /**
     * Assigned before the socket is opened so the listener can read it when CONNECTED arrives and
     * when stamping error statuses. While it is null no SUBSCRIBE is sent and error statuses carry
     * an empty device id.
     */
    private var deviceId: String? = null
    /**
     * disconnect sets this to null, so a later disconnect skips the send and close and only resets
     * the flag.
     */
    private var webSocket: WebSocket? = null

    /**
     * Backs pairingStatus. It starts at null until the first update or error. As a StateFlow it
     * keeps only the latest value, so a slow collector sees only the most recent status.
     */
    @VisibleForTesting
    val _pairingStatus = MutableStateFlow<PairingStatus?>(null)
    open val pairingStatus: StateFlow<PairingStatus?> = _pairingStatus.asStateFlow()

    /**
     * Turns true only on the STOMP CONNECTED reply, not when the socket opens. Failure, close and
     * disconnect set it back to false.
     */
    private var isConnected = AtomicBoolean(false)

    override fun connectWebSocket(deviceId: String) {
        Log.d("OnboardingWebSocket", "Connecting WebSocket")
        // Tags sockets created on the calling thread for TrafficStats accounting; the tag stays on
        // that thread after this call.
        TrafficStats.setThreadStatsTag(0xF00D)
        this.deviceId = deviceId

        // A null configured URL makes the !! throw before any socket exists, and OkHttp's url()
        // rejects strings it cannot parse as an HTTP or WebSocket URL.
        val baseWSUrl = AndroidAppContext.getInstance().onboardingWebSocketServerUrl
        val request = Request.Builder()
            .url(baseWSUrl!!)
            .build()

        // Returns at once; the handshake continues asynchronously and the listener callbacks run
        // on OkHttp threads.
        webSocket = okHttpClient.newWebSocket(request, createWebSocketListener())
    }

    private fun createWebSocketListener() = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Log.d("OnboardingWebSocket", "WebSocket opened")
            // In STOMP, CONNECT must be the first frame on the open transport, and the server
            // answers with CONNECTED or ERROR.
            val connectFrame = buildStompConnectFrame()
            webSocket.send(connectFrame)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            Log.d("OnboardingWebSocket", "Message Text: $text")

            // Frames are sorted only by their leading command. Any other frame, such as a RECEIPT
            // or a bare heart-beat newline, is logged and ignored.
            when {
                text.startsWith("CONNECTED") -> {
                    Log.d("OnboardingWebSocket", "Connected to STOMP server")
                    isConnected.set(true)
                    // SUBSCRIBE is sent only after CONNECTED so the handshake order holds.
                    deviceId?.let { id ->
                        val subscribeFrame = buildStompSubscribeFrame(id)
                        webSocket.send(subscribeFrame)
                    }
                }

                text.startsWith("MESSAGE") -> {
                    // Extract the JSON payload from the STOMP 'MESSAGE' frame
                    val payload = extractStompMessagePayload(text)
                    // A frame with no blank line between headers and body produces no emission.
                    if (payload != null) {
                        Log.d("OnboardingWebSocket", "Received payload: $payload")

                        // Launch a coroutine to emit the result
                        externalScope.launch {
                            try {
                                val response =
                                    gson.fromJson(payload, PairingStatusResponse::class.java)
                                // Gson returns null for an empty body, so the !! throws and the
                                // catch reports MESSAGE_PARSE_ERROR.
                                _pairingStatus.emit(response!!.toPairingStatus())
                            } catch (e: Exception) {
                                // JsonSyntaxException extends JsonParseException, so it has to be
                                // tested first or syntax errors would be labelled
                                // JSON_PARSE_ERROR.
                                val errorCode = when (e) {
                                    is JsonSyntaxException -> "JSON_SYNTAX_ERROR"
                                    is JsonParseException -> "JSON_PARSE_ERROR"
                                    is IllegalStateException -> "JSON_STATE_ERROR"
                                    else -> "MESSAGE_PARSE_ERROR"
                                }
                                Log.e(
                                    "OnboardingWebSocket",
                                    "Message parsing error - Code: $errorCode, Message: ${e.message}"
                                )
                                _pairingStatus.emit(
                                    PairingStatus(
                                        deviceId = deviceId ?: "",
                                        status = StatusType.ERROR.toString(),
                                        additionalProperties = AdditionalProperties(
                                            errorCode = errorCode,
                                            errorMessage = "Message parsing error: ${e.message}"
                                        )
                                    )
                                )
                            }
                        }
                    }
                }

                // Server-side errors are reported to collectors as ERROR statuses, in the same
                // shape as local failures.
                text.startsWith("ERROR") -> {
                    // Handle STOMP error messages from the server
                    val stompError = extractStompError(text)
                    Log.e(
                        "OnboardingWebSocket",
                        "STOMP error - Code: ${stompError.errorCode}, Message: ${stompError.errorMessage}"
                    )

                    // Launch a coroutine to emit the error result
                    externalScope.launch {
                        _pairingStatus.emit(
                            PairingStatus(
                                deviceId = deviceId ?: "",
                                status = StatusType.ERROR.toString(),
                                additionalProperties = AdditionalProperties(
                                    errorMessage = stompError.errorMessage,
                                    errorCode = stompError.errorCode
                                )
                            )
                        )
                    }
                }
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // An HTTP response code from a failed upgrade takes precedence. For example, a 401
            // yields "401", while a ConnectException with no response yields CONNECTION_FAILED.
            val errorCode = response?.code?.toString() ?: when (t) {
                is ConnectException -> "CONNECTION_FAILED"
                is SocketTimeoutException -> "TIMEOUT"
                is UnknownHostException -> "HOST_NOT_FOUND"
                is SSLException -> "SSL_ERROR"
                else -> "WEBSOCKET_ERROR"
            }

            Log.e(
                "OnboardingWebSocket",
                "WebSocket failure - Code: $errorCode, Message: ${t.message}"
            )
            isConnected.set(false)

            // Launch a coroutine to emit the failure result
            externalScope.launch {
                _pairingStatus.emit(
                    PairingStatus(
                        deviceId = deviceId ?: "",
                        status = StatusType.ERROR.toString(),
                        additionalProperties = AdditionalProperties(
                            errorCode = errorCode,
                            errorMessage = "WebSocket connection failed: ${t.message}"
                        )
                    )
                )
            }
        }

        // No status is emitted here, so collectors keep whatever value came last.
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Log.d("OnboardingWebSocket", "WebSocket closed: $reason")
            isConnected.set(false)
        }
    }

    /**
     * A frame is the command line, then header lines, a blank line, an optional body and a NUL
     * terminator.
     */
    private fun buildStompConnectFrame(): String {
        // The client offers to send no heart-beats and asks to receive one every
        // 10000 ms.
        return "CONNECT\n" +
                "accept-version:1.1,1.0\n" +
                "heart-beat:0,10000\n" +
                "\n" +  // Required empty line before body
                "\u0000"       // NULL octet to terminate the frame
    }

    /**
     * The subscription id is fixed at sub-0 because each connection subscribes only once.
     */
    private fun buildStompSubscribeFrame(deviceId: String): String {
        return "SUBSCRIBE\n" +
                "id:sub-0\n" +
                "destination:/device/$deviceId\n" +
                "\n" +  // Required empty line before body
                "\u0000"       // NULL octet to terminate the frame
    }

    private fun extractStompMessagePayload(stompFrame: String): String? {
        // Find the index where headers end and body begins
        val bodyIndex = stompFrame.indexOf("\n\n")
        if (bodyIndex != -1) {
            val body = stompFrame.substring(bodyIndex + 2)
            Log.d("OnboardingWebSocket", "body: $body")
            return body.removeSuffix("\u0000").trim()
        }
        return null
    }

    private fun extractStompErrorMessage(stompFrame: String): String {
        // STOMP ERROR frames typically look like this:
        // ERROR
        // message: Error message here
        // content-length: xx
        //
        // Error details...
        // ^@

        // Try to extract the message from the headers
        val messageRegex = "message:(.+?)(\n|$)".toRegex()
        val matchResult = messageRegex.find(stompFrame)

        Log.d("OnboardingWebSocket", "matchResult: $matchResult")

        // If there's a message header, use that
        if (matchResult != null) {
            return matchResult.groupValues[1]
        }

        // If we couldn't extract a meaningful message
        return "Unknown error"
    }

    /**
     * Extract error information from a STOMP ERROR frame.
     * Returns a StompError object containing both message and error code if available.
     */
    private fun extractStompError(stompFrame: String): StompError {
        // Extract error-code from headers if present
        val errorCodeRegex = "error-code:(.+?)(\n|$)".toRegex()
        val errorCodeMatch = errorCodeRegex.find(stompFrame)
        // This is null when the header is absent, and callers pass that null straight into
        // AdditionalProperties.
        val errorCode = errorCodeMatch?.groupValues?.get(1)?.trim()

        // Extract error message from headers or body
        val messageRegex = "message:(.+?)(\n|$)".toRegex()
        val messageMatch = messageRegex.find(stompFrame)

        // A missing header and a header with a blank value both end up empty, which sends the
        // search on to the body.
        var errorMessage = messageMatch?.groupValues?.get(1)?.trim() ?: ""

        // If no message in headers, try to extract from body
        if (errorMessage.isEmpty()) {
            val bodyIndex = stompFrame.indexOf("\n\n")
            if (bodyIndex != -1) {
                val body = stompFrame.substring(bodyIndex + 2).removeSuffix("\u0000").trim()
                errorMessage = body
            }
        }

        // Provide default message if none found
        if (errorMessage.isEmpty()) {
            errorMessage = "Unknown error"
        }

        Log.d(
            "OnboardingWebSocket",
            "Extracted error - Code: $errorCode, Message: $errorMessage"
        )

        return StompError(errorCode = errorCode, errorMessage = errorMessage)
    }

    // Data class to hold STOMP error information
    data class StompError(
        val errorCode: String?,
        val errorMessage: String
    )

    /**
     * DISCONNECT is sent only after the CONNECTED handshake. The socket is then closed with code
     * 1000 whether or not a frame was sent, and the reference is dropped.
     */
    override fun disconnect() {
        Log.d("OnboardingWebSocket", "Disconnecting WebSocket")
        if (isConnected.get()) {
            val disconnectFrame = "DISCONNECT\n" +
                    "\n" +  // Required empty line before body
                    "\u0000"       // NULL octet to terminate the frame
            webSocket?.send(disconnectFrame)
        }
        webSocket?.close(1000, "Normal closure")
        webSocket = null
        isConnected.set(false)
    }

    /**
     * This reports the STOMP session state, not the raw socket state, so it is false between the
     * socket opening and the CONNECTED reply.
     */
    override fun isConnected(): Boolean {
        Log.d("OnboardingWebSocket", "isConnected: ${isConnected.get()}")
        return isConnected.get()
    }
}
