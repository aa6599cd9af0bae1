/*
 * Defines a transition that runs between the views of two presenters inside a parent view. It
 * creates definitions, toggles effects, and can be synchronised with other transitions through an
 * external sync. When it ends, it reports through the end listener passed to invoke.
 */
package com.evbetia.player.ui.transition;

import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.view.IContainerView;

/**
 * Runs the transition from one presenter's view to another's inside a parent view.
 */
public interface IPresenterTransition {
	/**
	 * Either presenter may be absent; the end listener receives both along with the duration.
	 */
	void invoke(IContainerView parentView, ITransitionEndListener transitionEndListener,
				ITransitionDefinition transitionDef,
				IModelPresenter<?> fromPresenter, IModelPresenter<?> toPresenter);

	ITransitionDefinition createDefaultDefinition();

	ITransitionDefinition createDefaultDefinition(long duration);

	ITransitionDefinition createDefaultDefinition(TransitionConf conf);

	/**
	 * The screen size lets definitions size movement in pixels.
	 */
	ITransitionDefinition createDefinition(long duration, float screenHeight, float screenWidth, String transitionType);

	void setEffectsEnabled(boolean enableEffects);

	boolean getEffectsEnabled();

	/**
	 * The model id names this participant to the sync.
	 */
	void setExternalSync(ITransitionMasterSlaveSync externalSync, String slaveModelId);

	ITransitionMasterSlaveSync getExternalSync();

	/**
	 * Called when the external sync has all participants ready
	 */
	void onExternalReady();

	/**
	 * Reset clears the run state; clean releases what the transition holds.
	 */
	void reset();

	void setBackground(Object background);

	Object getBackground();

	void clean();
}
