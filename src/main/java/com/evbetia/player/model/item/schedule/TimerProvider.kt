/*
 * Each call builds a new Timer, so callers never share a timer thread, though every such thread
 * carries the same name.
 */
package com.evbetia.player.model.item.schedule

import java.util.Timer

/**
 * Each timer runs on its own daemon thread, so a forgotten timer never keeps the process alive.
 */
class TimerProvider : ITimerProvider {
    override fun createTimer(): Timer = Timer("playlist-item-schedule", true)
}
