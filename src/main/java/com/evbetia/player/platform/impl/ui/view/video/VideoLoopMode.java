/*
 * Enumerates how a video restarts at its end. The query methods group the constants so callers ask
 * about a behaviour rather than compare constants.
 */
package com.evbetia.player.platform.impl.ui.view.video;

/**
 * How a looping video starts again at its end.
 */
public enum VideoLoopMode {
	/** no looping */
	OFF,
	/** the player seeks back to the start */
	REWIND,
	/** the player loops by itself */
	DEVICE,
	/** the player view is made again */
	RELOAD,
	/** the next player view is made while the old one still shows its last frame */
	RELOAD_AHEAD;

	/**
	 * True for every mode except OFF, reload modes included.
	 */
	public boolean isLoopEnabled() {
		return this != OFF;
	}

	public boolean isLoopByDevice() {
		return this == DEVICE;
	}

	/**
	 * Both RELOAD and RELOAD_AHEAD count here. Use isLoopByReloadCreateAhead to tell them apart.
	 */
	public boolean isLoopByReload() {
		return this == RELOAD || this == RELOAD_AHEAD;
	}

	public boolean isLoopByReloadCreateAhead() {
		return this == RELOAD_AHEAD;
	}
}
