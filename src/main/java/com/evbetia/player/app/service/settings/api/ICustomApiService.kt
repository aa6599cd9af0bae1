/*
 * A start/stop lifecycle plus the value tree of custom API responses.
 */
package com.evbetia.player.app.service.settings.api

import com.evbetia.player.model.script.ValueTree

interface ICustomApiService {
    /** Responses of the custom APIs, by property key (the `@customapi` value tree). */
    fun getValueTree(): ValueTree
    fun start()
    fun stop()
}
