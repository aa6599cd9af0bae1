/*
 * Holds a transition's type, settings and in and out animations. The animations can be set
 * directly or created as platform defaults.
 */
package com.evbetia.player.ui.transition;

import com.evbetia.player.ui.transition.animation.IAnimation;

/**
 * The animations and settings of one transition.
 */
public interface ITransitionDefinition {
	TransitionType getTransitionType();

	TransitionConf getTransitionConf();

	IAnimation getInAnimation();

	void setInAnimation(IAnimation animationIn);

	IAnimation getOutAnimation();

	void setOutAnimation(IAnimation animationOut);

	/**
	 * Sets the platform's default in animation
	 */
	void createDefaultInAnimation();

	/**
	 * Same as the no-argument form, with an explicit duration in ms.
	 */
	void createDefaultInAnimation(long duration);

	/**
	 * Sets the platform's default out animation
	 */
	void createDefaultOutAnimation();

	void createDefaultOutAnimation(long duration);
}
