/*
 * Callbacks for the player activity's pause and its resume.
 */
package com.evbetia.player.app;

/**
 * Told when the player activity pauses and resumes.
 */
public interface IPauseResumeListener {

    void onPause();

    void onResume();
}
