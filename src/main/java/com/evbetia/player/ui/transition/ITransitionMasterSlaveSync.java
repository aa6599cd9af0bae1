package com.evbetia.player.ui.transition;

/**
 * Synchronises the transitions of a master slideshow and its slaves.
 */
public interface ITransitionMasterSlaveSync {
	/**
	 * Called by each participant when its transition is ready to run
	 */
	void onTransitionReady(String modelId);
}
