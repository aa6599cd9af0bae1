package com.evbetia.player.app.event.camera;

/**
 * Result of one audience camera reading.
 */
public interface ICameraStatus {

    /**
     * @return true when the camera saw at least one person.
     */
    boolean hasAudience();
}
