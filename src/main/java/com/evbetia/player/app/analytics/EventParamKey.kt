/*
 * The parameter keys that analytics events may carry.
 */
package com.evbetia.player.app.analytics

enum class EventParamKey {
    NS_CUSTOM_EVENT_NAME
}
