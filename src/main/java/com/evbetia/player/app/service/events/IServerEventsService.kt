/*
 * Subscribes to a server event channel by id, and starts or stops the service.
 */
package com.evbetia.player.app.service.events

interface IServerEventsService {
    fun subscribeEvents(channelId: String)
    fun start()
    fun stop()
}
