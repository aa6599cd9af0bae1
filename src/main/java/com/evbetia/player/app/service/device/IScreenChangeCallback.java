/*
 * Implementers only have to supply the two abstract methods. The defaults forward play and
 * key-change to onScreenChanged, and key-clear to onEmptyScreenReceived, unless they are
 * overridden.
 */
package com.evbetia.player.app.service.device;

/**
 * Told when the device backend assigns a screen to this player or takes it away.
 */
public interface IScreenChangeCallback {
    void onScreenChanged();

    void onEmptyScreenReceived();

    /** A screen was assigned: play it. */
    default void playScreen() {
        onScreenChanged();
    }

    /** The screen was taken away: stop playing. */
    default void stopScreen() {
        onEmptyScreenReceived();
    }

    default void onScreenKeyChanged() {
        onScreenChanged();
    }

    default void onScreenKeyCleared() {
        onEmptyScreenReceived();
    }
}
