/*
 * Connects to Ably realtime with tokens fetched from the player backend, and passes each message
 * on a subscribed topic to its listener as text. The shared tokenRequest carries environment,
 * brand and every subscribed topic, and is sent again each time Ably asks for a token. start
 * builds a fresh AblyRealtime and connects; stop unsubscribes the tracked channels and closes the
 * connection.
 */
package com.evbetia.player.app.service.events

import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.service.events.tokenrequest.Channels
import com.evbetia.player.app.service.events.tokenrequest.TokenRequest
import com.evbetia.player.model.retrofit.Retrofit
import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.realtime.Channel
import io.ably.lib.realtime.ConnectionStateListener
import io.ably.lib.rest.Auth
import io.ably.lib.types.AblyException
import io.ably.lib.types.ClientOptions

class AblyClient(private val appContext: IAppContext) : IAblyClient, ConnectionStateListener {
    companion object {
        private val TAG = AblyClient::class.java.simpleName
        private const val ABLY_TOKEN_URI = "PlayerBackend/ably/request-token"
    }

    private val logger = AppContext.logger()
    private val channels = mutableListOf<Channel>()
    /**
     * Environment and brand are fixed at construction, while channels grows with each subscribe
     * call and nothing here empties it.
     */
    private var tokenRequest = TokenRequest().apply {
        this.envType = appContext.envConf.profileConf.envProfile.profileId
        this.brand = appContext.playerInfo.playerBrand
    }
    /**
     * Built at construction; start replaces it with a new instance, and stop closes whichever
     * instance is current.
     */
    private var ablyRealtime: AblyRealtime = initAblyClient()

    override fun subscribe(topic: String, listener: MessageListener) {
        logger.info(TAG, "subscribing to topic: $topic")

        try {
            // Added before the channel lookup, so the topic stays in the token request even if the
            // lookup or subscribe throws.
            tokenRequest.channels.add(Channels(topic))
            val channel = ablyRealtime.channels.get(topic)
            channel.subscribe {
                // The message data is passed on as its toString text, whatever its type.
                val ablyMessage = com.evbetia.player.app.service.events.models.Message(it.data.toString())
                listener.onMessage(ablyMessage)
            }
            // Tracked only after subscribe succeeds, so stop unsubscribes just these channels.
            channels.add(channel)
        } catch (e: AblyException) {
            logger.error(TAG, "can not subscribe to topic: $topic", e)
        }
    }

    override fun start() {
        ablyRealtime = initAblyClient()
        logger.info(TAG, "start")
        try {
            ablyRealtime.connection.on(this)
            // Set back to true here because stop turns it off.
            ablyRealtime.options.autoConnect = true
            ablyRealtime.connect()
        } catch (e: AblyException) {
            logger.error(TAG, "ablyRealtime connection error", e)
        }
    }

    private fun initAblyClient(): AblyRealtime {
        val clientOptions = ClientOptions().also { options ->
            options.authCallback = Auth.TokenCallback {
                // Throws NullPointerException inside the callback if the server URL resolves to
                // null.
                val ablyTokenUrl = appContext.getServerUrl(ABLY_TOKEN_URI)!!
                val tokenRequestResponse =
                    Retrofit.apiInterface.ablyRequestToken(ablyTokenUrl, tokenRequest).execute()

                val tokenRequestResult = tokenRequestResponse.body()
                val token = tokenRequestResult?.token

                logger.trace(TAG, "AblyRequestToken.Result: ${tokenRequestResult?.success}")

                Auth.TokenRequest().also { ablyToken: Auth.TokenRequest ->
                    ablyToken.keyName = tokenRequestResult?.token?.keyName
                    // A missing body or token gives ttl and timestamp 0 and a null key,
                    // capability, nonce and mac, passed to Ably as they are.
                    ablyToken.ttl = token?.ttl ?: 0
                    ablyToken.timestamp = token?.timestamp ?: 0
                    ablyToken.capability = token?.capability
                    ablyToken.nonce = token?.nonce
                    ablyToken.mac = token?.mac
                }
            }
        }

        return AblyRealtime(clientOptions)
    }

    override fun stop() {
        logger.info(TAG, "stop")
        channels.forEach { it.unsubscribe() }
        channels.clear()
        ablyRealtime.options.autoConnect = false
        ablyRealtime.close()
    }

    override fun onConnectionStateChanged(state: ConnectionStateListener.ConnectionStateChange) {
        logger.info(TAG, "ably client connection state changed. current: ${state.event}")
    }
}
