/*
 * The kinds of analytics events the app records.
 */
package com.evbetia.player.app.analytics

enum class EventType {
    NS_SCREEN_VIEW,
    NS_BUTTON_CLICK,
    NS_APP_LAUNCH,
    NS_CONTENT_SELECTED,
    NS_ERROR,
    NS_ACCOUNT_SELECTED,
    NS_CUSTOM_EVENT
}
