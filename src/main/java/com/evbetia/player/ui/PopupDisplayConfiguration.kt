/*
 * Turns an EventConfig into the values a popup display reads: duration in milliseconds, background
 * colour, transition and position, all fixed once at construction.
 */
package com.evbetia.player.ui

import android.graphics.Color
import androidx.annotation.ColorInt
import com.evbetia.player.model.item.events.EventConfig
import com.evbetia.player.model.item.events.PositionScale
import com.evbetia.player.ui.transition.TransitionConf

internal class PopupDisplayConfiguration(eventConfig: EventConfig = EventConfig()) {

    val durationMilliseconds: Int
    @ColorInt
    val backgroundColor: Int
    val transitionConf: TransitionConf
    val positionScale: PositionScale

    init {
        // A null data falls back to 3 seconds, matching Data's default; for example, duration 5
        // gives 5000.
        durationMilliseconds = (eventConfig.data?.duration ?: 3) * 1000
        backgroundColor = eventConfig.data?.backgroundColor ?: Color.TRANSPARENT
        transitionConf = createTransConf()
        // A null data falls back to an all-zero PositionScale.
        positionScale = eventConfig.data?.positionScale ?: PositionScale()
    }

    private fun createTransConf(): TransitionConf {
        //TODO normal parsing of transitions not all possible transitions
        return TransitionConf.DEFAULT
    }
}
