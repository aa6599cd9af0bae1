/*
 * Enumerates how a video view takes part in a transition: whether a cover frame is used and
 * whether the player view is made ahead of time. Callers use the query methods rather than compare
 * constants.
 */
package com.evbetia.player.platform.impl.ui.view.video;

/**
 * How a video view joins a transition.
 */
public enum VideoTransitionMode {
	/** no cover frame, the player view is made when the video starts */
	OFF,
	/** cover frame, the player view is made ahead and kept hidden until it plays */
	COMPATIBILITY,
	/** cover frame, the player view is made ahead */
	PERFORMANCE,
	/** cover frame, the transition shows the frame as background; player made when the video starts */
	BACKGROUND;

	public boolean isCompatibilityMode() {
		return this == COMPATIBILITY;
	}

	/**
	 * Every mode except OFF uses a cover, BACKGROUND included.
	 */
	public boolean isCoverEnabled() {
		return this != OFF;
	}

	/**
	 * True only for COMPATIBILITY and PERFORMANCE. BACKGROUND makes its player when the video
	 * starts.
	 */
	public boolean isCreateAheadMode() {
		return this == COMPATIBILITY || this == PERFORMANCE;
	}
}
