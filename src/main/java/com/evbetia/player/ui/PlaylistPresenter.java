/*
 * Plays a playlist model one item at a time inside a region view. A PlaylistRotator picks the next
 * item, a per-item presenter is created, and its view is brought in through an
 * IPresenterTransition; when the transition ends, the next switch is posted on the view with a
 * delay taken from the item's duration. The transitionStarted flag guards this cycle:
 * playNextItem, assignNextItem and scheduleNextItemIn refuse or delay work while it is set, and
 * onTransitionEnd clears it. Model reloads, external triggers, skip events and manual slide
 * navigation all feed into the same scheduling path. Finish listeners can veto further playback,
 * and play listeners are told when items start, complete and when rounds end.
 */
package com.evbetia.player.ui;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.event.PlaylistItemTrigger;
import com.evbetia.player.app.report.ImpressionData;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.PlaylistItemRotator;
import com.evbetia.player.model.PlaylistModel;
import com.evbetia.player.model.PlaylistRotator;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.item.VideoItem;
import com.evbetia.player.model.item.schedule.PlaylistItemScheduleUtils;
import com.evbetia.player.model.item.schedule.PlaylistItemScheduler;
import com.evbetia.player.model.item.schedule.ScheduleUtils;
import com.evbetia.player.model.item.schedule.TimerProvider;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.item.ErrorItemPresenter;
import com.evbetia.player.ui.item.PlaylistItemPresenter;
import com.evbetia.player.ui.transition.IPresenterTransition;
import com.evbetia.player.ui.transition.ITransitionDefinition;
import com.evbetia.player.ui.transition.ITransitionEndListener;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.view.IRegionView;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.util.IListener;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.time.CalendarLocalTimeProvider;
import com.evbetia.player.util.time.TimeProvider;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import kotlin.Lazy;

import org.apache.commons.lang.StringUtils;
import org.koin.java.KoinJavaComponent;

/**
 * Presenter for one playlist region; being ISizeable lets the region size reach the current item
 * presenter.
 */
public class PlaylistPresenter extends ModelPresenterBase<PlaylistModel> implements IPlaylistPresenter, ISizeable {

    /**
     * Presenter of the item shown or transitioning in; replaced in playNextItem and torn down
     * through destroyCurrentPresenter.
     */
    PlaylistItemPresenter<? extends PlaylistItem<?>> currentPresenter = null;
    /**
     * Item last assigned by assignNextItem; compared by identity with the next item, with skip
     * events and with triggers.
     */
    PlaylistItem<?> currentItem = null;
    /**
     * Elapsed realtime when the current item's transition started; 0 means no play time is waiting
     * to be charged, and getNextItem resets it to 0 after charging.
     */
    long playStartElapsedTime = 0;
    /**
     * Set when a new model loads during playback and the rebuild is deferred; cleared only by
     * updateFromModel.
     */
    boolean pendingUpdate = false;
    /**
     * True from the moment an item transition is invoked until onTransitionEnd accepts it; while
     * set, item switching is refused or delayed.
     */
    boolean transitionStarted = false;
    PlaylistRotator playlistRotator;
    IPresenterTransition itemTransition;
    List<OnPlaylistFinishListener> onPlaylistFinishListeners;
    List<IPlayListener> playListeners;

    /**
     * Resolved lazily through Koin; used only in onItemEnd to report a trigger whose creative has
     * finished playing.
     */
    private Lazy<EventsHandler> eventsHandler = KoinJavaComponent.inject(EventsHandler.class);

    /**
     * Last size received; each newly created item presenter is given these values in playNextItem.
     */
    int width =0, height=0;

    public PlaylistPresenter(ScreenPresenter screenPresenter) {
        this.screenPresenter = screenPresenter;
        // Both overrides use -1 as unset: overrideDuration applies only when above 0, and the
        // transition override only when 0 or more.
        this.overrideDuration = appContext.getSharedStore().getEnvConf().getLong("overridePlaylistItemDuration", -1L);
        this.overrideTransitionDuration = appContext.getSharedStore().getEnvConf().getLong("overridePlaylistTransitionDuration", -1L);
        this.updateOnlyAfterRoundFinish  = appContext.getSharedStore().isSchedulePlaylistUpdateOnPlaylistEnd();
        this.resetNextItemCountdown  = appContext.getSharedStore().getPrefResetNextItemCountdown();

        // create playlist scheduler
        scheduler = new PlaylistItemScheduler(
                new ScheduleUtils(new CalendarLocalTimeProvider()),
                this,
                new TimerProvider());
    }

    @Override
    public void setSize(int width, int height) {
        // Forwards only real size changes, and only to a current presenter that is itself
        // sizeable.
        if (width!=this.width  || height!=this.height) {
            this.width = width;
            this.height = height;
            if (currentPresenter instanceof ISizeable) ((ISizeable) currentPresenter).setSize(width, height);
        }
    }

    /**
     * Adds the main playlist key in front of the report; does nothing when there is no screen
     * presenter or model.
     */
    public void reportWidgetPlay(String playlistKey, String compositeCreativeKey, String mediaKey, String widgetName, int w, int h, String flags, long duration, int count, int clickCount, ImpressionData impressionData) {
        PlaylistModel model = getModel();
        if (screenPresenter!=null && model!=null) screenPresenter.reportWidgetPlay(model.getMainPlaylistKey(), playlistKey, compositeCreativeKey, mediaKey, widgetName, w, h, flags, duration, count, clickCount, impressionData);
    }

    public void reportItemPlay(String playlistKey, String creativeKey, long duration, int count, ImpressionData impressionData) {
        PlaylistModel model = getModel();
        if (screenPresenter!=null && model!=null) screenPresenter.reportItemPlay(model.getMainPlaylistKey(), playlistKey, creativeKey, duration, count, impressionData);
    }

    @Override
    public void reportEvent(String eventType, long count) {
        if (screenPresenter!=null) screenPresenter.reportEvent(eventType, count);

    }

    /**
     * Acts only on load completion, when no deferred rebuild is waiting and the model object was
     * actually replaced. A playing, loaded, unsuspended playlist keeps running and reloads now or
     * later. Any other state is stopped and rebuilt from scratch, optionally seeking back to the
     * last played item.
     */
    @Override
    protected void updateItemView(ModelUpdateInfo<? extends PlaylistModel> updateInfo) {
        if (isLogDebug()) logDebug("updateItemView");
        if (updateInfo.hasUpdateType(ModelUpdateInfo.LOAD_COMPLETE) && !pendingUpdate && getModel()!=getOldModel()) {
            boolean wasPlaying = isStarted();
            // Local copy shadows the field: true only if an earlier load completed and a rotator
            // still exists, meaning there is playback state to keep.
            boolean wasLoaded = this.wasLoaded && playlistRotator !=null;
            this.wasLoaded = true;
            if (wasLoaded && wasPlaying && !isSuspended) {
                if (wasPlaying) {
                    pendingUpdate = true;
                    // An immediate reload happens only when updates are not held to round end and
                    // no transition is running; otherwise onTransitionEnd sees pendingUpdate and
                    // reloads later.
                    if (!updateOnlyAfterRoundFinish && !transitionStarted) {
                        // Cancels the posted switch so it cannot fire against the old rotator
                        // after the rebuild.
                        clearSchedule();
                        if (isLogTrace()) logTrace("updateItemView: start update immediately");
                        updateFromModelAndPlay();
                    } else {
                        if (isLogDebug()) {
                            if (transitionStarted) {
                                logDebug("updateItemView: playlist is in transition, will reload on transition end");
                            } else {
                                logDebug("updateItemView: updateOnlyAfterRoundFinish=true, will reload on round end");
                            }
                        }
                    }
                } else {
                    stopPlay();
                    updateFromModel();
                }
            } else {
                // stopPlay drops the rotator, transition and presenter; updateFromModel then
                // builds a fresh rotator over the new model.
                stopPlay();
                updateFromModel();

                // The recent keys are written by playNextItem through setRecentPlaylistItem, so
                // the rebuilt rotator can continue where the old one was.
                if (appContext.getSharedStore().isResumePlaylist() && getModel().getRecentPlaylistKey()!=null) {
                    String resumePlaylistKey = getModel().getRecentPlaylistKey();
                    String resumeItemKey = getModel().getRecentPlaylistItemKey();
                    playlistRotator.seekTo(resumePlaylistKey, resumeItemKey);
                }

                // Restarts only if the playlist had been running before the load.
                if (wasPlaying) {
                    startPlay();
                }
            }
        }
    }

    /**
     * Builds a new rotator over the current model and clears the deferred-update flag, since the
     * new model is now in use.
     */
    private void updateFromModel() {
        playlistRotator = new PlaylistRotator(getModel());
        pendingUpdate = false;
    }

    /**
     * Reload during playback: a forced switch plays from the new rotator at once, ignoring any
     * auto duration. The scheduler is unregistered first so that the old model's playlists do not
     * stay registered next to the new ones.
     */
    private void updateFromModelAndPlay() {
        updateFromModel();
        playNextItem(true);

        // reschedule playlist scheduler
        scheduler.unregister();
        scheduler.register(getModel().getPlaylists());

    }

    @Override
    public void start() {
        // Guards against a double start; the skip listener is attached after playback begins and
        // detached in stop before playback is torn down.
        if (!isStarted()) {
            super.start();
            startPlay();
            getModel().skipCreativeEvent.addListener(onSkipItem);
        }
    }

    @Override
    public void stop() {
        if (isStarted()) {
            getModel().skipCreativeEvent.removeListener(onSkipItem);
            stopPlay();
            super.stop();
        }
    }

    /**
     * Creates a fresh transition and resets the status counters, where index (0, -1) means nothing
     * is playing. The first item is posted at once unless suspended. The scheduler is registered
     * even when the main playlist is empty.
     */
    protected void startPlay() {
        if (playlistRotator ==null) updateFromModel();
        itemTransition = Platform.UI.createPresenterTransition(getScreenColor());
        appContext.getPlayerStatus().setPlayItemIndex(0, -1);
        appContext.getPlayerStatus().setPlayRoundCount(0);

        if (!getModel().getMainPlaylistItems().isEmpty()) {
            if (isLogDebug()) {
                logDebug("startPlay");
                if (playlistRotator !=null) logDebug(playlistRotator.getItemsLog());
            }
            // A zero delay makes scheduleNextItemIn run the switch synchronously instead of
            // posting it.
            if (!isSuspended) scheduleNextItemIn(0L); //schedule first item immediately
        }

        // schedule playlist items
        scheduler.register(getModel().getPlaylists());
    }

    /**
     * Tears down in order: item views, the posted switch, the item presenter, the transition, the
     * rotator and the scheduler registrations. The started state is left alone; stop calls
     * super.stop afterwards.
     */
    protected void stopPlay() {
        if (getPresenterView()!=null)   getPresenterView().removeAllViews();

        clearSchedule();
        destroyCurrentPresenter();
        currentItem = null;
        if (isLogDebug()) logDebug("stopPlay");
        if (itemTransition!=null) {
            itemTransition.reset();
            itemTransition = null;
        }

        if (playlistRotator !=null) {
            playlistRotator.reset();
            playlistRotator = null;
        }
        // Prevents the next getNextItem from charging stale play time to the rotator.
        playStartElapsedTime = 0;

        // unregister all scheduler items
        scheduler.unregister();
    }

    /**
     * While set, startPlay posts no first item and updateItemView takes the full-rebuild path.
     */
    boolean isSuspended = false;

    /**
     * Removes the current item but keeps the rotator and transition, so resume continues with the
     * item after the one that was showing.
     */
    public void suspend() {
        if (!isSuspended) {
            if (getPresenterView()!=null)   getPresenterView().removeAllViews();
            clearSchedule();
            destroyCurrentPresenter();
            currentItem = null;
            isSuspended = true;
        }
    }

    public void resume() {
        if (isSuspended) {
            isSuspended = false;
            // Forced, so no auto duration can hold the switch back.
            playNextItem(true);
        }
    }

    private void destroyCurrentPresenter() {
        destroyItemPresenter(currentPresenter);
        currentPresenter = null;
    }

    /**
     * Stops the presenter, detaches its view and destroys it. Any Throwable is logged instead of
     * thrown, so the playlist's own teardown still completes.
     */
    protected void destroyItemPresenter(IModelPresenter<?> itemPresenter) {
        if (itemPresenter!=null) {
            if (isLogDebug()) logDebug("stopping and removing view " + itemPresenter.getClass().getSimpleName() + " " + (itemPresenter.getModel()!=null ? itemPresenter.getModel().getDisplayName() : ""));
            try {
                itemPresenter.stop();
                if (itemPresenter.getView()!=null) getPresenterView().removeView(itemPresenter.getView());
                itemPresenter.destroy();
            } catch (Throwable t) {
                logError("error destroying presenter "+itemPresenter.getClass().getSimpleName(), t);
            }
        }

    }

    /**
     * The list is created lazily with capacity 1; the same listener can be added more than once.
     */
    public void addOnFinishListener(OnPlaylistFinishListener finishListener) {
        if (onPlaylistFinishListeners==null) onPlaylistFinishListeners = new ArrayList<>(1);
        onPlaylistFinishListeners.add(finishListener);
    }

    public void removeOnFinishListener(OnPlaylistFinishListener finishListener) {
        if (onPlaylistFinishListeners!=null) onPlaylistFinishListeners.remove(finishListener);
    }

    public void addPlayListener(IPlayListener playListener) {
        if (playListeners==null) playListeners = new ArrayList<>(1);
        playListeners.add(playListener);
    }

    public void removePlayListener(IPlayListener playListener) {
        if (playListeners!=null) playListeners.remove(playListener);
    }

    public interface OnPlaylistFinishListener {
        /**
         *
         * @return true to continue playing, false to stop
         */
        boolean onPlaylistFinish(PlaylistPresenter forPresenter);


        /**
         * Called on every item change; returning false stops playback in assignNextItem.
         */
        boolean onPlaylistItemFinish(PlaylistPresenter forPresenter);
    }

    /**
     * Held in a field so that stop removes the same listener instance that start added.
     */
    private final IListener<PlaylistItem<?>, String> onSkipItem = this::onSkipItemHandler;
    private void onSkipItemHandler(PlaylistItem<?> item, String reason) {
        logDebug("onSkipHandler " + (item != null ? item.getDisplayName() : null) + ", " + reason);
        // Acts only on a skip of the current item with a reason; the switch is forced and run
        // through appContext on the UI thread.
        if (item == currentItem && item != null && reason != null) {
            logDebug("onSkipHandler skip to next " + item.getDisplayName());
            appContext.runOnUIThread(() -> playNextItem(true));
        } else {
            String itemName = (item != null) ? item.getDisplayName() : null;

            if (item != currentItem) {
                logInfo("onSkipHandler: ignoring skip of different item " + itemName + " " + reason);
            } else if (reason != null) {
                logInfo("onSkipHandler: ignoring skip for null item " + reason);
            } else {
                logInfo("onSkipHandler: ignoring skip " + itemName + " for null reason");
            }
        }
    }

    /**
     * Every finish listener is called even after one returns false; the result is false if any of
     * them returns false. Play listeners are notified and the round counter is incremented either
     * way.
     */
    protected boolean onPlaylistEnd() {
        boolean result = true;
        if (onPlaylistFinishListeners!=null && !onPlaylistFinishListeners.isEmpty()) {
            for (OnPlaylistFinishListener finishListener : onPlaylistFinishListeners) {
                boolean continuePlay = finishListener.onPlaylistFinish(this);
                if (!continuePlay) result = false;
            }
        }
        if (playListeners!=null && !playListeners.isEmpty()) {
            for (IPlayListener playListener : playListeners) {
                playListener.onPlayListRoundComplete(this);
            }
        }
        appContext.getPlayerStatus().incrementPlayRoundCount();
        return result;
    }

    protected boolean onItemEnd() {
        PlaylistItemTrigger trigger = playlistRotator.getPlaylistItemTrigger();
        // Fires once per trigger: only when the trigger was activated, has not been marked as
        // finished and targets the item that just ended.
        if ((trigger!=null) && trigger.isTriggered() && !trigger.isFinishedPlay() && currentItem==trigger.getPlaylistItem()) {
            trigger.setFinishedPlay(true);
            eventsHandler.getValue().onTrigger(trigger);
        }

        boolean result = true;
        if (onPlaylistFinishListeners!=null && !onPlaylistFinishListeners.isEmpty()) {
            for (OnPlaylistFinishListener finishListener : onPlaylistFinishListeners) {
                boolean continuePlay = finishListener.onPlaylistItemFinish(this);
                if (!continuePlay) result = false;
            }
        }
        if (playListeners!=null && !playListeners.isEmpty()) {
            for (IPlayListener playListener : playListeners) {
                playListener.onItemCompleting(screenPresenter, this, currentPresenter);
            }
        }
        return result;
    }

    /**
     * End handling runs only when an item was playing and a different one follows. Round-end
     * handling runs only if the item handlers allowed continuing and the rotator reports a
     * finished round. At the first play, currentItem is null, so this returns true with no
     * callbacks.
     */
    protected boolean onNextItem(PlaylistItem<?> nextItem) {
        boolean result = true;
        if (currentItem!=null && nextItem!=currentItem) {
            result = onItemEnd();
            if (playlistRotator.isRoundFinished() && result) result = onPlaylistEnd();
        }
        return result;
    }


    protected PlaylistItem<?> getNextItem() {
        // Charges the time shown so far to the active item rotator before advancing. For example,
        // a start at 10000 ms and a call at 25000 ms add 15000 ms.
        if (playStartElapsedTime >0 && playlistRotator.getItemRotator()!=null) {
            long playDuration = TimeProvider.elapsedRealtime()-playStartElapsedTime;
            playlistRotator.addPlayTime(playDuration, playlistRotator.getItemRotator());
            playStartElapsedTime = 0;
            updateDebugRotatorStatus();
        }
        playlistRotator.nextItem();
        PlaylistItem<?> nextItem = playlistRotator.getItem();
        nextItem = skipUnplayableItems(nextItem);
        // Status is updated only on a real change. When the same item comes back and is not
        // allowed to play, null is returned, so assignNextItem clears the presenter and retries in
        // 10 s.
        if (nextItem!=currentItem) {
            appContext.getPlayerStatus().setPlayItemLastChangeTime();
            PlaylistItemRotator itemRotator = playlistRotator.getItemRotator();
            if (itemRotator!=null) {
                appContext.getPlayerStatus().setPlayItemIndex(itemRotator.getPlaylistIndex(), itemRotator.getItemIndex());
            } else {
                appContext.getPlayerStatus().setPlayItemIndex(0, -1);
            }
        } else {
            if (nextItem!=null && !nextItem.isAllowedToPlay()) nextItem = null;
        }
        return nextItem;
    }

    /**
     * An item is unplayable if it has a skip reason, or if incomplete items are to be skipped and
     * it is not fully loaded. The walk moves forward until it finds a playable item, reaches
     * currentItem, or comes back to the first item checked. If it ends on an incomplete item, the
     * current item is kept instead, and downloads may be retried.
     */
    private PlaylistItem<?> skipUnplayableItems(PlaylistItem<?> nextItem) {
        boolean skipIncomplete = appContext.getSharedStore().isSkipIncompleteSlides();
        if (nextItem!=null && (skipIncomplete && !nextItem.isCompletelyLoaded() || nextItem.getSkipReason() != null)) {
            boolean notifyOnSkip = appContext.getSharedStore().isNotifyOn() && appContext.getSharedStore().isSkipIncompleteSlidesNofity();
            PlaylistItem<?> nextFirstItem = nextItem;
            // && binds tighter than ||, so this reads as (skipIncomplete && not loaded) || has a
            // skip reason.
            while (nextItem!=null && nextItem!=currentItem && (skipIncomplete && !nextItem.isCompletelyLoaded() || nextItem.getSkipReason() != null)) {
                if (nextItem.getSkipReason() == null) {
                    showIncompleteNotification(nextItem);
                } else if (notifyOnSkip) {
                    showNotification("'" + nextItem.getCreativeLabel() + "' is skipped, " + nextItem.getSkipReason());
                }
                nextItem.activateUpdateIfExpired();
                playlistRotator.nextItem();
                nextItem = playlistRotator.getItem();
                // Ends the walk when the rotator returns the first item checked, so a playlist
                // with no playable item does not loop here.
                if (nextItem == nextFirstItem) break;
            }
            if (skipIncomplete && nextItem!=null && !nextItem.isCompletelyLoaded()) {
                // Retries by hand only when automatic retry is off, the player is online and the
                // item's loading has finished.
                if (!appContext.getSharedStore().isRetryFailedDownloads() && !appContext.getSharedStore().isWorkingOffline() && nextItem.isLoadingElementsFinished()) {
                    nextItem.retryFailedDownloads();
                }
                // Falls back to the item already playing, which may be null; getNextItem then
                // treats it as a repeat.
                nextItem = currentItem;
            }
        }
        return nextItem;
    }

    private void showIncompleteNotification(PlaylistItem<?> item) {
        // Builds the text when debug logging or the notify flag is on, but shows it on screen only
        // when the notify flag is on.
        if (isLogDebug() || appContext.getSharedStore().isSkipIncompleteSlidesNofity()) {
            StringBuilder notification = new StringBuilder("Skipping incomplete item ");
            notification.append(item.getDisplayName());
            String itemError = item.getErrorText();
            if (!StringUtils.isEmpty(itemError)) {
                notification.append(" - item error ");
                notification.append(itemError);
            } else {
                // Without an item error, the message counts load elements, for example ", loaded
                // 3/5, 1 errors: [label - text]", with each element error shortened to 246
                // characters.
                List<ModelLoadInfo> loadingList = new ArrayList<>();
                item.getLoadingElements(loadingList);
                int totalCount = 0, completeCount = 0, errorCount = 0;
                List<String> errorInfo = new ArrayList<>();

                for (ModelLoadInfo loadInfo : loadingList) {
                    totalCount++;
                    // Statuses other than COMPLETE and ERROR count only toward the total.
                    switch (loadInfo.getStatus()) {
                        case COMPLETE:
                            completeCount++;
                            break;
                        case ERROR:
                            errorCount++;
                            errorInfo.add(loadInfo.getLabel() + " - " + Strings.ellipsis(loadInfo.getElement().getErrorText(), 246));
                            break;
                    }
                }
                notification.append(", loaded ");
                notification.append(completeCount);
                notification.append("/");
                notification.append(totalCount);
                if (errorCount > 0) {
                    notification.append(", ");
                    notification.append(errorCount);
                    notification.append(" errors: ");
                    notification.append(errorInfo.toString());
                }
            }
            String notificationText = notification.toString();
            logDebug(notificationText);
            if (appContext.getSharedStore().isSkipIncompleteSlidesNofity()) showNotification(notificationText);
        }
    }

    /**
     * Debug only. Writes one summary line, then one line per item rotator: the first is labelled
     * main, and the others "ad N" padded to 15 characters. Channel time is shown in whole minutes
     * by integer division, so 150000 ms gives 2m.
     */
    private void updateDebugRotatorStatus() {
        if (isLogDebug()) {
            DecimalFormat dc = new DecimalFormat("0.000");
            StringBuilder rotatorLog = new StringBuilder();
            rotatorLog.append("\nPL Rotator ");
            rotatorLog.append(" (ref " + playlistRotator.getTotalChannelTime() / 60000L + "m)");
            rotatorLog.append(" slot: 1.000");
            rotatorLog.append(", played: ");
            rotatorLog.append(PlayerStatus.formatDurationTime(playlistRotator.getTotalPlayTime()));
            rotatorLog.append("\n");
            int i = 0;
            for (PlaylistItemRotator itemRotator : playlistRotator.getRotatorItems()) {
                rotatorLog.append((i == 0 ? "         main " : StringUtils.rightPad("         ad " + i, 15)));
                rotatorLog.append(" (ref " + itemRotator.getChannelTime() / 60000L + "m)");
                rotatorLog.append(" slot: " + dc.format(itemRotator.getChannelTimeSlot()));
                rotatorLog.append(", played: " + PlayerStatus.formatDurationTime(itemRotator.getTotalTime()));
                rotatorLog.append((itemRotator.isTimeslotUnderrun(playlistRotator.getTotalPlayTime()) ? " (under-run)" : ""));
                rotatorLog.append("\n");
                i++;
            }
            appContext.getPlayerStatus().setRotatorStatus(rotatorLog.toString());
        }

    }

    private void clearSchedule() {
        // Removes only the posted nextPlayInvoker; this needs the presenter view to exist.
        getPresenterView().removeCallbacks(nextPlayInvoker);
    }

    public void resetNextItemCountdown() {
        // Restarts the countdown with the full item duration, for example 10 s giving 10000 ms, or
        // 3000 ms with no item. It is skipped during a transition, when the preference is off, or
        // when the last delay was the 1 ms of a manual slide switch.
        if (!transitionStarted && lastScheduleNextItemDelay != 1L && resetNextItemCountdown) {
            long duration = (currentItem != null) ? currentItem.duration * 1000 : 3000;
            scheduleNextItemIn(duration);
        }
    }

    void scheduleNextItemIn(long delayMs) {
        scheduleNextItemIn(delayMs, false);
    }

    /**
     * Scheduling during a transition is logged and pushed back by 3000 ms. A non-zero delay is
     * posted on the view. A zero delay runs at once, forced calls going straight to
     * playNextItem(true) past any auto duration. Because the delay is recorded after a synchronous
     * run, a zero delay overwrites whatever delay that run recorded.
     */
    void scheduleNextItemIn(long delayMs, boolean forced) {
        if (transitionStarted) {
            logError("scheduleNextItemIn while in transition", new Exception("schedule next item in transition is not allowed"));
            delayMs += 3000L;
            if (appContext.getSharedStore().isNotifyOn()) showNotification("schedule next item is not allowed in transition, please submit a bug report");
        }
        clearSchedule();
        if (isStarted()) {
            logTrace("scheduling next item in " + delayMs);
            if (delayMs != 0) getPresenterView().postDelayed(nextPlayInvoker, delayMs);
            else if (forced) playNextItem(forced); else nextPlayInvoker.run();
            lastScheduleNextItemDelay = delayMs;
        }
    }

    /**
     * Display time is the item duration capped by the rotator's breakpoint interval and raised to
     * at least 3 s. The elapsed transition time and 50 ms are subtracted, the result is raised to
     * 1 s unless an override replaces it. Example: 10 s, 800 ms transition gives 9150 ms; 2 s,
     * 2500 ms transition gives 3000-2550 = 450, raised to 1000 ms.
     */
    protected void scheduleNextItem(long subtractDuration) {
        long duration = getNextItemDurationMilliseconds();
        if (playlistRotator.getBreakpointInterval()>0 && duration>playlistRotator.getBreakpointInterval()) duration = playlistRotator.getBreakpointInterval();
        if (duration < 3*1000L) {
            duration = 3*1000L;
            logWarning("duration '" + duration + "' is less than 3s, setting to 3s, playlist item " + currentItem.getLogCreativeKey());
        }
        duration -= subtractDuration;
        duration -= 50;
        if (overrideDuration > 0) duration = overrideDuration;
        if (duration < 1000 && overrideDuration <= 0) {
            logWarning("actual duration '" + duration + "' is less than 1s, setting to 1s, playlist item " + currentItem.getLogCreativeKey());
            duration = 1000L;
        }
        scheduleNextItemIn(duration);
    }

    /**
     * Get item duration
     * check item scheduling config first and use item duration if not set
     * @return item duration in millis
     */
    private long getNextItemDurationMilliseconds() {
        // Defaults to 3 seconds without an item. A positive scheduled duration is already in
        // milliseconds and is returned as is; the item's own duration is in seconds and is
        // multiplied by 1000.
        long duration = 3L;
        if (currentItem != null) {
            long scheduledDuration = PlaylistItemScheduleUtils.calculateScheduledDurationMillis(currentItem);
            if (scheduledDuration > 0) {
                return scheduledDuration;
            } else {
                duration = currentItem.getDuration();
            }
        }
        return  1000L * duration;
    }

    /**
     * A single listener instance, passed to every transition so onTransitionEnd receives its
     * callbacks.
     */
    protected final ITransitionEndListener transitionEndListener = this::onTransitionEnd;

    /**
     * One Runnable instance, so removeCallbacks in clearSchedule can match it; unforced, so a
     * presenter's auto duration is respected.
     */
    private final Runnable nextPlayInvoker = () -> playNextItem(false);


    /**
     * Returns true only when currentItem was set to a new item, or to the same VideoItem, which is
     * replayed with a fresh presenter. Null clears the presenter and retries in 10 s. The same
     * non-video item keeps showing and retries in 10 s. A veto from the end handlers stops the
     * playlist.
     */
    protected boolean assignNextItem() {
        if (transitionStarted) {
            logError("assignNextItem is called while in transition", new Exception("assignNextItem is not allowed in transition"));
            return false;
        }
        PlaylistItem<?> nextItem = getNextItem();
        if (!onNextItem(nextItem)) {
            if (isLogDebug()) logDebug("playNextItem: stop requested by item end handler");
            stop();
            currentItem = null;
            return false;
        }
        if (nextItem!=currentItem || nextItem instanceof VideoItem) {
            if (nextItem==null) {
                destroyCurrentPresenter();
                currentItem = null;
                scheduleNextItemIn(10000);
                return false;
            } else {
                currentItem = nextItem;
                return true;
            }
        } else {
            scheduleNextItemIn(10000);
            return false;
        }
    }

    /**
     * Limits the "no next item" debug log to once per run of misses; reset by each successful
     * switch.
     */
    boolean noNextItemLogged = false;

    protected void playNextItem(boolean force) {
        if (!isStarted()) {
            if (isLogTrace()) logTrace("playNextItem: playlist is stopped, skip");
            return;
        }

        if (transitionStarted) {
            logError("playNextItem is called while in transition", new Exception("playNextItem is not allowed in transition"));
            if (appContext.getSharedStore().isNotifyOn())
                showNotification("playNextItem is not allowed in transition, please submit a bug report");
            return;
        }
        boolean logDebug = isLogDebug();
        // Only unforced switches ask the presenter. A positive value postpones the switch and asks
        // again after that delay, for example 5000 ms later. Long.MAX_VALUE waits until a call
        // with force set.
        long autoDuration = (!force && currentPresenter != null) ? currentPresenter.getAutoDuration(): 0;
        if (autoDuration > 0) {
            clearSchedule();
            if (autoDuration != Long.MAX_VALUE) {
                if (logDebug) logDebug("item auto duration: item switch extended to " + autoDuration);
                scheduleNextItemIn(autoDuration);
            } else {
                if (logDebug) logDebug("item auto duration: item switch extended until explicit trigger");
            }
            return;
        }

        if (assignNextItem() && currentItem != null)
        {
            PlaylistItemPresenter<?> oldPresenter;
            noNextItemLogged = false;
            // Stored in the model so updateItemView can seek back here after a rebuild when
            // resuming is enabled.
            getModel().setRecentPlaylistItem(currentItem.getPlaylistKey(), currentItem.getCreativeKey());
            if (isLogDebug()) logDebug("playNextItem: creating next presenter " + currentItem.getLogCreativeKey());
            oldPresenter = currentPresenter;
            currentPresenter = createPresenter(currentItem);
            if (currentPresenter instanceof ISizeable) ((ISizeable) currentPresenter).setSize(width, height);
            IRegionView itemView;
            // If view creation fails, an ErrorItemPresenter takes over the slot; its own view
            // creation is not guarded.
            try {
                itemView = (IRegionView) currentPresenter.createModelView(getPresenterView(), currentItem);
            } catch (Exception ex) {
                logError("error creating view for "+currentItem.getType()+" "+currentItem.getLogCreativeKey()+" item, creating error view", ex);
                currentPresenter = new ErrorItemPresenter(this, ex.getMessage());
                itemView = (IRegionView) currentPresenter.createModelView(getPresenterView(), currentItem);
            }
            // The new view starts fully transparent for the transition to bring in. It gets the
            // screen-colour transition background only when it has none of its own.
            itemView.setAlpha(0.0f);
            if (itemView.getBackground()==null) {
                Platform.UI.setTransitionBackgound(itemView, getScreenColor());
            }
            getPresenterView().addView(itemView);

            ITransitionDefinition transition;
            transition = getPlayTransition(currentItem);
            if (isLogDebug()) logDebug("playNextItem: starting transition "+ currentItem.getLogCreativeKey());
            // Timed from the transition start, so the play time charged in getNextItem includes
            // the transition.
            playStartElapsedTime = TimeProvider.elapsedRealtime();
            // Set before invoke, so an end callback, even one made synchronously, passes the
            // transitionStarted check in onTransitionEnd.
            transitionStarted = true;

            if (playListeners!=null && !playListeners.isEmpty()) {
                for (IPlayListener playListener : playListeners) {
                    playListener.onItemStarting(screenPresenter, this, currentPresenter);
                }
            }
            itemTransition.invoke(getPresenterView(), transitionEndListener, transition, oldPresenter, currentPresenter);
        } else {
            if (!noNextItemLogged && logDebug) logDebug("playNextItem: no next item to play");
            noNextItemLogged = true;
        }
    }

    /**
     * Uses the trigger's own transition only when the rotator's item trigger targets this item and
     * carries a conf. The duration becomes the smaller non-negative value of the trigger and the
     * override: override -1 with trigger 500 gives 500; override 300 with trigger 500 gives 300.
     */
    private ITransitionDefinition getPlayTransition(PlaylistItem<?> currentItem) {
        TransitionConf itemTransitionConf = null;
        long overrideDuration = overrideTransitionDuration;

        PlaylistItemRotator playlistItemRotator = playlistRotator.getItemRotator();
        if (playlistItemRotator!=null && playlistItemRotator.getItemTrigger()!=null) {
            PlaylistItemTrigger playlistItemTrigger = playlistItemRotator.getItemTrigger();
            if (playlistItemTrigger.getPlaylistItem() == currentItem && playlistItemTrigger.getTransitionConf()!=null) {
                itemTransitionConf = playlistItemTrigger.getTransitionConf();
                if (itemTransitionConf.duration>=0 && (overrideDuration<0 || itemTransitionConf.duration<overrideDuration)) {
                    // use the smaller duration
                    overrideDuration = itemTransitionConf.duration;
                }
                itemTransitionConf = TransitionConf.DEFAULT.from().from(itemTransitionConf).setDuration(overrideDuration).build();
            }
        }
        return createTransitionDefinition(itemTransitionConf, overrideDuration);
    }

    private ITransitionDefinition createTransitionDefinition(TransitionConf itemTransitionConf, long overrideDuration) {
        ITransitionDefinition transition;
        String transitionType = appContext.getSharedStore().getPlaylistItemsTransitionType();
        // Without a trigger conf, the definition is built from the override duration, the screen
        // presenter's size and the configured transition type.
        if (itemTransitionConf == null) {
            transition = itemTransition.createDefinition(overrideDuration, screenPresenter.height, screenPresenter.width, transitionType);
        } else {
            transition = itemTransition.createDefaultDefinition(itemTransitionConf);
        }
        return transition;
    }

    /**
     * overrideDuration above 0 replaces the computed item display time in scheduleNextItem;
     * overrideTransitionDuration below 0 means unset.
     */
    final long overrideDuration;
    final long overrideTransitionDuration;
    private final boolean updateOnlyAfterRoundFinish;
    /**
     * Read once in the constructor; used only by resetNextItemCountdown.
     */
    boolean resetNextItemCountdown;
    private PlaylistItemScheduler scheduler;

    /**
     * Normal handling requires a running playlist, a transition ending on the current presenter,
     * and the flag still set. The old presenter is hidden and destroyed, a deferred reload runs if
     * due, otherwise the new presenter is started and the next switch is scheduled. The transition
     * duration is passed on and taken off the item's display time.
     */
    protected void onTransitionEnd(IModelPresenter<?> fromPresenter, IModelPresenter<?> toPresenter, long duration, boolean toWasStarted) {
        boolean needsReload;
        if (isStarted() && toPresenter==currentPresenter && transitionStarted) {
            transitionStarted = false;
            if (fromPresenter!=null) {
                if (isLogTrace()) logTrace("onTransitionEnd - hide old view");
                if (fromPresenter.getView() != null) fromPresenter.getView().setVisible(false);

                destroyItemPresenter(fromPresenter);
            }
            // Example: with pendingUpdate set and updates held to round end, a reload happens only
            // once the rotator reports a finished round.
            boolean reloadImmediate = pendingUpdate && !updateOnlyAfterRoundFinish;
            boolean reloadAfterRound = pendingUpdate && updateOnlyAfterRoundFinish && playlistRotator.isRoundFinished();
            needsReload = reloadImmediate || reloadAfterRound;
            if (needsReload) {
                updateFromModelAndPlay();
            } else {
                if (isLogDebug()) logDebug("onTransitionEnd - starting next presenter");
                if (!toWasStarted) toPresenter.start();

                if (playListeners!=null && !playListeners.isEmpty()) {
                    for (IPlayListener playListener : playListeners) {
                        playListener.onItemStarted(screenPresenter, this, currentPresenter);
                    }
                }
                PlaylistItemTrigger triggeredItem = playlistRotator.getPlaylistItemTrigger();
                // A ready, unscheduled trigger gets a 100 ms switch instead of the normal item
                // time; marking it scheduled keeps later transition ends from scheduling it again.
                if (triggeredItem!=null && triggeredItem.isReadyForPlay() && !triggeredItem.isScheduled() && getView()!=null) {
                    if (isLogDebug()) logDebug("onTransitionEnd = scheduling triggered creative "+triggeredItem.getPlaylistItem()+" to be executed in 100ms");
                    triggeredItem.setScheduled(true);
                    scheduleNextItemIn(100L);
                } else {
                    scheduleNextItem(duration);
                }
            }
        } else {
            // Clears the flag so later switching is not blocked, and destroys only presenters that
            // are no longer current; the current one is left to stopPlay or destroy.
            transitionStarted = false;
            logError("onTransitionEnd: playlist is not playing, skip");
            if (fromPresenter!=null && fromPresenter != currentPresenter) { // destroy presenters that are no longer current
                logWarning("onTransitionEnd: destroying orphan fromPresenter "+fromPresenter);
                fromPresenter.destroy();
            }
            if (toPresenter!=null && toPresenter != currentPresenter) {
                logWarning("onTransitionEnd: destroying orphan toPresenter "+toPresenter);
                toPresenter.destroy();
            }
        }
    }

    @Override
    public void destroy() {
        // Base destroy runs first, then the item presenter is stopped, detached and destroyed.
        super.destroy();
        destroyCurrentPresenter();

    }


    public PlaylistItemPresenter<?> createPresenter(PlaylistItem<?> item) {
        // Delegates to the factory singleton, which picks the presenter for the item.
        return PlaylistItemFactory.instance().createPresenter(this, item);
    }

    public ScreenPresenter getScreenPresenter() {
        return screenPresenter;
    }

    @Override
    public void onEvent(PlaylistItemTrigger playlistItemTrigger, boolean doNotReport) {
        if (getView()!=null) {
            getView().post(() -> {
                PlaylistItem<?> triggeredCreative = playlistItemTrigger.getPlaylistItem();

                boolean currentItemIgnorePriority = currentItem == null
                        || !currentItem.getIgnoreEventsWhilePlaying()
                        || (playlistItemTrigger.isForced())
                        || triggeredCreative != null && triggeredCreative.getSlidePriority()>currentItem.getSlidePriority();
                if (currentItemIgnorePriority) {
                    if (!doNotReport) {
                        reportEvent(playlistItemTrigger.getEventType(), 1L);
                    }
                    if (triggeredCreative != null && "popup".equals(triggeredCreative.type)) {
                        getScreenPresenter().showItemPopup(triggeredCreative);
                    } else {
                        displayOutOfBandCreative(playlistItemTrigger);
                    }
                }
            });
        }
    }

    protected void displayOutOfBandCreative(PlaylistItemTrigger playlistItemTrigger) {
        // An active, unforced, uncompleted trigger for the same creative is kept unless the new
        // one has higher priority. Otherwise the new trigger replaces it in the rotator and,
        // outside a transition, switches at once, forced as the trigger says. During a transition,
        // onTransitionEnd later picks up the stored trigger.
        PlaylistItemTrigger currentTrigger = playlistRotator.getPlaylistItemTrigger();

        boolean priorityHigher = (playlistItemTrigger!=null && currentTrigger!=null && playlistItemTrigger.getPlaylistItem()!=null &&
                              currentTrigger.getPlaylistItem()!=null && playlistItemTrigger.getPlaylistItem().getSlidePriority()>currentTrigger.getPlaylistItem().getSlidePriority());

        if (playlistItemTrigger!=null && currentTrigger!=null && !playlistItemTrigger.isForced() && playlistItemTrigger.getPlaylistItem()==currentTrigger.getPlaylistItem() && !currentTrigger.isCompleted() && !priorityHigher) {
            if (isLogDebug()) logDebug("not updating PlaylistItemTrigger in playlist rotator");
        } else {
            playlistRotator.setPlaylistItemTrigger(playlistItemTrigger);
            if (!transitionStarted && !playlistItemTrigger.isScheduled() && getView()!=null) {
                if (isLogDebug()) logDebug("Scheduling triggered creative "+playlistItemTrigger.getPlaylistItem()+" to be executed immediately");
                if (transitionStarted)
                    logError("displayOutOfBandCreative in transition");
                playlistItemTrigger.setScheduled(true);
                scheduleNextItemIn(0L, playlistItemTrigger.isForced());
            } else {
                if (isLogDebug()) logDebug(
                    "not scheduling playlist item: " +
                        "transitionStarted=" + transitionStarted +
                        ", !newTrigger.isScheduled()=" + !playlistItemTrigger.isScheduled()
                );
            }
        }
    }

    public void switchToNextSlide() {
        // The 1 ms delay marks a manual switch, which resetNextItemCountdown checks for. It runs
        // through nextPlayInvoker, so an auto duration can still hold it.
        if (!transitionStarted) scheduleNextItemIn(1L);
    }

    public void switchToPrevSlide() {
        // Moves the rotator back before the same 1 ms switch; skipped during a transition or
        // without a rotator.
        if (!transitionStarted && playlistRotator != null) {
            playlistRotator.skipBackward();
            scheduleNextItemIn(1L);
        }
    }

    public void pauseSlide() {}

    public void resumeSlide() {}

    public PlaylistItemPresenter<? extends PlaylistItem<?>> getCurrentItemPresenter() {
        return currentPresenter;
    }

    /**
     * Field initialisers run before the constructor body, so appContext is already set when the
     * constructor reads the overrides.
     */
    final IAppContext appContext = AppContext.getInstance();
    final ScreenPresenter screenPresenter;
    /**
     * Starts at -1; holds the last delay passed to scheduleNextItemIn, where 1 means a manual
     * slide switch is pending.
     */
    long lastScheduleNextItemDelay = -1;
    /**
     * Set by the first completed load in updateItemView; with an existing rotator, it selects the
     * keep-playing path there.
     */
    boolean wasLoaded = false;
}
