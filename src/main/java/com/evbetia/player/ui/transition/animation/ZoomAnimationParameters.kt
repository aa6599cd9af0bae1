/*
 * Holds the start and end X and Y values and duration for a zoom animation; positionX and
 * positionY default to 0.5.
 */
package com.evbetia.player.ui.transition.animation

class ZoomAnimationParameters(
        val fromX: Float = 0F,
        val fromY: Float = 0F,
        val toX: Float = 0F,
        val toY: Float = 0F,
        val positionX: Float = 0.5F,
        val positionY: Float = 0.5F,
        duration: Long = defaultDuration
) : AnimationParameters(duration)
