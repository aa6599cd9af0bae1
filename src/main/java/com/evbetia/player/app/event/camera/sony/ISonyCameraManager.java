package com.evbetia.player.app.event.camera.sony;

/**
 * Starts and stops inference on the Sony AITRIOS camera.
 */
public interface ISonyCameraManager {

    /**
     * @return true when the camera accepted the start.
     */
    boolean start();

    /**
     * @return true when the camera accepted the stop.
     */
    boolean stop();
}
