/*
 * Adds an "hs-auth" request header of the form "apikey <key>" to outgoing connections, but only
 * when the provider's vendor id equals "hivestack" and a Hivestack API key is configured.
 * initConnection is the only hook that changes the connection, and onResponse always returns
 * false.
 */
package com.evbetia.player.model.widget.servead.provider.hivestack

import com.evbetia.player.model.update.IHttpConnHandler
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData

import java.net.HttpURLConnection

class HttpAuthConnectionHandler(private val providerData: ServeAdProviderData) : IHttpConnHandler {

    private val HS_AUTH_HEADER_NAME = "hs-auth"
    private val HIVESTACK = "hivestack"
    private val API_KEY_HEADER_NAME = "apikey"

    override fun initConnection(connection: HttpURLConnection) {
        addHsAuthHeaderIfHivestack(connection)
    }

    private fun addHsAuthHeaderIfHivestack(connection: HttpURLConnection) {
        if (providerData.vendor?.id == HIVESTACK) {
            val apiKey = providerData.configParamsHivestackApiKey
            // A missing key and the literal text "null" are treated alike, so neither sends a
            // header.
            if (apiKey != null && apiKey != "null") {
                val headerValue = "$API_KEY_HEADER_NAME $apiKey"
                connection.setRequestProperty(HS_AUTH_HEADER_NAME, headerValue)
            }
        }
    }

    override fun onResponse(connection: HttpURLConnection): Boolean = false
}
