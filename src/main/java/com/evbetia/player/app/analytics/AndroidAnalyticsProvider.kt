/*
 * Sends an analytics event to Firebase Analytics, using the enum constant's name as the event
 * name. Screen name, OS name, OS version and device model are added first, followed by the
 * caller's string metadata.
 */
package com.evbetia.player.app.analytics

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ParametersBuilder

class AndroidAnalyticsProvider(
    private val firebaseAnalytics: FirebaseAnalytics,
    private val deviceInfoProvider: DeviceInfoProvider
) : AnalyticsProvider {

    override fun logEvent(eventType: EventType, screenName: String, metadata: Map<String, String>) {
        val eventName = eventType.name
        val bundle = ParametersBuilder().apply {
            param("NS_SCREEN_NAME", screenName)
            param("NS_META_OS_NAME", deviceInfoProvider.getOsName())
            param("NS_META_OS_VERSION", deviceInfoProvider.getOsVersion())
            param("NS_META_DEVICE_MODEL", deviceInfoProvider.getDeviceModel())

            // Metadata is added after the fixed fields, so a metadata key named like
            // NS_SCREEN_NAME overwrites that value in the bundle.
            metadata.forEach { (key, value) ->
                param(key, value)
            }
        }.bundle

        firebaseAnalytics.logEvent(eventName, bundle)
    }
}
