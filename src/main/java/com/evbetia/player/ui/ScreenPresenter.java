/*
 * Plays one screen's playlist by turning each item picked by a PlaylistRotator, built from the
 * ScreenModel, into an item presenter whose view is added to this presenter's view and revealed
 * through a platform transition. Item switches are timed by posting nextPlayInvoker (and
 * onFinishInvoker slightly earlier) on the presenter view; each switch goes through
 * assignNextItem, playNextItem and then onTransitionEnd, which destroys the outgoing presenter,
 * starts the new one and schedules the following switch. transitionController records whether a
 * transition is in flight, and most entry points refuse or delay work while it is. Model reloads
 * arriving mid-play are held in pendingUpdate until a transition or round ends. Schedule starts
 * and events arrive as triggers that are pushed into the rotator and played out of turn.
 */
package com.evbetia.player.ui;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.event.PlaylistItemTrigger;
import com.evbetia.player.app.report.ImpressionData;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.PlaylistItemRotator;
import com.evbetia.player.model.PlaylistRotator;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.item.VideoItem;
import com.evbetia.player.model.item.schedule.IPlaylistItemScheduler;
import com.evbetia.player.model.item.schedule.PlaylistItemsTimerScheduler;
import com.evbetia.player.model.item.schedule.models.Schedule;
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
import com.evbetia.player.util.Objects;
import com.evbetia.player.util.Strings;

import java.util.ArrayList;
import java.util.List;

import kotlin.Lazy;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.koin.java.KoinJavaComponent;

/**
 * Presenter for playlist inside a screen
 */

public class ScreenPresenter extends ModelPresenterBase<ScreenModel> implements IPlaylistPresenter, IStartStopSchedule, ISizeable {

    /**
     * Registered via addOnFinishListener; returning false from either method makes assignNextItem
     * stop this presenter instead of showing the next item.
     */
    public interface OnPlaylistFinishListener {
        boolean onPlaylistFinish(ScreenPresenter screenPresenter);

        boolean onPlaylistItemFinish(ScreenPresenter screenPresenter);
    }

    /**
     * Set in playNextItem before the transition starts, so while a transition runs the outgoing
     * presenter is held only by transitionController and the transition call.
     */
    PlaylistItemPresenter<? extends PlaylistItem<?>> currentPresenter = null;
    IPresenterTransition transition;
    PlaylistItem<?> currentItem = null;

    /**
     * Built from the model by updateFromModel and set to null by stopPlay;
     * displayOutOfBandCreative and switchToPrevSlide check for null to detect a stopped playlist.
     */
    PlaylistRotator rotator;
    List<OnPlaylistFinishListener> onPlaylistFinishListeners;
    List<IPlayListener> playListeners;

    /**
     * Set when a model load arrives during play and cannot be applied at once; cleared by
     * updateFromModel and read in onTransitionEnd to decide whether to reload.
     */
    boolean pendingUpdate = false;
    /**
     * Resolved through Koin only when getValue() is called, which happens in onItemEnd when a
     * trigger is reported.
     */
    private final Lazy<EventsHandler> eventsHandler = KoinJavaComponent.inject(EventsHandler.class);
    int width = 0, height = 0;
    /**
     * Last delay passed to scheduleNextItemIn while started; -1 until the first schedule.
     */
    long nextItemScheduledTimeout = -1;
    /**
     * False until the first LOAD_COMPLETE update; together with a non-null rotator it tells
     * updateItemView that a later load is a reload.
     */
    boolean wasLoaded = false;
    /**
     * Kept in a field so start() and stop() add and remove the same listener instance.
     */
    private final IListener<PlaylistItem<?>, String> onSkipItem;

    /**
     * Posted on the presenter view to switch items when the current item's time runs out; the call
     * is not forced, so the current presenter's auto duration can still postpone the switch.
     */
    private final Runnable nextPlayInvoker = () -> {
        playNextItem(false);
    };
    /**
     * Posted 50ms before nextPlayInvoker for delays over one second, giving the current item
     * presenter its finish callback just before it is replaced.
     */
    private Runnable onFinishInvoker = () -> {
        if (currentPresenter != null) {
            currentPresenter.onFinish();
        }
    };
    boolean noNextItemLogged = false;
    /**
     * Bound once so the same listener object is passed to every transition.invoke call and leads
     * back to onTransitionEnd.
     */
    protected final ITransitionEndListener transitionEndListener = this::onTransitionEnd;
    final IAppContext appContext;
    final ScreenPlayerPresenter playerPresenter;
    /**
     * From env setting overridePlaylistItemDuration; a positive value replaces the computed delay
     * in scheduleNextItem, and the -1 default leaves item durations in effect.
     */
    final long overrideDuration;
    /**
     * Negative means no override; getPlayTransition may still lower it to a trigger's own
     * transition duration.
     */
    final long overrideTransitionDuration;

    /**
     * When true, a model update received during play is held until the rotator reports a finished
     * round.
     */
    private final boolean updateOnlyAfterRoundFinish;
    /**
     * Preference that allows resetNextItemCountdown() to restart the timer.
     */
    boolean resetNextItemCountdown;

    private final IPlaylistItemScheduler scheduler;
    ScreenPresenterTransition transitionController;

    /**
     * Called by the timer scheduler when a schedule starts; the trigger is handed to
     * displayOutOfBandCreative on the view's message queue.
     */
    @Override
    public void onStartSchedule(@NotNull PlaylistItemTrigger trigger, @NotNull Schedule schedule) {
        getView().post(() -> {
            displayOutOfBandCreative(trigger);
        });
    }

    /**
     * When a schedule ends for the item currently shown (matched by creative key), the screen
     * switches away after 100ms; ends for other items are ignored.
     */
    @Override
    public void onStopSchedule(@NotNull PlaylistItem<?> playlistItem, @NotNull Schedule schedule) {
        getView().post(() -> {
            if (currentItem != null && currentItem.getCreativeKey().equals(playlistItem.getCreativeKey())) {
                scheduleNextItemIn(100);
            }
        });
    }

    /**
     * Settings are read from the shared store once here and kept in final fields, so later changes
     * to them do not reach this instance.
     */
    public ScreenPresenter(ScreenPlayerPresenter playerPresenter) {
        super();
        this.onSkipItem = this::onSkipItemHandler;
        appContext = AppContext.getInstance();
        this.playerPresenter = playerPresenter;
        overrideDuration = appContext.getSharedStore().getEnvConf().getLong("overridePlaylistItemDuration", -1L);
        this.overrideTransitionDuration = appContext.getSharedStore().getEnvConf().getLong("overridePlaylistTransitionDuration", -1L);
        this.updateOnlyAfterRoundFinish = appContext.getSharedStore().isSchedulePlaylistUpdateOnPlaylistEnd();
        resetNextItemCountdown = appContext.getSharedStore().getPrefResetNextItemCountdown();
        // The scheduler receives this presenter as its listener for onStartSchedule and
        // onStopSchedule.
        scheduler = new PlaylistItemsTimerScheduler(this);
        transitionController = new ScreenPresenterTransition(appContext.getLogger());
    }

    /**
     * Forwards only on a real size change; the stored size is also applied to each new item
     * presenter in playNextItem.
     */
    @Override
    public void setSize(int width, int height) {
        if (width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            if (currentPresenter instanceof ISizeable) {
                ((ISizeable) currentPresenter).setSize(width, height);
            }
        }
    }

    /**
     * Acts only on LOAD_COMPLETE updates that bring a different model object while nothing is
     * pending. On a first load, when not playing, or when suspended, the rotator is rebuilt in
     * place and play restarted if it was running. During play the update is either deferred to
     * transition or round end, or applied at once by cancelling timers and playing the new model's
     * first item.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void updateItemView(ModelUpdateInfo<? extends ScreenModel> updateInfo) {
        if (isLogDebug()) {
            logDebug("updateItemView");
        }
        if (updateInfo.hasUpdateType(ModelUpdateInfo.LOAD_COMPLETE) && !pendingUpdate && getModel() != getOldModel()) {
            boolean wasPlaying = isStarted();
            // True means a rotator from an earlier load exists, so this update is a reload rather
            // than the first load.
            boolean unschedule = wasLoaded && rotator != null;
            wasLoaded = true;
            if (!unschedule || !wasPlaying || isSuspended) { // first time update, or not playing
                stopPlay();
                updateFromModel();
                // Seeks to the playlist and item keys saved by playNextItem through
                // setRecentPlaylistItem, so play continues where it left off instead of at the
                // start of the rotation.
                if (appContext.getSharedStore().isResumePlaylist() && getModel().getRecentPlaylistKey() != null) {
                    String resumePlaylistKey = getModel().getRecentPlaylistKey();
                    String resumeItemKey = getModel().getRecentPlaylistItemKey();

                    rotator.seekTo(resumePlaylistKey, resumeItemKey);
                }
                if (wasPlaying) {
                    startPlay();
                }
            } else {
                pendingUpdate = true;
                // Deferral covers both round-end updates and an in-flight transition;
                // onTransitionEnd checks pendingUpdate and performs the reload.
                if (updateOnlyAfterRoundFinish || !transitionController.isNotStarted()) {
                    // update after playlist finish or transition finish
                    if (isLogDebug()) {
                        if (transitionController.isStarted()) {
                            logDebug("updateItemView: playlist is in transition, will reload on transition end");
                        } else {
                            logDebug("updateItemView: updateOnlyAfterRoundFinish=true, will reload on round end");
                        }
                    }
                } else {
                    // Old timers are removed first so a pending nextPlayInvoker cannot fire after
                    // the rotator has been replaced.
                    clearSchedule();
                    if (isLogTrace()) {
                        logTrace("updateItemView: start update immediately");
                    }
                    updateFromModelAndPlay();
                }
            }
        }
    }

    /**
     * Replaces the rotator with a fresh one for the current model and marks the pending update as
     * applied.
     */
    private void updateFromModel() {
        rotator = new PlaylistRotator(getModel());
        pendingUpdate = false;
    }

    /**
     * Plays the new rotator's first item with force, then re-registers schedules for the new
     * model's playlists so those of the old model no longer fire.
     */
    private void updateFromModelAndPlay() {
        updateFromModel();
        playNextItem(true);

        scheduler.unregister();
        scheduler.register(getModel().getPlaylists());
    }

    /**
     * The isStarted guard keeps the skip listener from being added twice on repeated start calls.
     */
    @Override
    public void start() {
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
     * Resets the reported play position to (0, -1) and the round count to 0, then starts the first
     * item unless suspended. Schedules are registered even when the model has no items.
     */
    public void startPlay() {
        if (rotator == null) {
            updateFromModel();
        }
        // A new platform transition is made on every start because stopPlay resets and drops the
        // previous one.
        transition = Platform.UI.createPresenterTransition(getScreenColor());

        appContext.getPlayerStatus().setPlayItemIndex(0, -1);
        appContext.getPlayerStatus().setPlayRoundCount(0);
        if (getModel().hasItems()) {
            if (isLogDebug()) {
                logDebug("startPlay");
                if (rotator != null) {
                    logDebug(rotator.getItemsLog());
                }
            }
            if (!isSuspended) {
                // A zero delay runs nextPlayInvoker synchronously inside scheduleNextItemIn, so
                // the first presenter is created during this call when the presenter is started.
                scheduleNextItemIn(0);
            }
        }
        scheduler.register(getModel().getPlaylists());
    }

    /**
     * Tears down views, timers, the current item presenter, the platform transition, any outgoing
     * presenter of an in-flight transition, the rotator and schedules. Because the rotator is left
     * null, the next startPlay rebuilds it from the model.
     */
    public void stopPlay() {
        if (getPresenterView() != null) {
            getPresenterView().removeAllViews();
        }
        clearSchedule();
        destroyCurrentPresenter();
        currentItem = null;
        if (isLogDebug()) {
            logDebug("stopPlay");
        }
        if (transition != null) {
            transition.reset();
            transition = null;
        }

        // During a transition the outgoing presenter is held only by the controller; it is
        // destroyed here, and the controller is marked finished so later play calls are not
        // blocked.
        if (transitionController.isStarted()) {
            if (transitionController.isFrom()) {
                destroyItemPresenter(transitionController.getFromItem());
            }
            transitionController.setFinished();
        }

        if (rotator != null) {
            rotator.reset();
            rotator = null;
        }

        scheduler.unregister();
    }

    /**
     * While true, startPlay does not schedule items and updateItemView applies reloads directly.
     */
    boolean isSuspended = false;

    /**
     * Unlike stopPlay, keeps the rotator, transition and schedules, so resume continues the
     * rotation from the next item.
     */
    public void suspend() {
        if (!isSuspended) {
            if (getPresenterView() != null) {
                getPresenterView().removeAllViews();
            }
            clearSchedule();
            destroyCurrentPresenter();
            currentItem = null;
            isSuspended = true;
        }
    }

    /**
     * Forcing skips the auto-duration check and the single-item shortcut in assignNextItem, so a
     * presenter is recreated even if the rotator returns the item that was shown before.
     */
    public void resume() {
        if (isSuspended) {
            isSuspended = false;
            playNextItem(true);
        }
    }

    private void destroyCurrentPresenter() {
        destroyItemPresenter(currentPresenter);
        currentPresenter = null;
    }

    /**
     * Stops the presenter, detaches its view and destroys it; any Throwable is logged so the
     * caller's teardown carries on, though a failure in stop also skips the detach and destroy.
     */
    public void destroyItemPresenter(IModelPresenter<?> itemPresenter) {
        if (itemPresenter != null) {
            if (isLogDebug()) {
                logDebug("stopping and removing view " + itemPresenter.getClass().getSimpleName() + " " + (itemPresenter.getModel() != null ? itemPresenter.getModel().getDisplayName() : ""));
            }
            try {
                itemPresenter.stop();

                if (itemPresenter.getView() != null) {
                    getPresenterView().removeView(itemPresenter.getView());
                }

                itemPresenter.destroy();
            } catch (Throwable t) {
                logError("error destroying presenter " + itemPresenter.getClass().getSimpleName(), t);
            }
        }
    }

    /**
     * The list is created on first add; ArrayList.add keeps duplicates, so a listener added twice
     * is called twice.
     */
    public void addOnFinishListener(OnPlaylistFinishListener finishListener) {
        if (onPlaylistFinishListeners == null) {
            onPlaylistFinishListeners = new ArrayList<>(1);
        }
        onPlaylistFinishListeners.add(finishListener);
    }

    public void removeOnFinishListener(OnPlaylistFinishListener finishListener) {
        if (onPlaylistFinishListeners != null) {
            onPlaylistFinishListeners.remove(finishListener);
        }
    }

    public void addPlayListener(IPlayListener playListener) {
        if (playListeners == null) {
            playListeners = new ArrayList<>(1);
        }
        playListeners.add(playListener);
    }

    public void removePlayListener(IPlayListener playListener) {
        if (playListeners != null) {
            playListeners.remove(playListener);
        }
    }

    /**
     * Only a skip with a reason for the item currently shown advances the playlist; the forced
     * switch is run through appContext.runOnUIThread.
     */
    private void onSkipItemHandler(PlaylistItem<?> item, String reason) {
        // проверяем, что обрабатываем событие для текущего запущенного item
        logDebug("onSkipHandler " + item.getDisplayName() + ", " + reason);
        if (item == currentItem && reason != null) {
            logDebug("onSkipHandler skip to next " + item.getDisplayName());
            appContext.runOnUIThread(() -> playNextItem(true));
        } else {
            String itemName = item.getDisplayName();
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
     * Every finish listener is called even after one returns false, and the round counter is
     * incremented whatever the result.
     */
    public boolean onPlaylistEnd() {
        boolean continuePlay = true;

        if (onPlaylistFinishListeners != null && !onPlaylistFinishListeners.isEmpty()) {
            for (OnPlaylistFinishListener finishListener : onPlaylistFinishListeners) {
                if (!finishListener.onPlaylistFinish(this)) {
                    continuePlay = false;
                }
            }
        }
        if (playListeners != null && !playListeners.isEmpty()) {
            for (IPlayListener playListener : playListeners) {
                playListener.onPlayListRoundComplete(this);
            }
        }

        appContext.getPlayerStatus().incrementPlayRoundCount();
        return continuePlay;
    }

    /**
     * Before notifying listeners, a trigger that fired for the ending item but has not finished
     * play is marked finished and reported through EventsHandler.
     */
    public boolean onItemEnd() {
        PlaylistItemTrigger trigger = rotator.getPlaylistItemTrigger();
        if (trigger != null && trigger.isTriggered() && !trigger.isFinishedPlay() && currentItem == trigger.getPlaylistItem()) {
            // if item trigger was triggered and did not complete its play, complete and report it now
            trigger.setFinishedPlay(true);
            eventsHandler.getValue().onTrigger(trigger);
        }

        boolean continuePlay = true;
        if (onPlaylistFinishListeners != null && !onPlaylistFinishListeners.isEmpty()) {
            for (OnPlaylistFinishListener finishListener : onPlaylistFinishListeners) {
                if (!finishListener.onPlaylistItemFinish(this)) {
                    continuePlay = false;
                }
            }
        }
        if (playListeners != null && !playListeners.isEmpty()) {
            for (IPlayListener playListener : playListeners) {
                playListener.onItemCompleting(playerPresenter, this, currentPresenter);
            }
        }

        return continuePlay;
    }

    /**
     * End callbacks run only when a shown item is replaced by a different one, so the first item
     * and a repeated item fire none. Round-end listeners are asked only if the item listeners
     * agreed to continue and the rotator reports the round finished.
     */
    public boolean onNextItem(PlaylistItem<?> nextItem) {
        boolean doContinue = true;
        if (currentItem != null) {
            if (nextItem != currentItem) {
                doContinue = onItemEnd();
                if (rotator.isRoundFinished() && doContinue) {
                    doContinue = onPlaylistEnd();
                }
            }
        }
        return doContinue;
    }

    /**
     * A current item looped during its schedule repeats without advancing the rotator. Otherwise
     * the rotator advances, unplayable items are skipped, and the reported position is updated
     * when the item changes. If the same item comes back but may no longer play, null is returned
     * and assignNextItem clears the screen.
     */
    public PlaylistItem<?> getNextItem() {

        if (currentItem != null && Objects.equal(currentItem, rotator.getItem()) && currentItem.isLoopedOnSchedule()) {
            logDebug("item is looped during schedule");
            return currentItem;
        }
        rotator.nextItem();

        PlaylistItem<?> nextItem = rotator.getItem();
        nextItem = skipUnplayableItems(nextItem);

        if (nextItem != currentItem) {
            appContext.getPlayerStatus().setPlayItemLastChangeTime();
            PlaylistItemRotator itemRotator = rotator.getItemRotator();
            if (itemRotator != null) {
                appContext.getPlayerStatus().setPlayItemIndex(itemRotator.getPlaylistIndex(), itemRotator.getItemIndex());
            } else {
                appContext.getPlayerStatus().setPlayItemIndex(0, -1);
            }
        } else {
            if (nextItem != null && !nextItem.isAllowedToPlay()) {
                nextItem = null;
            }
        }

        return nextItem;
    }

    /**
     * An item is unplayable when it has a skip reason, or is not completely loaded while
     * skip-incomplete is on. The walk stops at a playable item, the current item, null, or after a
     * full circle back to the first skipped item. Example: current C, rotator yields incomplete A,
     * then incomplete B, then C; A and B are notified and C is returned, which assignNextItem
     * treats as a repeat.
     */
    private PlaylistItem<?> skipUnplayableItems(PlaylistItem<?> nextItem) {
        boolean skipIncomplete = appContext.getSharedStore().isSkipIncompleteSlides();
        if (nextItem != null && ((skipIncomplete && !nextItem.isCompletelyLoaded()) || nextItem.getSkipReason() != null)) {

            boolean notifyOnSkip = appContext.getSharedStore().isNotifyOn() && appContext.getSharedStore().isSkipIncompleteSlidesNotify();
            // With a single item in the rotator there is nothing else to play, so after the notice
            // null is returned and the screen is cleared.
            if (notifyOnSkip && rotator.getPlaylistItems().size() == 1) {
                showNotification("'" + nextItem.getCreativeLabel() + "' is skipped, " + nextItem.getSkipReason());
                return null;
            }

            // next item is not loaded and should not be played, find next item that can be played
            PlaylistItem<?> nextFirstItem = nextItem;
            while (nextItem != null && nextItem != currentItem && ((skipIncomplete && !nextItem.isCompletelyLoaded()) || nextItem.getSkipReason() != null)) {
                if (nextItem.getSkipReason() == null) {
                    // other nextItems are skipped only due to incomplete item loading
                    showIncompleteNotification(nextItem);
                } else if (notifyOnSkip) {
                    showNotification("'" + nextItem.getCreativeLabel() + "' is skipped, " + nextItem.getSkipReason());
                }
                // Each skipped item may refresh itself if its data has expired, so it can become
                // playable in a later round.
                nextItem.activateUpdateIfExpired();
                rotator.nextItem();
                nextItem = rotator.getItem();
                // Stops once the walk returns to the first skipped item, so a rotator with no
                // playable items does not loop forever.
                if (nextItem == nextFirstItem) {
                    // break infinite loop
                    break;
                }
            }

            // If the walk ended on an unloaded item, the current item is kept instead; failed
            // downloads are retried once loading has finished, unless automatic retry or offline
            // mode is on.
            if (skipIncomplete && nextItem != null && !nextItem.isCompletelyLoaded()) {
                if (!appContext.getSharedStore().isRetryFailedDownloads() && !appContext.getSharedStore().isWorkingOffline() && nextItem.isLoadingElementsFinished()) {
                    nextItem.retryFailedDownloads();
                }
                nextItem = currentItem;
            }
        }

        return nextItem;
    }

    /**
     * Builds "Skipping incomplete item" with either the item's error text or a tally of its load
     * elements; e.g. three elements with one complete and one error give ", loaded 1/3, 1 errors:
     * [label - text]". With debug logging on the text is built and logged even when notifications
     * are off.
     */
    private void showIncompleteNotification(PlaylistItem<?> item) {
        if (isLogDebug() || appContext.getSharedStore().isSkipIncompleteSlidesNotify()) {
            StringBuilder notification = new StringBuilder();

            notification.append("Skipping incomplete item ").append(item.getDisplayName());
            String itemError = item.getErrorText();
            if (!StringUtils.isEmpty(itemError)) {
                notification.append(" - item error ").append(itemError);
            } else {
                List<ModelLoadInfo> loadingList = new ArrayList<>();
                item.getLoadingElements(loadingList);

                int totalCount = 0, completeCount = 0, errorCount = 0;
                List<String> errorInfo = new ArrayList<>();
                for (ModelLoadInfo loadInfo : loadingList) {
                    totalCount++;
                    ModelLoadInfo.ModelLoadStatus status = loadInfo.getStatus();
                    switch (status) {
                        case COMPLETE:
                            completeCount++;
                            break;
                        case ERROR:
                            errorCount++;
                            errorInfo.add(loadInfo.getLabel() + " - " + Strings.ellipsis(loadInfo.getElement().getErrorText(), 246));
                            break;
                    }
                }
                notification.append(", loaded ").append(completeCount).append("/").append(totalCount);
                if (errorCount > 0) {
                    notification.append(", ").append(errorCount).append(" errors: ").append(errorInfo);
                }
            }

            String notificationText = notification.toString();
            logDebug(notificationText);
            if (appContext.getSharedStore().isSkipIncompleteSlidesNotify()) {
                showNotification(notificationText);
            }
        }
    }

    /**
     * Every reschedule goes through here first, so at most one switch and one finish callback are
     * pending.
     */
    private void clearSchedule() {
        getPresenterView().removeCallbacks(nextPlayInvoker);
        getPresenterView().removeCallbacks(onFinishInvoker);
    }

    /**
     * Restarts the current item's full duration in seconds, or 3000ms with no item; it calls
     * scheduleNextItemIn directly, so the override and minimum clamps of scheduleNextItem do not
     * apply.
     */
    public void resetNextItemCountdown() {
        if (!transitionController.isStarted() && nextItemScheduledTimeout != 1 && resetNextItemCountdown) {
            long duration = currentItem != null ? currentItem.duration * 1000L : 3000;
            scheduleNextItemIn(duration);
        }
    }

    public void scheduleNextItemIn(long delayMs) {
        scheduleNextItemIn(delayMs, false);
    }

    /**
     * During a transition this logs and adds 3000ms instead of refusing. Nothing is scheduled
     * unless started. A zero delay runs at once: forced goes straight to playNextItem(true),
     * otherwise nextPlayInvoker runs unforced. For delays over 1000ms the finish callback fires
     * 50ms early, e.g. 8000 gives finish at 7950 and the switch at 8000; delays of 1 to 1000ms get
     * no finish callback.
     */
    public void scheduleNextItemIn(long delayMs, boolean forced) {
        if (transitionController.isStarted()) {
            // looks like transition scheduled by this method is not finished

            logError("scheduleNextItemIn while in transition", new Exception("schedule next item in transition is not allowed"));
            delayMs += 3000;
            if (appContext.getSharedStore().isNotifyOn()) {
                showNotification("schedule next item is not allowed in transition, please submit a bug report");
            }
        }
        clearSchedule();
        if (isStarted()) {
            logTrace("scheduling next item in " + delayMs);
            if (delayMs != 0) {
                getPresenterView().postDelayed(nextPlayInvoker, delayMs);
                if (delayMs > 1000) {
                    getPresenterView().postDelayed(onFinishInvoker, delayMs - 50);
                }
            } else {
                if (forced) {
                    playNextItem(forced);
                } else {
                    nextPlayInvoker.run();
                }
            }
            nextItemScheduledTimeout = delayMs;
        }
    }

    /**
     * Example: a 10s item after a 500ms transition gives 10000 - 500 - 50 = 9450ms. Durations
     * under 3s are raised to 3s and results under 1s to 1s, except that a positive override is
     * used as given, so an override of 200 stays 200ms.
     */
    public void scheduleNextItem(long subtractDuration) {
        long duration = getNextItemDurationMilliseconds();
        if (duration < 3000) {
            logWarning("duration '" + duration + "' is less than 3s, setting to 3s, playlist item " + currentItem.getLogCreativeKey());
            duration = 3000;
        }
        // subtract 50ms to reach screen switch faster at slide end
        long duration1 = duration - subtractDuration - 50;

        if (overrideDuration > 0) {
            duration1 = overrideDuration;
        }
        if (duration1 < 1000 && overrideDuration <= 0) {
            logWarning("actual duration '" + duration1 + "' is less than 1s, setting to 1s, playlist item " + currentItem.getLogCreativeKey());
            duration1 = 1000;
        }

        scheduleNextItemIn(duration1);
    }

    /**
     * Item duration is in seconds, defaulting to 3 when nothing is shown, and is returned in
     * milliseconds.
     */
    private long getNextItemDurationMilliseconds() {
        long duration = 3;
        if (currentItem != null) {
            duration = currentItem.getDuration();
        }
        return duration * 1000;
    }

    /**
     * Returns true only when currentItem has been set to an item that needs a new presenter. False
     * cases: transition running; a listener asked to stop, which stops this presenter; the same
     * non-video item again without force, rechecked in 10s; no item, which clears the screen and
     * rechecks in 10s.
     */
    public boolean assignNextItem(boolean force) {
        if (transitionController.isStarted()) {
            // looks like transition scheduled by this method is not finished

            logError("assignNextItem is called while in transition", new Exception("assignNextItem is not allowed in transition"));
            return false;
        }

        PlaylistItem<?> nextItem = getNextItem();
        // Runs while currentItem and currentPresenter still refer to the ending item, so listeners
        // see what is being replaced.
        if (!onNextItem(nextItem)) {
            if (isLogDebug()) {
                logDebug("playNextItem: stop requested by item end handler");
            }
            stop();
            currentItem = null;
            return false;
        }

        if (!force && nextItem == currentItem && !(nextItem instanceof VideoItem)) {
            // there is only one item in the rotator, no action is required
            scheduleNextItemIn(10000);
            return false;
        }

        if (nextItem == null) {
            destroyCurrentPresenter();
            currentItem = null;
            scheduleNextItemIn(10000);
            return false;
        }

        currentItem = nextItem;
        return true;
    }

    /**
     * When not forced and the current presenter reports an auto duration, the switch is postponed
     * by that many ms, or until a forced call for Long.MAX_VALUE. Otherwise a presenter for the
     * next item is created, its view added hidden, and a transition started from the old
     * presenter, which onTransitionEnd later destroys.
     */
    public void playNextItem(boolean force) {
        if (!isStarted()) {
            if (isLogTrace()) {
                logTrace("playNextItem: playlist is stopped, skip");
            }
            return;
        }

        if (transitionController.isStarted()) {
            logError("playNextItem is called while in transition", new Exception("playNextItem is not allowed in transition"));
            if (appContext.getSharedStore().isNotifyOn()) {
                showNotification("playNextItem is not allowed in transition, please submit a bug report");
            }
            return;
        }

        boolean isLogDebug = isLogDebug();

        long autoDuration = force || currentPresenter == null ? 0 : currentPresenter.getAutoDuration();
        if (autoDuration > 0) {
            clearSchedule();
            if (autoDuration != Long.MAX_VALUE) {
                if (isLogDebug) {
                    logDebug("item auto duration: item switch extended to " + autoDuration);
                }
                scheduleNextItemIn(autoDuration);
            } else {
                if (isLogDebug) {
                    logDebug("item auto duration: item switch extended until explicit trigger");
                }
            }
            return;
        }

        if (assignNextItem(force) && currentItem != null) {
            noNextItemLogged = false;

            // This saved position is what updateItemView seeks to when the playlist is resumed
            // after a reload.
            getModel().setRecentPlaylistItem(currentItem.getPlaylistKey(), currentItem.getCreativeKey());

            if (isLogDebug()) {
                logDebug("playNextItem: creating next presenter " + currentItem.getLogCreativeKey());
            }

            PlaylistItemPresenter<?> oldPresenter = currentPresenter;
            currentPresenter = createPresenter(currentItem);
            if (currentPresenter instanceof ISizeable) {
                ((ISizeable) currentPresenter).setSize(width, height);
            }
            IRegionView itemView;
            try {
                itemView = (IRegionView) currentPresenter.createModelView(getPresenterView(), currentItem);
            } catch (Exception ex) {
                logError("error creating view for " + currentItem.getType() + " " + currentItem.getLogCreativeKey() + " item, creating error view", ex);
                currentPresenter = new ErrorItemPresenter(this, ex.getMessage());
                itemView = (IRegionView) currentPresenter.createModelView(getPresenterView(), currentItem);
            }

            // Starts fully transparent so the view stays hidden until the transition reveals it.
            itemView.setAlpha(0);
            if (itemView.getBackground() == null) {
                Platform.UI.setTransitionBackgound(itemView, getScreenColor());
            }
            getPresenterView().addView(itemView);

            // This local definition shadows the field; this.transition below is the platform
            // transition that runs it.
            ITransitionDefinition transition = getPlayTransition(currentItem);
            if (isLogDebug()) {
                logDebug("playNextItem: starting transition " + currentItem.getLogCreativeKey());
            }
            // Marking the transition started before invoke makes the play, assign and schedule
            // paths back off until onTransitionEnd calls setFinished.
            this.transitionController.setStarted(this.transition, oldPresenter);

            if (playListeners != null && !playListeners.isEmpty()) {
                for (IPlayListener playListener : playListeners) {
                    playListener.onItemStarting(playerPresenter, this, currentPresenter);
                }
            }

            this.transition.invoke(this.getPresenterView(), this.transitionEndListener, transition, oldPresenter, currentPresenter);
        } else {
            if (!noNextItemLogged && isLogDebug) {
                logDebug("playNextItem: no next item to play");
            }
            noNextItemLogged = true;
        }
    }

    /**
     * The default definition uses the override duration and the configured transition type. When
     * the rotator's trigger targets this item and carries a TransitionConf, that conf is used with
     * the shorter non-negative duration: override 800 and trigger 300 give 300, override -1 and
     * trigger 500 give 500, override 400 and trigger 600 give 400.
     */
    private ITransitionDefinition getPlayTransition(PlaylistItem<?> item) {
        long transitionDuration = overrideTransitionDuration;
        TransitionConf transitionConf = null;

        PlaylistItemRotator itemRotator = rotator.getItemRotator();
        if (itemRotator != null && itemRotator.getItemTrigger() != null) {
            PlaylistItemTrigger trigger = itemRotator.getItemTrigger();
            if (trigger.getPlaylistItem() == item && trigger.getTransitionConf() != null) {
                TransitionConf itemTransitionCfg = trigger.getTransitionConf();
                if (itemTransitionCfg.duration >= 0 && (transitionDuration < 0 || itemTransitionCfg.duration < transitionDuration)) {
                    transitionDuration = itemTransitionCfg.duration;
                }
                transitionConf = TransitionConf.DEFAULT.from().from(itemTransitionCfg).setDuration(transitionDuration).build();
            }
        }
        return createTransitionDefinition(transitionConf, transitionDuration);
    }

    private ITransitionDefinition createTransitionDefinition(TransitionConf transitionConf, long transitionDuration) {
        ITransitionDefinition transition;
        String transitionType = appContext.getSharedStore().getPlaylistItemsTransitionType();
        if (transitionConf == null) {
            transition = this.transition.createDefinition(transitionDuration, playerPresenter.height, playerPresenter.width, transitionType);
        } else {
            transition = this.transition.createDefaultDefinition(transitionConf);
        }
        return transition;
    }

    /**
     * Completes a switch only if still started, the target is the current presenter and a
     * transition is registered; otherwise it marks the transition finished and destroys whichever
     * presenters are no longer current. On a valid end it destroys the old presenter, applies a
     * pending reload, starts the new presenter if needed, notifies listeners and schedules the
     * next switch.
     */
    public void onTransitionEnd(IModelPresenter<?> fromPresenter, IModelPresenter<?> toPresenter, long transitionDuration, boolean toWasStarted) {
        if (isStarted() && toPresenter == currentPresenter && transitionController.isStarted()) {
            transitionController.setFinished();

            if (fromPresenter != null) {
                if (isLogTrace()) {
                    logTrace("onTransitionEnd - hide old view");
                }
                if (fromPresenter.getView() != null) {
                    fromPresenter.getView().setVisible(false);
                }

                destroyItemPresenter(fromPresenter);
            }

            // Reload when pending and updates apply at any transition end, or when round-based
            // updates wait and the rotator has just finished a round.
            boolean beginReload = pendingUpdate && !updateOnlyAfterRoundFinish;
            beginReload |= pendingUpdate && updateOnlyAfterRoundFinish && rotator.isRoundFinished();
            if (beginReload) {
                // The just-shown presenter is replaced at once by the new rotator's first item, so
                // it is not started here.
                updateFromModelAndPlay();
                return;
            }

            if (isLogDebug()) {
                logDebug("onTransitionEnd - starting next presenter");
            }

            // The transition reports whether it already started the incoming presenter, so it is
            // not started twice.
            if (!toWasStarted) {
                toPresenter.start();
            }

            if (playListeners != null && !playListeners.isEmpty()) {
                for (IPlayListener playListener : playListeners) {
                    playListener.onItemStarted(playerPresenter, this, currentPresenter);
                }
            }

            PlaylistItemTrigger playlistItemTrigger = rotator.getPlaylistItemTrigger();
            // A trigger set during the transition and ready for play gets a 100ms switch instead
            // of waiting for the full item duration; the scheduled flag keeps it from being queued
            // twice.
            if (playlistItemTrigger != null && playlistItemTrigger.isReadyForPlay() && !playlistItemTrigger.isScheduled() && getView() != null) {
                if (isLogDebug()) {
                    logDebug("onTransitionEnd = scheduling triggered creative " + playlistItemTrigger.getPlaylistItem() + " to be executed in 100ms");
                }
                playlistItemTrigger.setScheduled(true);
                scheduleNextItemIn(100);
            } else {
                // Passing the transition duration makes the item's visible time, not counting its
                // fade-in, match its configured duration.
                scheduleNextItem(transitionDuration);
            }
        } else {
            transitionController.setFinished();
            logError("onTransitionEnd: playlist is not playing, skip");
            if (fromPresenter != null && fromPresenter != currentPresenter) {
                logWarning("onTransitionEnd: destroying orphan fromPresenter " + fromPresenter);
                fromPresenter.destroy();
            }
            if (toPresenter != null && toPresenter != currentPresenter) {
                logWarning("onTransitionEnd: destroying orphan toPresenter " + toPresenter);
                toPresenter.destroy();
            }
        }
    }

    /**
     * Also destroys the current item presenter, which super.destroy does not reach because it is
     * held in this class.
     */
    @Override
    public void destroy() {
        super.destroy();
        destroyCurrentPresenter();
    }

    /**
     * Prefixes the screen model's main playlist key and forwards to the player presenter; the
     * report is dropped when either is missing.
     */
    public void reportWidgetPlay(
            String playlistKey, String compositeCreativeKey, String mediaKey, String mediaType,
            String widgetName, int w, int h, String flags, long duration, int count, int clickCount, ImpressionData impressionData) {

        ScreenModel model = getModel();
        if (playerPresenter != null && model != null) {
            playerPresenter.reportWidgetPlay(model.getMainPlaylistKey(), playlistKey,
                    compositeCreativeKey, mediaKey, mediaType, widgetName,
                    w, h, flags, duration, count, clickCount, impressionData);
        }
    }

    public void reportItemPlay(String playlistKey, String creativeKey, String mediaKey,
                               String mediaType, long duration, int count, ImpressionData impressionData) {
        ScreenModel model = getModel();
        if (playerPresenter != null && model != null) {
            playerPresenter.reportItemPlay(model.getMainPlaylistKey(), playlistKey, creativeKey,
                    mediaKey, mediaType, duration, count, impressionData);
        }
    }

    @Override
    public void reportEvent(String eventType, long numOccurs) {
        if (playerPresenter != null) {
            playerPresenter.reportEvent(eventType, numOccurs);
        }
    }

    /**
     * The presenter type for each item is chosen by PlaylistItemFactory.
     */
    public PlaylistItemPresenter<?> createPresenter(PlaylistItem<?> item) {
        return PlaylistItemFactory.instance().createPresenter(this, item);
    }

    /**
     * Handled on the view's queue and dropped when there is no view. An item marked to ignore
     * events while playing blocks an event unless it is forced or targets an item of higher slide
     * priority. Popup items go to the player presenter's popup; others become out-of-band
     * triggers.
     */
    @Override
    public void onEvent(PlaylistItemTrigger playlistItemTrigger, boolean doNotReport) {
        if (getView() != null) {
            getView().post(() -> { // post for ui thread
                PlaylistItem<?> playlistItem = playlistItemTrigger.getPlaylistItem();

                if (currentItem != null && currentItem.getIgnoreEventsWhilePlaying() &&
                        !playlistItemTrigger.isForced() && !(playlistItem != null && playlistItem.getSlidePriority() > currentItem.getSlidePriority())) {
                    // ignore events while playing this item
                } else {
                    if (!doNotReport) {
                        reportEvent(playlistItemTrigger.getEventType(), 1);
                    }

                    if (playlistItem != null && "popup".equals(playlistItem.type)) {
                        getPlayerPresenter().showItemPopup(playlistItem);
                    } else {
                        displayOutOfBandCreative(playlistItemTrigger);
                    }
                }
            });
        }
    }

    /**
     * Replaces the rotator's trigger when there is none, the new one is forced, targets a
     * different item, the old one completed, or has higher slide priority. It then plays at once
     * if no transition runs and it is not yet scheduled; a trigger set during a transition is
     * picked up in onTransitionEnd if ready for play.
     */
    public void displayOutOfBandCreative(PlaylistItemTrigger newTrigger) {
        if (rotator == null) {
            logWarning("displayOutOfBandCreative: playlist is stopped, skip");
            return;
        }
        if (newTrigger == null) {
            // A null trigger clears any pending out-of-band item, so the rotator returns to its
            // normal order.
            rotator.setPlaylistItemTrigger(null);
            logWarning("displayOutOfBandCreative null");
        } else {
            PlaylistItemTrigger existingTrigger = rotator.getPlaylistItemTrigger();
            boolean isTriggerWithHigherPriority = existingTrigger != null
                    && newTrigger.getPlaylistItem() != null && existingTrigger.getPlaylistItem() != null
                    && newTrigger.getPlaylistItem().getSlidePriority() > existingTrigger.getPlaylistItem().getSlidePriority();

            if (existingTrigger == null || newTrigger.isForced() || newTrigger.getPlaylistItem() != existingTrigger.getPlaylistItem()
                    || existingTrigger.isCompleted() || isTriggerWithHigherPriority) {
                rotator.setPlaylistItemTrigger(newTrigger);

                if (this.transitionController.isNotStarted() && !newTrigger.isScheduled() && getView() != null) {
                    if (isLogDebug()) {
                        logDebug("Scheduling triggered creative " + newTrigger.getPlaylistItem() + " to be executed immediately");
                    }
                    newTrigger.setScheduled(true);
                    scheduleNextItemIn(0, newTrigger.isForced());
                } else {
                    if (isLogDebug()) {
                        logDebug("ski[ triggering creative: transitionStarted=" + transitionController.isStarted() +
                                ", !newTrigger.isScheduled()=" + !newTrigger.isScheduled());
                    }
                }
            } else {
                if (isLogDebug()) {
                    logDebug("not updating PlaylistItemTrigger in playlist rotator");
                }
            }
        }
    }

    /**
     * A forced zero delay calls playNextItem(true) at once, bypassing auto duration and the
     * single-item shortcut; ignored during a transition.
     */
    public void switchToNextSlide() {
        if (transitionController.isNotStarted()) {
            scheduleNextItemIn(0, true);
        }
    }

    /**
     * Steps the rotator back, then switches through the 1ms posted path; that switch is not
     * forced, so a current presenter with auto duration can still postpone it.
     */
    public void switchToPrevSlide() {
        if (transitionController.isNotStarted() && rotator != null) {
            rotator.skipBackward();
            scheduleNextItemIn(1);
        }
    }

    public void pauseSlide() {
    }

    public void resumeSlide() {
    }

    public ScreenPlayerPresenter getPlayerPresenter() {
        return playerPresenter;
    }

    /**
     * Null while stopped or suspended, and after assignNextItem finds no item to play.
     */
    public PlaylistItemPresenter<? extends PlaylistItem<?>> getCurrentItemPresenter() {
        return currentPresenter;
    }

}
