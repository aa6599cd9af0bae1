package com.evbetia.player.ui.transition.animation

/**
 * Fades from one opacity to another (0 = transparent, 1 = opaque).
 */
class AlphaAnimationParameters(
        val fromAlpha: Float = 0F,
        val toAlpha: Float = 1F,
        duration: Long = defaultDuration
) : AnimationParameters(duration)
