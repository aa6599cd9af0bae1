package com.evbetia.player.app.analytics

/**
 * A destination that records an analytics event with its type, screen name and string metadata.
 */
interface AnalyticsProvider {
    fun logEvent(eventType: EventType, screenName: String, metadata: Map<String, String>)
}
