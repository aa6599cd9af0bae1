/*
 * Wraps a platform animation behind a portable interface.
 */
package com.evbetia.player.ui.transition.animation;

/**
 * A platform animation.
 */
public interface IAnimation {
	void start();

	void cancel();

	void setAnimationListener(IAnimationListener animationListener);

	/**
	 * @return the platform animation object
	 */
	Object getNativeAnimation();
}
