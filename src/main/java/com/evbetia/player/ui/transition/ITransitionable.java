/*
 * Defines how a presenter joins a transition. A presenter being shown prepares and calls back when
 * ready; a presenter being hidden suspends and calls back when done. The can- methods let the
 * caller check a transition type before starting it.
 */
package com.evbetia.player.ui.transition;

import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.ui.view.IView;

/**
 * A presenter that can take part in a transition: it prepares itself to be shown (to) or
 * suspends itself before being hidden (from).
 */
public interface ITransitionable {
	interface OnPrepareListener {
		void onPrepared(ITransitionable presenter);
	}

	interface OnSuspendListener {
		void onSuspended(ITransitionable presenter);
	}

	/**
	 * The prepared listener is called once the presenter is ready to be shown.
	 */
	void prepareTransitionTo(OnPrepareListener preparedListener, TransitionType transitionType, TransitionConf transitionConf);

	/**
	 * The suspended listener is called once the presenter can be hidden.
	 */
	void prepareTransitionFrom(OnSuspendListener suspendedListener, TransitionType transitionType);

	void beforeTransitionFrom(TransitionType transitionType);

	void beforeTransitionTo(TransitionType transitionType);

	boolean canTransitTo(TransitionType transitionType);

	boolean canTransitFrom(TransitionType transitionType);

	IView createModelView(IView contextView, ModelElement<?> model);

	IView getView();

	/**
	 * @return the transition duration this presenter asks for in ms, or a negative value for none
	 */
	default long getTransitionDuration() {
		// A negative value leaves the duration to the transition definition.
		return -1;
	}
}
