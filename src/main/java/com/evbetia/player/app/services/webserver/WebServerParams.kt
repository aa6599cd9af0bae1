/*
 * Holds the web server port; TLS is off and there is no keystore password by default.
 */
package com.evbetia.player.app.services.webserver

class WebServerParams(var port: Int) {
    var useTls: Boolean = false;
    var keystorePassword: String? = null;
}
