/*
 * Mutable holder for one custom API call setting: name, URL, body, header string pairs, request
 * type, property key, refresh interval, and whether to send a named event on response.
 */
package com.evbetia.player.app.service.settings.api.models

import kotlin.Pair

data class CustomApiSettingModel(
        var name: String? = null,
        var url: String? = null,
        var body: String? = null,
        var headers: MutableList<Pair<String, String>> = ArrayList(),
        var requestType: String? = null,
        var propertyKey: String? = null,
        var refreshInterval: Int = 0,
        var sendEventOnResponse: Boolean = false,
        var eventName: String? = null)
