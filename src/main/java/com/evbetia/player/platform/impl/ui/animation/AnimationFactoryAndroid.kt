/*
 * Turns platform-neutral translate, zoom and alpha parameters into Android view animations, each
 * wrapped in AnimationAndroid. Every create method builds the matching Android animation and then
 * passes it through configureAnimation. That shared step applies the duration, fill and easing, so
 * all three kinds behave the same apart from what they animate.
 */
package com.evbetia.player.platform.impl.ui.animation

import com.evbetia.player.ui.transition.animation.AlphaAnimationParameters
import com.evbetia.player.ui.transition.animation.AnimationParameters
import com.evbetia.player.ui.transition.animation.IAnimation
import com.evbetia.player.ui.transition.animation.IAnimationFactory
import com.evbetia.player.ui.transition.animation.TranslateAnimationParameters
import com.evbetia.player.ui.transition.animation.ZoomAnimationParameters

class AnimationFactoryAndroid : IAnimationFactory {

    override fun createTranslateAnimation(parameters: TranslateAnimationParameters): IAnimation {
        // The four-float constructor treats the from and to values as absolute pixel offsets.
        val androidAnimation = android.view.animation.TranslateAnimation(
            parameters.fromX,
            parameters.toX,
            parameters.fromY,
            parameters.toY
        )
        return configureAnimation(androidAnimation, parameters)
    }

    override fun createScaleAnimation(parameters: ZoomAnimationParameters): IAnimation {
        // Pivot positions are fractions of the parent's size, so positionX and positionY of 0.5f
        // zoom around the parent's centre.
        val androidAnimation = android.view.animation.ScaleAnimation(
            parameters.fromX,
            parameters.toX,
            parameters.fromY,
            parameters.toY,
            android.view.animation.Animation.RELATIVE_TO_PARENT,
            parameters.positionX,
            android.view.animation.Animation.RELATIVE_TO_PARENT,
            parameters.positionY
        )
        return configureAnimation(androidAnimation, parameters)
    }

    override fun createAlphaAnimation(parameters: AlphaAnimationParameters): IAnimation {
        val androidAnimation = android.view.animation.AlphaAnimation(
            parameters.fromAlpha,
            parameters.toAlpha
        )
        return configureAnimation(androidAnimation, parameters)
    }

    /**
     * Returns the concrete AnimationAndroid so that callers can reach androidAnimation directly.
     */
    fun configureAnimation(
        androidAnimation: android.view.animation.Animation,
        parameters: AnimationParameters
    ): AnimationAndroid {
        androidAnimation.apply {
            // Android animation durations are in milliseconds.
            duration = parameters.duration
            // With both fills set, the start transform applies before the animation runs and the
            // end transform stays afterwards, so an alpha fade from 0 to 1 remains fully opaque
            // once it ends.
            fillBefore = true
            fillAfter = true
            // With a factor of 1.5 the progress follows t cubed, so at half the duration the
            // animation has covered 0.125 of its change; it starts slowly and speeds up.
            interpolator = android.view.animation.AccelerateInterpolator(1.5f)
        }
        return AnimationAndroid(androidAnimation)
    }
}
