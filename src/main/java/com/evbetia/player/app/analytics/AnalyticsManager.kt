/*
 * Attaches common metadata to every event before passing it to the injected provider: player
 * version, UTC timestamp, player id, OS family and environment profile id. The public send methods
 * differ only in the event type and the extra parameters they add. Player info and environment
 * config are read from the AppContext singleton on each send, so they must be set up before the
 * first event.
 */
package com.evbetia.player.app.analytics

import com.evbetia.player.app.conf.AppContext
import com.evbetia.util.OsUtil

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class AnalyticsManager(analyticsProvider: AnalyticsProvider) {

    private var provider: AnalyticsProvider? = analyticsProvider

    private fun sendEvent(eventType: EventType, screenName: String, extraParams: Map<String, String> = mapOf()) {
        val params = mutableMapOf(
            "NS_META_PLAYER_VERSION" to getPlayerVersion(),
            "NS_META_EVENT_TIMESTAMP" to getCurrentUtcTimestamp(),
            "NS_META_PLAYER_ID" to getPlayerId(),
            "NS_META_OS_FAMILY" to OsUtil.getOsFamily().name,
            "NS_META_ENVIRONMENT" to getEnv()
        )
        // Extras go in after the defaults, so an extra key such as NS_META_ENVIRONMENT replaces
        // the default value.
        params.putAll(extraParams)
        // The safe call skips logging while the provider is null, and the built metadata is
        // dropped.
        provider?.logEvent(eventType, screenName, params)
    }

    fun sendScreenView(screenName: String){
        sendEvent(EventType.NS_SCREEN_VIEW, screenName)
    }

    fun sendButtonClick(screenName: String, buttonName: String) {
        sendEvent(EventType.NS_BUTTON_CLICK, screenName, mapOf("NS_BUTTON_NAME" to buttonName))
    }

    fun sendCustomEvent(eventType: EventType, screenName: String, customParams: Map<String, String>) {
        sendEvent(eventType, screenName, customParams)
    }

    private fun getCurrentUtcTimestamp(): String {
        // A new formatter is built per call, so no SimpleDateFormat instance is shared. The format
        // has second precision with a literal Z, and the US locale keeps digits ASCII.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    private fun getPlayerId(): String {
        return AppContext.getInstance().playerInfo.playerId
    }

    private fun getPlayerVersion(): String {
        return AppContext.getInstance().playerInfo.playerVersion
    }

    private fun getEnv(): String {
        return AppContext.getInstance().envConf.profileConf.envProfile.profileId
    }
}
