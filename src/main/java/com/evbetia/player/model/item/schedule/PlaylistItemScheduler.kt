/*
 * Starts playlist items at their forced start times by putting one daily repeating task per time
 * range on a single java.util.Timer. register replaces the timer and walks every item of every
 * playlist. Each item's force-start ranges become tasks, plus its legacy recurrence range when it
 * has any force-start schedule. A fired task runs on the timer thread, rechecks the item and may
 * send a trigger to the presenter. unregister stops the timer and all its tasks.
 */
package com.evbetia.player.model.item.schedule

import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.event.PlaylistItemTrigger
import com.evbetia.player.model.PlaylistItemsModel
import com.evbetia.player.model.item.PlaylistItem
import com.evbetia.player.ui.IPlaylistPresenter
import java.util.Timer
import java.util.TimerTask

class PlaylistItemScheduler(
    private val scheduleUtils: ScheduleUtils,
    private val playlistPresenter: IPlaylistPresenter,
    private val timerProvider: ITimerProvider
) {
    private val scheduleString = "schedule"
    private val logger = AppContext.logger()
    /**
     * This is replaced on every register because a cancelled Timer cannot take new tasks.
     */
    private var timer: Timer = timerProvider.createTimer()
    /**
     * This is the period between runs of each task: 24 × 60 × 60 × 1000.
     */
    private val dayInMilliseconds = 86400000L

    /** Method registers items from provided playlists to run them at scheduled time.*/
    fun register(playlists: List<PlaylistItemsModel>) {
        logger.trace(this, "register")
        // Cancelling first drops the previous registration's tasks, so items are not scheduled
        // twice.
        timer.cancel()
        timer = timerProvider.createTimer()
        playlists.forEach {
            registerPlaylistItems(it.playlistItems)
        }
    }

    /** Method runs scheduled items from the given list daily*/
    private fun registerPlaylistItems(playListsItems: List<PlaylistItem<*>>) {
        playListsItems.forEach {
            registerPlaylistItem(it)
        }
    }

    private fun registerPlaylistItem(item: PlaylistItem<*>) {
        var hasForceStart = false
        item.schedulingConfig?.schedules?.forEach { schedule ->
            if (schedule?.timingOptions?.forceStartTime == true) {
                hasForceStart = true
                scheduleTimers(schedule, item)
            }
        }
        addLegacyTimerIfHasForceStart(hasForceStart, item)
    }

    private fun addLegacyTimerIfHasForceStart(
        hasForceStart: Boolean,
        item: PlaylistItem<*>
    ) {
        // The legacy range is added only alongside at least one force-start schedule, and only
        // when both of its ends are set.
        if (hasForceStart && item.expireReccurenceTime != null && item.startReccurenceTime != null) {
            val range = DaytimeRange().apply {
                from = item.startReccurenceTime
                to = item.expireReccurenceTime
            }
            scheduleTimer(item, range)
        }
    }

    private fun scheduleTimers(schedule: Schedule, item: PlaylistItem<*>) {
        // Ranges missing either end are logged and skipped rather than given a default.
        schedule.hoursOfDay.forEach { range ->
            if (range.from != null && range.to != null) {
                scheduleTimer(item, range)
            } else {
                logger.error(
                    this, "Incorrect time range: startRecurrenceTime: ${range.from}, " +
                            "expireRecurrenceTime: ${range.to}"
                )
            }
        }
    }

    private fun scheduleTimer(
        item: PlaylistItem<*>,
        range: DaytimeRange
    ) {
        // Only the range start sets the delay, and the end is not used. For example, a start of
        // 3600 s when the time is 7200 s gives -3600, so the delay is 86400 - 3600 = 82800 s, or
        // 82,800,000 ms.
        val startTime = PlaylistItemScheduleUtils.secToMillis(
            scheduleUtils.calculateStartTime(
                range.from?.toLong() ?: 0
            )
        )
        with(PlaylistItemScheduleUtils.convertToStringDuration((startTime / 1000).toInt())) {
            logger.trace(this@PlaylistItemScheduler, "calculatedStartDelay: $this")
        }
        // With a period, this form of schedule runs at a fixed delay: each run starts one day
        // after the previous run actually started.
        timer.schedule(
            object : TimerTask() {
                override fun run() {
                    onTimerEvent(item)
                }
            },
            startTime,
            dayInMilliseconds
        )
    }

    private fun onTimerEvent(item: PlaylistItem<*>) {
        logger.debug(this@PlaylistItemScheduler,"onTimerEvent. isAllowedToPlay: ${item.isAllowedToPlay()} item: ${item.playlistKey}")
        // A fired task plays the item only if the item's own check passes at that moment.
        if (item.isAllowedToPlay()) {
            try {
                val playlistItem = PlaylistItemTrigger(
                    item,
                    scheduleString,
                    0L
                )
                playlistPresenter.onEvent(playlistItem, false)
            } catch (error: Exception) {
                logger.error(this@PlaylistItemScheduler,"Can't invoke onEvent", error)
            }
        }
    }

    fun unregister() {
        logger.trace(this, "unregister")
        // A later register creates a fresh timer, so scheduling can resume.
        timer.cancel()
    }
}
