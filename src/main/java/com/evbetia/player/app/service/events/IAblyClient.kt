/*
 * Pub/sub client contract: subscribe listeners to topics, then start or stop.
 */
package com.evbetia.player.app.service.events

interface IAblyClient {
    fun subscribe(topic: String, listener: MessageListener)
    fun start()
    fun stop()
}
