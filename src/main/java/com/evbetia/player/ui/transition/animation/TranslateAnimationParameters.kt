/*
 * Holds the start and end X and Y values and duration for a translate animation.
 */
package com.evbetia.player.ui.transition.animation

class TranslateAnimationParameters(
        val fromX: Float = 0F,
        val fromY: Float = 0F,
        val toX: Float = 0F,
        val toY: Float = 0F,
        duration: Long = defaultDuration
): AnimationParameters(duration)
