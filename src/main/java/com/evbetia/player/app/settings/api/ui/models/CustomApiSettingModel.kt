/*
 * Describes one custom API request; mutable fields with defaults let Gson fill it and callers edit
 * it.
 */
package com.evbetia.player.app.settings.api.ui.models

data class CustomApiSettingModel(
    var name: String? = null,
    var url: String? = null,
    var body: String? = null,
    var headers: MutableList<Pair<String, String>> = mutableListOf(),
    var requestType: String? = null,
    var propertyKey: String? = null,
    var refreshInterval: Int = 0,
    var sendEventOnResponse: Boolean = false,
    var eventName: String? = null
)
