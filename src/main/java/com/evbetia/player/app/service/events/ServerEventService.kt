/*
 * Routes server-pushed player events: it subscribes through the Ably client to the topic
 * playerEvents/<channelId>, parses each payload as JSON into a RemoteEvent with Gson, and hands it
 * to the Koin-injected EventsHandler. start and stop only delegate to the client.
 */
package com.evbetia.player.app.service.events

import com.google.gson.Gson
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.event.EventsHandler
import com.evbetia.player.app.service.events.models.Message
import com.evbetia.player.app.service.events.models.RemoteEvent
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ServerEventService(private val ablyClient: IAblyClient) : IServerEventsService, KoinComponent {
    companion object {
        private const val CHANNEL_PLAYER_EVENT = "playerEvents"
        private val logger = AppContext.logger()
        private val TAG = ServerEventService::class.java.simpleName
    }

    private val gson = Gson()
    /**
     * Resolved lazily from Koin on first use, so the handler only has to be registered by the time
     * the first message arrives.
     */
    private val eventsHandler: EventsHandler by inject()

    private val eventsListener = object : MessageListener {
        override fun onMessage(message: Message) {
            logger.info(TAG, "Received event message. Payload: ${message.payload}")
            // Malformed JSON makes Gson throw here, and this listener does not catch it.
            val event = gson.fromJson(message.payload, RemoteEvent::class.java)
            eventsHandler.onRemoteEvent(event)
        }
    }

    override fun subscribeEvents(channelId: String) {
        // For example, channelId "abc" subscribes to topic playerEvents/abc.
        ablyClient.subscribe("$CHANNEL_PLAYER_EVENT/$channelId", eventsListener)
    }

    override fun start() {
        ablyClient.start()
    }

    override fun stop() {
        ablyClient.stop()
    }
}
