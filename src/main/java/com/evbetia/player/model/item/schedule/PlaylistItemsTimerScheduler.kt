/*
 * Turns each playlist item's forced-start schedules into java.util.Timer tasks that ask a callback
 * to start or stop the item at date, time-of-day and weekday boundaries. register throws away the
 * previous Timer and all its tasks and builds a fresh one. It then adds one-shot tasks for
 * absolute dates, plus repeating tasks: daily ones for hours of day and weekly ones for weekdays,
 * with delays measured from the current moment. Every task funnels into the same pair of guarded
 * methods, which re-check the validator and the item before calling onStartSchedule or
 * onStopSchedule. unregister cancels the current Timer.
 */
package com.evbetia.player.model.item.schedule

import com.evbetia.player.app.event.PlaylistItemTrigger
import com.evbetia.player.model.PlaylistModel
import com.evbetia.player.model.base.Loggable
import com.evbetia.player.model.item.PlaylistItem
import com.evbetia.player.model.item.schedule.models.DateRange
import com.evbetia.player.model.item.schedule.models.DaytimeRange
import com.evbetia.player.model.item.schedule.models.Schedule
import com.evbetia.player.ui.IStartStopSchedule
import com.evbetia.player.util.StringDateUtil
import com.evbetia.player.util.time.LocalTimeProvider

import java.util.Calendar
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import org.koin.java.KoinJavaComponent.inject

class PlaylistItemsTimerScheduler(private val startStopScheduleCallback: IStartStopSchedule) : Loggable(), IPlaylistItemScheduler {
    private val timerProvider: ITimerProvider by inject(ITimerProvider::class.java)
    /**
     * Property initializers run in declaration order, so timerProvider must be declared above this
     * line; its Koin inject delegate resolves it on this first access.
     */
    private var timer: Timer = timerProvider.createTimer()

    private val scheduleValidator : PlayScheduleValidator by inject(PlayScheduleValidator::class.java)
    private val scheduleConverter : PlayScheduleDaysConverter by  inject(PlayScheduleDaysConverter::class.java)
    private val stringDateUtil : StringDateUtil by inject(StringDateUtil::class.java)
    private val dateProvider : LocalTimeProvider by inject(LocalTimeProvider::class.java)

    override fun register(playlists: List<PlaylistModel>) {
        logDebug("register")
        // A cancelled Timer rejects new tasks, so the cancel must be followed by a new Timer
        // before anything is scheduled; cancelling also drops every task from an earlier register
        // call.
        timer.cancel()
        timer = timerProvider.createTimer()
        for (playlist in playlists) {
            for (item in playlist.playlistItems) {
                // Only schedules with forceStartTime true get timers; items with no scheduling or
                // no schedules yield null and are skipped.
                val forExact = item.scheduling?.schedules?.filter { it.timingOptions?.forceStartTime == true }
                if (forExact != null) {
                    for(schedule in forExact){
                        scheduleDateRange(schedule, item)
                        scheduleDaytimeRange(schedule, item)
                        scheduleDaysOfWeek(schedule, item)
                        // With forceDuration true, the start is also tried immediately during
                        // registration, not only at the next boundary.
                        if(schedule.timingOptions?.forceDuration == true){
                            startScheduleIfAllowed(schedule, item)
                        }
                    }
                }
            }
        }
    }

    private fun scheduleDateRange(schedule: Schedule, item: PlaylistItem<*>) {
        val currentDate = Calendar.getInstance().time
        schedule.dates?.forEach { dateRange: DateRange ->
            val isYearlyRecurring = dateRange.isYearlyRecurring ?: false
            dateRange.from?.let { dateString ->
                val date = stringDateUtil.stringToDate(dateString, currentDate, isYearlyRecurring)
                logDebug("setting timer for dateRange.from: $date")
                // A null result from stringToDate registers no timer for this boundary. A date
                // already in the past runs the task immediately.
                if (date != null) registerTimer({ startScheduleIfAllowed(schedule, item) }, date)
            }

            dateRange.to?.let { dateString ->
                val date = stringDateUtil.stringToDate(dateString, currentDate, isYearlyRecurring)
                logDebug("setting timer for dateRange.to: $date")
                if (date != null) registerTimer({ stopScheduleIfNotAllowed(schedule, item) }, date)
            }
        }
    }

    private fun scheduleDaytimeRange(schedule: Schedule, item: PlaylistItem<*>) {
        schedule.hoursOfDay?.forEach { daytimeRange: DaytimeRange ->
            // one day in milliseconds
            val repeatIntervalMilis = 86400000L
            daytimeRange.from?.let { startRecurrence ->
                val date = secToMillis(calculateStartTime(startRecurrence))
                logDebug("setting timer for daytimeRange.from: $date with interval: $repeatIntervalMilis")
                // Timer.schedule(task, long, long) reads the second argument as a delay from now
                // and then repeats with fixed delay, so a one-day period keeps the task firing at
                // this time of day.
                registerTimer({ startScheduleIfAllowed(schedule, item) }, date, repeatIntervalMilis)
            }
            daytimeRange.to?.let { endRecurrence ->
                val date = secToMillis(calculateStartTime(endRecurrence))
                logDebug("setting timer for daytimeRange.to: $date with interval: $repeatIntervalMilis")
                registerTimer({ stopScheduleIfNotAllowed(schedule, item) }, date, repeatIntervalMilis)
            }
        }
    }

    private fun scheduleDaysOfWeek(schedule: Schedule, item: PlaylistItem<*>) {
        // A mask of null, 0 or 0xff registers no weekly timers; the date and daytime timers for
        // the schedule still apply.
        if (schedule.daysOfWeek != null && schedule.daysOfWeek != 0xff && schedule.daysOfWeek != 0){
            // Each pair's left and right are passed to the repeating overload as millisecond
            // delays, so the first firing is relative to now and later firings come a week apart.
            scheduleConverter.convertToStartStopIntervals(dateProvider.currentDate.day, schedule.daysOfWeek!!).forEach { pair ->
                // one week in milliseconds
                val repeatIntervalMilis = 604800000L
                logDebug("setting timer for daysOfWeek.from: ${pair.left} with interval: $repeatIntervalMilis")
                registerTimer({ startScheduleIfAllowed(schedule, item) }, pair.left, repeatIntervalMilis)
                logDebug("setting timer for daysOfWeek.to: ${pair.right} with interval: $repeatIntervalMilis")
                registerTimer({ stopScheduleIfNotAllowed(schedule, item) }, pair.right, repeatIntervalMilis)
            }
        }
    }

    private fun registerTimer(callback : () -> Unit, date : Date) {
        // java.util.Timer runs all tasks one after another on its single thread, so a slow
        // callback delays the others; an exception escaping a callback ends that thread and every
        // pending task.
        timer.schedule(object : TimerTask() {
            override fun run() {
                callback()
            }
        }, date)
    }

    private fun registerTimer(callback : () -> Unit, startTimeMillis : Long, periodMillis : Long) {
        timer.schedule(object : TimerTask() {
            override fun run() {
                callback()
            }
        }, startTimeMillis, periodMillis)
    }

    /**
     * At an end boundary the stop is sent only when play is no longer allowed, so if the validator
     * and the item still allow play at that moment, the item keeps running.
     */
    private fun stopScheduleIfNotAllowed(schedule: Schedule, item: PlaylistItem<*>) {
        if (!isAllowedToPlay(schedule, item)) {
            logDebug("onStopSchedule")
            startStopScheduleCallback.onStopSchedule(item, schedule)
        }else{
            logDebug("onStopSchedule not allowed")
        }
    }

    private fun startScheduleIfAllowed(schedule: Schedule, item: PlaylistItem<*>) {
        if (isAllowedToPlay(schedule, item)) {
            logDebug("onStartSchedule")
            // The trigger carries the item, the source "schedule" and 0L.
            startStopScheduleCallback.onStartSchedule(PlaylistItemTrigger(item, "schedule", 0L), schedule)
        }else{
            logDebug("onStartSchedule not allowed")
        }
    }

    fun isAllowedToPlay(schedule: Schedule, item: PlaylistItem<*>): Boolean {
        // Both checks must pass; the item check is skipped when the schedule validator already
        // refuses.
        return scheduleValidator.isAllowedToPlaySchedule(schedule) &&
                item.isPlaylistAllowedToPlay()
    }

    private fun calculateDelay(startRecurrenceTimeSeconds: Long): Long {
        val currentTimeOfDayInSeconds = dateProvider.currentDayTimeInSeconds
        // Both values are seconds into the day; the result is negative when the target time has
        // already passed today.
        return startRecurrenceTimeSeconds - currentTimeOfDayInSeconds
    }

    private fun calculateStartTime(startRecurrenceTimeSeconds: Int): Long {
        return calculateStartTime(startRecurrenceTimeSeconds.toLong())
    }

    fun calculateStartTime(startRecurrenceTimeSeconds: Long): Long {
        val delay = calculateDelay(startRecurrenceTimeSeconds)
        // A delay of exactly 0 does not mean now: it falls to the next-day branch and yields
        // 86400, a full day ahead.
        return if(delay > 0 ) {
            delay
        } else {
            calculateNextDayOccurrence(delay)
        }
    }

    // one day in seconds plus the (non-positive) delay
    private fun calculateNextDayOccurrence(negativeDelay: Long) : Long{
        return 86400L + negativeDelay
    }

    override fun unregister() {
        logDebug("unregister")
        // Cancelling discards every scheduled task, while a task that is already running finishes.
        // register can still be called afterwards because it creates a new Timer.
        timer.cancel()
    }
}
