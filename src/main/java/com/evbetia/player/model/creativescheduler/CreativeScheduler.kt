/*
 * Turns a screen model's scheduled playlist items into daily java.util.Timer tasks and, when each
 * task fires, sends a "schedule" trigger to the playlist presenter. register rebuilds the timer
 * and walks every playlist. Each item's first delay comes from DateUtils, and
 * notifyCreativeScheduled builds the trigger. Events reach a presenter only after
 * setPlaylistPresenter, and unregister stops all pending tasks.
 */
package com.evbetia.player.model.creativescheduler

import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.event.PlaylistItemTrigger
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.model.ScreenModel
import com.evbetia.player.model.item.PlaylistItem
import com.evbetia.player.ui.IPlaylistPresenter
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

class CreativeScheduler: ICreativeScheduler {

    override fun register(screenModel: ScreenModel) {
        // A cancelled Timer cannot accept new tasks, so re-registering creates a new one.
        // Cancelling first drops the previous model's tasks so they don't also fire.
        timer?.cancel()
        timer = Timer()
        screenModel.playlist.playlists.forEach {
            val playListsItem = it.playlistItems
            registerPlaylistItems(playListsItem)
        }
    }

    // Schedules every item forced to play at its start time, repeating daily.
    private fun registerPlaylistItems(playListsItem: List<PlaylistItem<*>>) {
        playListsItem
                .forEach { playlistItem ->
                    playlistItem.startReccurenceTime
                        ?.takeIf { playlistItem.forcePlayScheduledContent == true }
                        ?.let  { startTime ->
                            val calculatedStartTime: Long = DateUtils.calculateStartTime(startTime * 1000L)

                            logger.debug(this,"calculatedStartDelay: $calculatedStartTime reccurrence: ${DateUtils.DAY_IN_MILLIS}")
                            // Repeats every 24 hours with fixed delay on the Timer's single
                            // background thread, so the presenter call runs off the caller's
                            // thread.
                            timer?.schedule(object: TimerTask() {
                                override fun run() {
                                    notifyCreativeScheduled(playlistItem)
                                }
                            }, calculatedStartTime, DateUtils.DAY_IN_MILLIS)
                        }
                }
    }

    override fun setPlaylistPresenter(playlistPresenter: IPlaylistPresenter) {
        this.playlistPresenter = WeakReference(playlistPresenter)
    }

    private fun notifyCreativeScheduled(playlistItem: PlaylistItem<*>?) {
        // Checked each time the task fires, so an item that is not allowed to play is skipped
        // without cancelling its daily task.
        if(playlistItem?.isAllowedToPlay() != true) {
            return
        }

        val playlistItemTrigger = PlaylistItemTrigger(playlistItem, "schedule", 0)

        playlistItem
                .takeIf { it.forceScheduledDuration == true }
                ?.let {
                    // Duration is expire minus start in the fields' own units, and it is set only
                    // when both are non-null.
                    it.startReccurenceTime
                            ?.let { startReccurrenceTime ->
                                it.expireReccurenceTime?.minus(startReccurrenceTime)
                            }?.let { deliveryTime ->
                                playlistItemTrigger.setScheduledDuration(deliveryTime)
                            }
                }

        // If no presenter was set or it has been garbage-collected, the trigger is dropped.
        playlistPresenter
                ?.get()
                ?.onEvent(playlistItemTrigger, false)
    }

    override fun unregister() {
        timer?.cancel()
    }

    /**
     * Weak, so the scheduler does not keep the presenter alive.
     */
    private var playlistPresenter: WeakReference<IPlaylistPresenter>? = null
    private var timer: Timer? = null
    private val logger: ILogger = AppContext.logger()
}
