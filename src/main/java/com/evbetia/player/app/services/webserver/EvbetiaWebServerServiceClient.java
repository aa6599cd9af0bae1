/*
 * Maps the client calls onto EvbetiaWebServerService. Start builds an intent from WebServerParams
 * and enqueues it as work, stop calls the service's static stopWork, and restart runs stop and
 * then start. The overloads that take only a port wrap it in WebServerParams and defer to the
 * params versions.
 */
package com.evbetia.player.app.services.webserver;

import android.content.Context;
import android.content.Intent;

/**
 * Sends the main web server's start requests to EvbetiaWebServerService. The extra keys match the
 * ones read in EvbetiaWebServerService.startWebServer.
 */
public class EvbetiaWebServerServiceClient implements IEvbetiaWebServerServiceClient {

    @Override
    public void startWebServerService(Context context, int port) {
        startWebServerService(context, new WebServerParams(port));
    }

    @Override
    public void startWebServerService(Context context, WebServerParams params) {
        Intent intent = new Intent(context, EvbetiaWebServerService.class);
        intent.putExtra("PORT", params.getPort());
        intent.putExtra("USE_TLS", params.getUseTls());
        // The password extra is left out when it is null, so the service finds no value under that
        // key.
        if (params.getKeystorePassword() != null) {
            intent.putExtra("TLS_KEYSTORE_PASSWORD", params.getKeystorePassword());
        }
        EvbetiaWebServerService.enqueueWork(context, intent);
    }

    @Override
    public void stopWebServerService(Context context) {
        // The context is not used here.
        EvbetiaWebServerService.stopWork();
    }

    @Override
    public void restartWebServer(Context context, int port) {
        restartWebServer(context, new WebServerParams(port));
    }

    @Override
    public void restartWebServer(Context context, WebServerParams params) {
        stopWebServerService(context);
        startWebServerService(context, params);
    }
}
