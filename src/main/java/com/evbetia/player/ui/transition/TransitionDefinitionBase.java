/*
 * Base transition definition holding the type, the conf and the in and out animations; each setter
 * replaces the stored animation, and either animation may stay null.
 */
package com.evbetia.player.ui.transition;

import com.evbetia.player.ui.transition.animation.IAnimation;

public abstract class TransitionDefinitionBase implements ITransitionDefinition {

	/**
	 * Public so PresenterTransitionBase.reset() can cancel them directly; null when no animation
	 * was set.
	 */
	public IAnimation animationIn;
	public IAnimation animationOut;

	public TransitionType transitionType;
	public TransitionConf transitionConf;

	public TransitionDefinitionBase(TransitionType transitionType, TransitionConf transitionConf) {
		this.transitionType = transitionType;
		this.transitionConf = transitionConf;
	}

	@Override
	public TransitionType getTransitionType() {
		return transitionType;
	}

	@Override
	public TransitionConf getTransitionConf() {
		return transitionConf;
	}

	@Override
	public IAnimation getInAnimation() {
		return animationIn;
	}

	@Override
	public IAnimation getOutAnimation() {
		return animationOut;
	}

	@Override
	public void setInAnimation(IAnimation animationIn) {
		this.animationIn = animationIn;
	}

	@Override
	public void setOutAnimation(IAnimation animationOut) {
		this.animationOut = animationOut;
	}
}
