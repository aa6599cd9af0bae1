/*
 * Gives schedulers a way to get java.util.Timer instances without building the timers themselves.
 */
package com.evbetia.player.model.item.schedule

import java.util.Timer

/**
 * Creates the timers that schedulers put their start and stop tasks on.
 */
interface ITimerProvider {
    fun createTimer(): Timer
}
