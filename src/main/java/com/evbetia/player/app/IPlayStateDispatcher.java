/*
 * Keeps the listeners that follow the player activity's pause and resume, and reports whether it
 * is paused now.
 */
package com.evbetia.player.app;

/**
 * The player activity's pause and resume, for views that follow them.
 */
public interface IPlayStateDispatcher {

    void addPauseResumeListener(IPauseResumeListener listener);

    void removePauseResumeListener(IPauseResumeListener listener);

    boolean isPaused();
}
