package com.evbetia.player.app.services.webserver;

import android.content.Context;
import android.content.Intent;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.event.camera.sony.ICameraServerController;

/**
 * Thin front for the camera web server. The server itself is started asynchronously by
 * EvbetiaWebServerService and tracked in that class's static fields.
 */
public class CameraServerController implements ICameraServerController {

    /**
     * Volatile because getPort is read without the lock. 8080 matches the service's default camera
     * port.
     */
    private volatile int port = 8080;

    @Override
    public synchronized void start(int port) {
        this.port = port;
        Context ctx = ((IAndroidAppContext) AppContext.getInstance()).getContext();
        Intent startIntent = new Intent(ctx, EvbetiaWebServerService.class);
        startIntent.putExtra(EXTRA_IS_CAMERA_SERVER, true);
        // The "PORT" key must match the extra read in EvbetiaWebServerService.startWebServer.
        startIntent.putExtra("PORT", port);
        EvbetiaWebServerService.enqueueWork(ctx, startIntent);
    }

    @Override
    public synchronized void stop() {
        EvbetiaWebServerService.stopCameraWork();
    }

    @Override
    public boolean isRunning() {
        // Stays false until the queued job has started the server, so it can still be false right
        // after start returns.
        return EvbetiaWebServerService.isCameraServerAlive();
    }

    @Override
    public int getPort() {
        return port;
    }

    public static final String EXTRA_IS_CAMERA_SERVER = "EXTRA_IS_CAMERA_SERVER";
}
