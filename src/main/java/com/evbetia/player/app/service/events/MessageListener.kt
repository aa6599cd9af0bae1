/*
 * Receives each message delivered on a subscribed topic.
 */
package com.evbetia.player.app.service.events

import com.evbetia.player.app.service.events.models.Message

interface MessageListener {
    fun onMessage(message: Message)
}
