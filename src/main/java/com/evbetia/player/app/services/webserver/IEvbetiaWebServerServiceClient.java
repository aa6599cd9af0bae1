/*
 * Each operation has a port-only form and a WebServerParams form that carries the port, the TLS
 * flag and the keystore password.
 */
package com.evbetia.player.app.services.webserver;

import android.content.Context;

/** Starts, stops and restarts the local web server run by EvbetiaWebServerService. */
public interface IEvbetiaWebServerServiceClient {
    void startWebServerService(Context context, int port);

    void startWebServerService(Context context, WebServerParams params);

    void stopWebServerService(Context context);

    void restartWebServer(Context context, int port);

    void restartWebServer(Context context, WebServerParams params);
}
