package com.evbetia.player.ui.transition.animation;

/**
 * Receives animation lifecycle events.
 */
public interface IAnimationListener {
	void onAnimationStart(IAnimation animation);

	void onAnimationEnd(IAnimation animation);

	void onAnimationRepeat(IAnimation animation);
}
