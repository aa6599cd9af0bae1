/*
 * Lifecycle contract for that server: callers start it on a chosen port and can query its state
 * and port.
 */
package com.evbetia.player.app.event.camera.sony;

/**
 * The local web server that receives the metadata the camera pushes.
 */
public interface ICameraServerController {

    void start(int port);

    void stop();

    boolean isRunning();

    int getPort();
}
