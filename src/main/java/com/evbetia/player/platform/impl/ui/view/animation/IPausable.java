/*
 * Lets a running animation be halted and later continued from the same point.
 */
package com.evbetia.player.platform.impl.ui.view.animation;

/**
 * An animation that can be paused and resumed where it stopped.
 */
public interface IPausable {
    void pause();

    void resume();
}
