/*
 * Defines the base of animation settings; a subclass adds its own values.
 */
package com.evbetia.player.ui.transition.animation

/**
 * Settings common to all animations; the duration is in milliseconds.
 */
open class AnimationParameters(val duration: Long = defaultDuration) {
    companion object {
        /**
         * Used when no duration is given.
         */
        const val defaultDuration: Long = 1000L
    }
}
