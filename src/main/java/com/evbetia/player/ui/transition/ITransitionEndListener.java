/*
 * Receives the end of a transition.
 */
package com.evbetia.player.ui.transition;

import com.evbetia.player.ui.IModelPresenter;

public interface ITransitionEndListener {
	/**
	 * toWasStarted tells whether the target presenter was started during the transition.
	 */
	void onTransitionEnd(IModelPresenter<?> from, IModelPresenter<?> to, long duration, boolean toWasStarted);
}
