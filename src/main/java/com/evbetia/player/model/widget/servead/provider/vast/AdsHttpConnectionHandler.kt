/*
 * Sets an "hs-auth" header of the form "apiKey <key>" on each connection whenever the provider's
 * configParams map contains an apiKey entry, whatever the vendor is.
 */
package com.evbetia.player.model.widget.servead.provider.vast

import com.evbetia.player.model.update.IHttpConnHandler
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData

import java.net.HttpURLConnection

class AdsHttpConnectionHandler(private val providerData: ServeAdProviderData) : IHttpConnHandler {

    private val HS_AUTH_HEADER_NAME = "hs-auth"
    private val API_KEY = "apiKey"

    override fun initConnection(connection: HttpURLConnection) {
        val apiKey = providerData.configParams?.get(API_KEY)
        if (apiKey != null) {
            // The map key also serves as the prefix, so the key "abc" produces the header value
            // "apiKey abc".
            connection.setRequestProperty(HS_AUTH_HEADER_NAME, "$API_KEY $apiKey")
        }
    }

    override fun onResponse(connection: HttpURLConnection): Boolean = false
}
