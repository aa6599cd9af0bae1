/*
 * Placeholder values for analytics event parameters.
 */
package com.evbetia.player.app.analytics

enum class EventParamValue {
    NS_NONE
}
