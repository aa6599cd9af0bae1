/*
 * Creates portable animation handles from translation, scaling and opacity parameters.
 */
package com.evbetia.player.ui.transition.animation;

/**
 * Creates platform animations from portable parameters.
 */
public interface IAnimationFactory {
	IAnimation createTranslateAnimation(TranslateAnimationParameters parameters);

	IAnimation createScaleAnimation(ZoomAnimationParameters parameters);

	IAnimation createAlphaAnimation(AlphaAnimationParameters parameters);
}
