/*
 * Defines a slideshow taking part in master/slave transition sync, identified by its model id and
 * its master's id.
 */
package com.evbetia.player.ui.transition;

/**
 * A slideshow whose transitions run in step with a master slideshow (or which is a master).
 */
public interface ITransitionMasterSlave {
	String getMasterId();

	String getModelId();

	boolean isSlave();

	/**
	 * backward gives the direction of the step.
	 */
	void startTransition(ITransitionMasterSlaveSync sync, boolean backward);

	IPresenterTransition getTransition();

	/**
	 * Called when all participants are ready and the transition may run
	 */
	void onExternalReady();
}
