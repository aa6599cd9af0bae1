/*
 * Chains an authorization header into a download handler's connection setup.
 */
package com.evbetia.player.model.update

import com.evbetia.player.model.widget.rss.TokenData
import java.net.HttpURLConnection

/**
 * Makes the handler's requests carry "Authorization: <type> <token>". Without a token nothing
 * changes; a connection handler set before keeps running first.
 */
fun addAuthorizationToken(handler: HttpBinaryUpdateHandler<*>, tokenData: TokenData?) {
    val header = tokenData?.authorizationHeader ?: return
    val previous = handler.connInitializer
    handler.connInitializer = object : IHttpConnHandler {
        override fun initConnection(connection: HttpURLConnection) {
            // The earlier handler runs first, so if it also sets Authorization, this token
            // overwrites that value.
            previous?.initConnection(connection)
            connection.setRequestProperty("Authorization", header)
        }

        // Without an earlier handler, the response counts as unused (false).
        override fun onResponse(connection: HttpURLConnection): Boolean =
            previous?.onResponse(connection) ?: false
    }
}
