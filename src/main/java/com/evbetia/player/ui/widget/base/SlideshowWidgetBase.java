/*
 * Plays widget models from an iterator one at a time inside a clipping container, creating a child
 * widget per item and switching from the old child to the new one through a platform presenter
 * transition. init reads options from the shared store and builds the first child; start then
 * creates the transition and its background and schedules the next switch as posted
 * NextPlayInvoker or PreviousPlayInvoker runnables that call playNextItem. playNextItem advances
 * the iterator through assignNextItem, builds the new child, keeps the old one in pendingDestroy
 * and invokes the transition; onTransitionEnd destroys the old child, starts the new one and
 * schedules the following switch from the item duration. In clock-sync mode item timing comes from
 * the iterator's seekToSync instead of item durations, and a slave switches only when
 * startTransition is called on it. A suspend request that arrives during a transition waits until
 * onTransitionEnd.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.app.RtDebug;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.graphics.SolidFillData;
import com.evbetia.player.model.widget.SlideshowWidgetModel;
import com.evbetia.player.model.widget.base.IWidgetModelIterator;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.touch.TouchWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.transition.IPresenterTransition;
import com.evbetia.player.ui.transition.ITransitionDefinition;
import com.evbetia.player.ui.transition.ITransitionEndListener;
import com.evbetia.player.ui.transition.ITransitionMasterSlave;
import com.evbetia.player.ui.transition.ITransitionMasterSlaveSync;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IContainerDebugView;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IRegionView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.RootWidget;
import com.evbetia.player.ui.widget.VideoWidget;
import com.evbetia.player.ui.widget.touch.TouchWidget;
import com.evbetia.player.util.StringDateUtil;
import com.evbetia.player.util.ntp.ClockTime;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class to provide playlist based presentation
 *
 * @param <Model> widget model type
 */
public abstract class SlideshowWidgetBase<Model extends WidgetModel<Model>> extends WidgetBase<Model> implements IScalable, IWidgetContainer, IWidgetChild, ITransitionMasterSlave {
    /**
     * Shared by init, initTouch and assignNextItem; its current index marks the item now playing
     * and is what the resume key stores.
     */
    protected IWidgetModelIterator itemIterator;
    /**
     * Old child kept alive while its transition runs; destroyWidget also disposes it whenever a
     * different widget is destroyed, then clears it.
     */
    IModelPresenter<?> pendingDestroy;
    IPresenterTransition itemTransition;
    /**
     * Set by prepareTransitionFrom; while non-null, onTransitionEnd calls suspend instead of
     * starting the next item, and suspend clears it after notifying.
     */
    ITransitionable.OnSuspendListener pendingSuspendedListener;
    TransitionType pendingTransitionType;
    /**
     * Zero disables the limit; when positive, assignNextItem asks the parent to switch slides once
     * playedCount reaches it.
     */
    int playCountLimit = 0;
    int playedCount = 0;
    /**
     * Child widget built for currentItem by createCurrentWidget; null while nothing could be
     * created.
     */
    IWidget<?> currentWidget = null;
    WidgetModel<?> currentItem = null;
    /** touch widget created when any item has touch data */
    TouchWidget touchWidget = null;
    /** to store TouchWidgetModel info */
    TouchWidgetModel touchItem = null;
    /**
     * item background
     */
    Object itemBackground = null;
    /**
     * transition enabled
     */
    boolean transitionsEnabled = true;
    /**
     * True from invoking a transition until onTransitionEnd, so prepareTransitionFrom knows to
     * defer the suspend.
     */
    boolean transitionStarted = false;
    /**
     * skip items that aren't loaded yet
     */
    boolean isSkipIncompleteSlides = false;
    /**
     * resume slideshow from last played item
     */
    boolean isResumeSlideshow = false;

    /**
     * Derived in assignNextItem as syncFinishTime minus the item duration; used as the base start
     * time of video items.
     */
    long syncStartTime;
    /**
     * Play-clock time at which the current item ends in clock-sync mode; zero when seekToSync
     * returned null.
     */
    long syncFinishTime;
    boolean isClockSyncMode = false;
    /**
     * Volatile-store key holding the last played index, built in init from the widget id.
     */
    String lastWidgetIndexKey;
    private boolean isPausedState = false;
    /**
     * Elapsed-realtime deadline set by pause; NextPlayInvoker reschedules itself every second
     * while the clock is still below it.
     */
    long pausedUntil = -1;
    /**
     * Created once so clearSchedule can remove exactly these runnables from the view queue; each
     * holds this widget only through a weak reference.
     */
    private Runnable nextPlayInvoker = new NextPlayInvoker(this);

    private Runnable previousPlayInvoker = new PreviousPlayInvoker(this);
    /**
     * Stays uninitialized until updateScale is called, which init checks before falling back to
     * the inherited scale.
     */
    private LayoutScale layoutScale = LayoutScale.noScale();

    /**
     * Defaults to resuming the last played item and no play count limit.
     */
    public void init(IWidgetModelIterator slideshowIterator) {
        init(slideshowIterator, true, 0);
    }

    /**
     * prepares slideshow widget with items iterator
     *
     * @param slideshowIterator items iterator to play, can be any type of {@link IWidgetModelIterator}
     * @param resume            resume last played slide on the playlist
     * @param playCountLimit    number of items to play before the parent is asked to switch to its next slide
     */
    public void init(IWidgetModelIterator slideshowIterator, boolean resume, int playCountLimit) {
        // For example a widget id of 7 gives the key "ss.7.last".
        lastWidgetIndexKey = "ss." + getModel().getWidgetId() + ".last";

        this.itemIterator = slideshowIterator;
        this.playCountLimit = playCountLimit;
        // Only a SlideshowWidgetModel can start paused; other models keep the current pause flag.
        if (getModel() instanceof SlideshowWidgetModel) {
            SlideshowWidgetModel slideshowModel = (SlideshowWidgetModel) getModel();
            this.isPausedState = slideshowModel.startInPausedState;

        }
        // Uses the inherited scale only when no scale was pushed in by updateScale before init.
        if (layoutScale.isNotInitialized()) {
            this.updateScale(super.getLayoutScale());
        }

        transitionsEnabled = appContext.getSharedStore().isSlideshowTransitionEnabled();
        //if touch requested via item payload
        initTouch();

        SharedStore sharedStore = appContext.getSharedStore();
        // Clock sync turns skipping and resuming off, since the item to show is picked from the
        // play clock in assignNextItem.
        if (sharedStore.isClockSyncMode()) {
            isClockSyncMode = true;
            isSkipIncompleteSlides = false;
            isResumeSlideshow = false;
        } else {
            isClockSyncMode = false;
            // skipIncompleteSlides returns true in this class, so skipping is on unless a subclass
            // overrides that hook.
            isSkipIncompleteSlides = sharedStore.isSkipIncompleteSlides() || skipIncompleteSlides();
            // A positive play count limit forces resume even when the store option is off, so
            // after handing over to the parent the slideshow continues where it stopped; with
            // resume false it never resumes.
            isResumeSlideshow = resume && (sharedStore.isResumeSlideshow() || playCountLimit > 0);
            if (isResumeSlideshow) {
                IPropertyStore volatileStore = getRoot().getModel().getVolatileStore();
                int lastWidgetIndex = volatileStore.getInt(lastWidgetIndexKey, 0);
                // Index 0 is where a fresh iterator already stands, so only a positive saved index
                // needs a seek.
                if (lastWidgetIndex > 0) {
                    itemIterator.seekToIndex(lastWidgetIndex);
                }
            }
        }

        // The first child is created here but not started; startSlideshow starts it once the
        // slideshow itself starts.
        if (assignNextItem()) {
            createCurrentWidget(currentItem);


        }
    }

    /**
     * Scans forward until a model with touch data is found or isLastItem is true, then resets the
     * index so playback still begins at the first item. If any item has touch data, one touch
     * widget is created in the parent container and shared by all items.
     */
    public void initTouch() {
        // check any item with touch data
        boolean anyWidgetHasTouch = false;
        do {
            WidgetModel<?> model = itemIterator.next();
            if (model != null && model.touch != null) {
                anyWidgetHasTouch = true;
                break;
            }

        } while (!itemIterator.isLastItem());
        itemIterator.resetIndex();
        if (!anyWidgetHasTouch) {
            return;
        }
        touchItem = new TouchWidgetModel(null, getModel(), null);
        touchWidget = (TouchWidget) ContainerWidget.createdWidget(this.getPresenterView(), this.getParent(), touchItem, true);
        touchWidget.updateScale(layoutScale);

    }

    /**
     * Rebuilds the touch areas from the current item and its child widget; called after the first
     * child starts and after every transition end.
     */
    public void updateTouch() {
        if (touchItem == null) {
            return;
        }
        // update touch areas based on located widget
        touchItem.updateTouchData(currentItem.touch, currentWidget);

    }

    /**
     * Only debug container views keep layout statistics; other views are left alone.
     */
    private void resetLayoutStat() {
        if (getPresenterView() instanceof IContainerDebugView) {
            ((IContainerDebugView) getPresenterView()).resetLayoutStat();
        }
    }

    @Override
    public IContainerView createPresenterView(IView contextView) {
        // Clips children so items being laid out or transitioned stay inside the slideshow bounds.
        setClipChildren(true);
        return super.createPresenterView(contextView);
    }

    /**
     * starts slideshow, immediately for a solid fill background, otherwise posted to the view
     */
    @Override
    public void start() {
        // Repeated calls do nothing once started.
        if (!isStarted()) {
            super.start();

            // bg is solid fill, more likely
            if (getModel().getBackgroundFill() instanceof SolidFillData) {
                startSlideshow();
            } else {
                // schedule task to start bg image loading asynchronously
                getView().post(() -> startSlideshow());
            }
        }
    }

    private void startSlideshow() {
        // The posted call may run after stop, and a non-null transition means the slideshow was
        // already started, so both cases return.
        if (!isStarted() || itemTransition != null) {
            return;
        }
        WidgetModel<?> model = getModel();
        // The shared item background is only built when transitions are enabled; otherwise the
        // transition receives null.
        if (transitionsEnabled) {
            itemBackground = Platform.UI.createSlideshowItemBackground(
                    getView(),
                    model.left, model.top, model.width, model.height, model.getBackgroundFill(), getRoot().getView(),
                    layoutScale.getRootScaleX(), layoutScale.getRootScaleY());
        } else {
            itemBackground = null;
        }

        itemTransition = Platform.UI.createPresenterTransition();
        itemTransition.setBackground(itemBackground);
        itemTransition.setEffectsEnabled(transitionsEnabled);

        if (currentWidget != null) {
            currentWidget.start();
            updateTouch();
            if (!isPausedState) {
                // Passing zero subtracts nothing, so the first item gets its full duration.
                scheduleNextItem(0L);
            }
        } else {
            if (isLogDebug()) {
                logDebug("playNextItem: no next item to play");
            }
            if (!isPausedState) {
                // Without a first item, retries after three seconds.
                scheduleNextItemIn(3 * 1000L);
            }
        }
    }

    @Override

    public void stop() {
        // The schedule is cleared first so no posted invoker calls playNextItem during teardown.
        if (isStarted()) {
            clearSchedule();
            if (itemTransition != null) {
                itemTransition.reset();
                itemTransition = null;
            }
            currentItem = null;
            destroyItemBackground();

            super.stop();
        }
        // Runs even when not started; destroying the current child also disposes any pending old
        // child.
        destroyWidget(currentWidget);
        destroyWidget(touchWidget);
    }

    /**
     * destroy item background
     */
    private void destroyItemBackground() {
        // Detaches the shared background from the current child's region view before the platform
        // destroys it.
        if (currentWidget != null) {
            IView widgetView = currentWidget.getView();
            if (widgetView instanceof IRegionView) {
                IRegionView regionView = (IRegionView) widgetView;
                regionView.setBackground(null);
            }
        }
        Platform.UI.destroyBackground(itemBackground);
        itemBackground = null;
    }

    /**
     * Customize item-specific widget initialisation
     */
    public void createCurrentWidget(WidgetModel<?> nextItem) {

        // Assigned before the checks, so a null argument clears currentItem.
        currentItem = nextItem;
        if (currentItem == null || getPresenterView() == null) {
            if (getPresenterView() == null) {
                logError("createCurrentWidget: no presenter was found");
            } else {
                if (isLogTrace()) {
                    logTrace("playNextItem: no next item to play");
                }
            }
            return;
        }
        resetLayoutStat();
        // Writes the slideshow size into the item model itself, so every item fills the slideshow
        // area.
        currentItem.width = getModel().width;
        currentItem.height = getModel().height;
        currentWidget = ContainerWidget.createdWidget(getPresenterView(), this, currentItem, false);

        // Video items in clock-sync mode get a target start time: for example syncStartTime 10000,
        // clock video delay 200 and an adaptive latency offset of 50 give 10150.
        if (isClockSyncMode && currentWidget instanceof VideoWidget) {
            long targetTime = syncStartTime + appContext.getSharedStore().getClockVideoDelay();
            if (appContext.getSharedStore().isClockVideoDelayAdaptive()) {
                targetTime -= ((WidgetModel<?>) currentWidget.getModel()).getLastSyncLatencyOffset();
            }
            currentWidget.setStartTargetTime(targetTime);
        }
        IView widgetView = currentWidget.getView();
        if (widgetView instanceof IRegionView) {
            IRegionView regionView = (IRegionView) widgetView;
            // The shared background is only set when the child's region view has none of its own.
            if (itemBackground != null) {
                if (regionView.getBackground() == null) {
                    regionView.setBackground(itemBackground);
                }
            }
        }
        widgetView.setDimensions(getModel().width, getModel().height);

        // Scale is applied after adding, since the child only becomes currentWidget here.
        getPresenterView().addView(currentWidget.getView());
        updateChildrenScale(layoutScale);

    }

    /**
     * Hides, stops and destroys the widget with layout suspended; the finally block resumes layout
     * even if stop or destroy throws. Afterwards any pending old child other than this widget is
     * destroyed too, and pendingDestroy is cleared in every case.
     */
    public void destroyWidget(IModelPresenter<?> widget) {
        if (widget != null) {
            IContainerView presenterView = this.getPresenterView();
            presenterView.suspendLayout(true);
            try {
                if (isLogTrace()) {
                    logTrace("destroying widget " + widget);
                }
                IView widgetView = widget.getView();
                if (widgetView != null) {
                    widgetView.setVisible(false);
                    widgetView.setAlpha(0f);
                }
                widget.stop();
                widget.destroy();
            } finally {
                presenterView.suspendLayout(false);
            }
        }
        // The recursive call passes pendingDestroy itself, so it cannot recurse further.
        if (pendingDestroy != null && widget != pendingDestroy) {
            destroyWidget(pendingDestroy);
        }
        pendingDestroy = null;
    }

    private void clearSchedule() {
        getPresenterView().removeCallbacks(nextPlayInvoker);
        getPresenterView().removeCallbacks(previousPlayInvoker);
    }

    /**
     * Clears first so at most one switch is pending. Slaves and paused slideshows never schedule
     * themselves, and a zero delay runs the invoker synchronously instead of posting it.
     */
    public void scheduleNextItemIn(long delayMs) {
        clearSchedule();
        if (isStarted() && !presenterState.isSuspended()) {
            if (!isSlave() && !isPausedState) {
                if (delayMs != 0) {
                    getPresenterView().postDelayed(nextPlayInvoker, delayMs);
                } else {
                    nextPlayInvoker.run();
                }
            }
        }
    }

    /**
     * Schedules an immediate full-duration switch only when running, not suspended and not a
     * slave; otherwise the flag is just cleared.
     */
    public void resumeSlideshow() {
        if (isPausedState) {
            isPausedState = false;
            if (isStarted() && !presenterState.isSuspended() && !isSlave()) {
                scheduleNextItem(0);
            }
        }
    }

    /**
     * Cancels the pending switch; nothing is scheduled again until resumeSlideshow.
     */
    public void pauseSlideshow() {
        this.isPausedState = true;
        clearSchedule();
    }

    public boolean isPausedState() {
        return isPausedState;
    }

    /**
     * Tells the root which direction this slideshow is moving so it can drive synchronized slaves;
     * invokers call it before playing.
     */
    public void fireMasterSync(boolean backward) {
        if (this.getRoot() != null) {
            this.getRoot().onMasterSync(this, backward);
        }
    }

    /**
     * suspends any transitions for a given duration
     *
     * @param pauseDuration pause duration in milliseconds
     */

    public void pause(long pauseDuration) {
        // Does not cancel the schedule; for example at clock 5000 a pause of 2000 gives 7000, and
        // an invoker firing at 6000 retries one second later.
        pausedUntil = Platform.INSTANCE.elapsedRealtime() + pauseDuration;
    }

    /**
     * Schedules the switch to the next item after the current item duration; sub-classes may override this logic
     *
     * @param substractDuration time to subtract
     */
    public void scheduleNextItem(long substractDuration) {
        // In clock-sync mode the delay is the time left until syncFinishTime. Otherwise the item
        // duration is raised to at least 3000 ms, then the transition time and 50 ms are
        // subtracted: 5000 with an 800 ms transition gives 4150, and 2000 becomes 3000 and then
        // 2150. Without a current item the delay is 3000.
        long duration;
        if (currentItem != null) {
            if (isClockSyncMode && syncFinishTime > 0) {
                duration = syncFinishTime - appContext.getPlayClock().getTime();
            } else {
                duration = itemIterator.currentDuration();
                if (duration < 3000) {
                    logWarning("duration '" + duration + "' is less than 3s, setting to 3s");
                    duration = 3000;
                }
                duration = duration - substractDuration - 50;
            }
        } else {
            duration = 3000;
        }
        // The one-second floor also covers clock sync, so an item that is already late still shows
        // for a second.
        if (duration < 1000) {
            logWarning("actual duration '" + duration + "' is less than 1s, setting to 1s, slideshow item "
                    + itemIterator.getCurrentIndex()
            );
            duration = 1000;
        }
        scheduleNextItemIn(duration);
    }

    /**
     * Hook that subclasses can override to turn skipping of incompletely loaded items off.
     */
    public boolean skipIncompleteSlides() {
        return true;
    }


    /**
     * Reference time passed to seekToSync in clock-sync mode.
     */
    public long getClockRefTime() {
        return appContext.getSharedStore().getClockRefTime();
    }

    public WidgetModel<?> nextItem(boolean backward) {
        if (backward) {
            return itemIterator.previous();
        } else {
            return itemIterator.next();
        }
    }

    public final boolean assignNextItem() {
        return assignNextItem(false);
    }

    private String getTraceLabel() {
        // A blank name falls back to "Slideshow" followed by the widget id.
        return StringUtils.isBlank(getModel().name) ? "Slideshow" + getModel().getWidgetId() : getModel().name;
    }

    /**
     * @param backward move to the previous item instead of the next one
     */
    public boolean assignNextItem(boolean backward) {
        // seekToSync positions the iterator for the current play clock and returns the end time of
        // the item to play; null becomes zero.
        if (isClockSyncMode) {
            if (isLogTrace()) {
                logTrace("[NTP] " + getTraceLabel() + " seekToSync");
            }
            Long syncFinish = itemIterator.seekToSync(getClockRefTime(), appContext.getPlayClock().getTime(), RtDebug.isActive(this));
            syncFinishTime = syncFinish != null ? syncFinish.longValue() : 0;
        }

        // Remembered so a hand-over to the parent can rewind, and so the skip scan knows where it
        // began.
        int curIndex = itemIterator.getCurrentIndex();
        WidgetModel<?> nextItem = nextItem(backward);
        if (isClockSyncMode) {
            if (syncFinishTime != 0) {
                // For example a finish of 60000 and an item duration of 10000 give a start of
                // 50000.
                syncStartTime = syncFinishTime - itemIterator.currentDuration();
                if (RtDebug.isActive(this)) {
                    RtDebug.setAction(this, "[NTP] " + getTraceLabel() + " next item  dur=" + itemIterator.currentDuration() + " idx=" + itemIterator.getCurrentIndex()
                            + "  syncStartTime=" + StringDateUtil.formatTime(syncStartTime) + " (N" + ClockTime.formatLogTime(syncStartTime) + ")"
                            + "  syncFinishTime=" + StringDateUtil.formatTime(syncFinishTime) + " (N" + ClockTime.formatLogTime(syncFinishTime) + ")");
                }
            } else {
                logWarning("[NTP]  " + getTraceLabel() + " no sync finish time, empty list?");
            }
        }
        // No item leaves currentItem unchanged and counts nothing.
        if (nextItem == null) {
            return false;
        }
        if (isSkipIncompleteSlides) {
            nextItem = performSkipIncompleteSlides(nextItem, curIndex);
            if (nextItem == null) {
                return false;
            }
        }
        currentItem = nextItem;

        if (isResumeSlideshow) {
            // Saved after advancing, so init on a later run can seek straight back to this index.
            getRoot().getModel().getVolatileStore().putInt(lastWidgetIndexKey, itemIterator.getCurrentIndex());

        }

        // With a limit of 3, the fourth call asks the parent to switch; if it accepts, the
        // iterator rewinds so the same item comes next time, the count resets and false is
        // returned. If the parent refuses or is null, playback and counting go on.
        if (playCountLimit > 0 && playedCount >= playCountLimit && !isClockSyncMode) {
            IWidgetContainer parent = this.getParent();
            if (parent != null && parent.switchToNextSlide()) {
                itemIterator.seekToIndex(curIndex);
                playedCount = 0;
                return false;
            }
        }
        // Counted only for items actually assigned.
        playedCount++;
        return true;
    }

    /**
     * Will rotate iterator to the end in an attempt to find any loaded item
     *
     * @return the loaded item, or null if none was found
     */
    private WidgetModel<?> performSkipIncompleteSlides(WidgetModel<?> nextItem, int curIndex) {
        // Walks forward until a loaded item is found, the iterator has no next item, the index
        // comes back to curIndex, or index 0 is reached a second time. For example with four
        // items, curIndex 2 and item 3 not loaded, it returns item 0 if that one is loaded.
        if (!nextItem.isCompletelyLoaded()) {
            boolean zeroCrossed = false;
            // noinspection ConstantConditions
            do {
                if (nextItem.isCompletelyLoaded()) {
                    break;
                }
                if (!itemIterator.hasNext()) {
                    break;
                }
                nextItem = itemIterator.next();
                if (nextItem.isCompletelyLoaded()) {
                    break;
                }
                // The second crossing of index 0 ends the walk when it never comes back to
                // curIndex.
                if (itemIterator.getCurrentIndex() == 0) {
                    if (zeroCrossed) {
                        break;
                    }
                    zeroCrossed = true;
                }
            } while (itemIterator.getCurrentIndex() != curIndex);
        }
        // Returns null when nothing is loaded, leaving the iterator on the last index visited.
        if (!nextItem.isCompletelyLoaded()) {
            // item and all of the rest are not loaded, exit
            return null;
        }
        return nextItem;
    }

    /**
     * Cascading scaling events between the slide items
     */
    @Override
    public void updateScale(LayoutScale scale) {
        // Stores the scale and pushes it down; createCurrentWidget reapplies it to each new child.
        this.layoutScale = scale;
        updateChildrenScale(scale);

        if (touchWidget != null) {
            touchWidget.updateScale(scale);
        }
    }

    @Override
    public LayoutScale getLayoutScale() {
        return layoutScale;
    }

    /**
     * Only children that implement IScalable take the scale.
     */
    private void updateChildrenScale(LayoutScale scale) {
        if ((currentWidget instanceof IScalable)) {
            ((IScalable) currentWidget).updateScale(scale);
        }
    }

    public final void playNextItem() {
        playNextItem(false);
    }

    /**
     * The current widget might suggest to extend the slide show transition until the followup action is received
     *
     * @param widget current widget
     * @return true if the item switch was extended
     */
    private boolean checkExtendAutoduration(IWidget<?> widget) {
        // A positive auto duration replaces the normal switch: Long.MAX_VALUE waits for an
        // explicit trigger with nothing scheduled, any other value reschedules after that many
        // milliseconds. Zero or a null widget lets the switch go ahead.
        long autoDuration = widget != null ? widget.getAutoDuration() : 0L;
        if (autoDuration > 0) {
            clearSchedule();
            if (autoDuration != Long.MAX_VALUE) {
                if (isLogDebug()) {
                    logDebug("item auto duration: item switch extended to " + autoDuration);
                }
                scheduleNextItemIn(autoDuration);
            } else {
                if (isLogDebug()) {
                    logDebug("item auto duration: item switch extended until explicit trigger");
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public long getAutoDuration() {
        // Reports the current child's auto duration when positive, otherwise the inherited value.
        if (currentWidget != null) {
            long currentWidgetAutoDuration = currentWidget.getAutoDuration();
            if (currentWidgetAutoDuration > 0L) {
                return currentWidgetAutoDuration;
            }
        }
        return super.getAutoDuration();
    }

    private void destroyCurrentWidgetIfSkipReason() {
        // A non-empty skip reason removes the current child so it is not shown again; otherwise it
        // keeps playing.
        String creativeSkipReason = currentItem.getCreativeSkipReason();
        if (!StringUtils.isEmpty(creativeSkipReason)) {
            logDebug("destroying current item. skipReason : " + creativeSkipReason);
            destroyWidget(currentWidget);
            currentWidget = null;
            currentItem = null;
        } else {
            logDebug("playNextItem: no next item to assign. Continue with current item");
        }
    }

    public void playNextItem(boolean backward) {
        // Only forward switches can be extended; a backward switch always goes ahead.
        if (!backward) {
            if (checkExtendAutoduration(currentWidget)) {
                return;
            }
        }
        IContainerView presenterView = getPresenterView();
        if (!isStarted() || presenterView == null || presenterState.isSuspended()) {
            if (isLogTrace()) {
                logTrace("playNextItem: slideshow is not running, skip");
            }
            return;
        }

        // With no item to assign, the current child may be removed, an external sync is told this
        // slideshow is ready so it is not left waiting, and a retry is scheduled after 500 ms.
        if (!assignNextItem(backward)) {
            // it's ok to have no next item
            if (currentItem != null) {
                destroyCurrentWidgetIfSkipReason();
            } else {
                logDebug("playNextItem: no next item to assign");
            }
            // notify external sync engine if no items to play
            if (itemTransition.getExternalSync() != null && StringUtils.isNotBlank(getModelId())) {
                itemTransition.getExternalSync().onTransitionReady(getModelId());
            }
            this.scheduleNextItemIn(500);
            return;
        }
        if (isLogDebug()) {
            logDebug("playNextItem: creating next presenter");
        }
        IWidget<?> oldWidget = currentWidget;
        createCurrentWidget(currentItem);
        IView newWidgetView = this.currentWidget.getView();
        // The new view starts transparent so it is not shown before the transition takes over.
        newWidgetView.setAlpha(0f);
        if (isLogDebug()) {
            logDebug("playNextItem: starting transition");
        }
        // after the transition ends oldView should be removed
        if (pendingDestroy != null && pendingDestroy != oldWidget) {
            // An older child whose transition never ended is destroyed before the new transition
            // starts.
            destroyWidget(pendingDestroy); // destroy when new transition is started
        }
        pendingDestroy = oldWidget;
        // Marks the transition running so a suspend request waits for onTransitionEnd.
        transitionStarted = true;
        if (RtDebug.isActive(this)) {
            RtDebug.setAction(this, "invoking transition");
        }
        itemTransition.invoke(presenterView, transitionEndListener, getTransitionDefinition(itemTransition, oldWidget, currentWidget), oldWidget, currentWidget);
    }

    /**
     * transition definition {@link ITransitionDefinition} to do from the old widget to the current widget
     *
     * @param itemTransition transition to create the definition with
     * @param from           widget to transit from
     * @param to             widget to transit to
     * @return transition definition
     */
    public ITransitionDefinition getTransitionDefinition(IPresenterTransition itemTransition, IWidget<?> from, IWidget<?> to) {
        // Default definition of 800 ms; subclasses may pick one per pair of widgets.
        return itemTransition.createDefaultDefinition(800);
    }

    /**
     * Forwards to the instance method so subclasses can override onTransitionEnd.
     */
    protected ITransitionEndListener transitionEndListener =
            new ITransitionEndListener() {
                @Override
                public void onTransitionEnd(IModelPresenter<?> from, IModelPresenter<?> to, long transitionDuration, boolean toWasStarted) {
                    SlideshowWidgetBase.this.onTransitionEnd(from, to, transitionDuration, toWasStarted);
                }
            };

    /**
     * Destroys the old presenter and starts the new one, or completes a pending suspend
     */

    public void onTransitionEnd(IModelPresenter<?> fromPresenter, IModelPresenter<?> toPresenter, long transitionDuration, boolean toWasStarted) {
        // With no suspend pending, the old child is destroyed, the new one is started unless the
        // transition already started it, and the next switch is scheduled minus the transition
        // time. Touch areas are refreshed on both paths.
        transitionStarted = false;
        if (pendingSuspendedListener == null) {
            if (fromPresenter != null) {
                if (isLogTrace()) {
                    logTrace("onAnimationEnd - hide old view");
                }
                destroyWidget(fromPresenter);
            }
            if (isStarted()) {
                if (isLogDebug()) {
                    logDebug("onAnimationEnd - starting next presenter");
                }
                if (!toWasStarted) {
                    toPresenter.start();
                }
                this.scheduleNextItem(transitionDuration);
            } else {
                logError("onTransitionEnd: slideshow is not started!");
            }
        } else {
            logTrace("onTransitionEnd: slideshow is suspending");
            suspend();
        }
        updateTouch();


    }

    // stick parent to current
    @Override
    public void setParent(IWidgetContainer parent) {
        // Children keep this slideshow as their parent rather than the container passed in.
        super.setParent(parent);
        if (currentWidget instanceof IWidgetChild) {
            ((IWidgetChild) currentWidget).setParent(this);
        }
        if (touchWidget != null) {
            touchWidget.setParent(this);
        }
    }

    @Override
    public void prepareTransitionTo(ITransitionable.OnPrepareListener preparedListener, TransitionType transitionType, TransitionConf transitionConf) {
        // The child is prepared with COVER regardless of the requested type, and the listener is
        // told this slideshow is prepared.
        if (currentWidget != null) {
            currentWidget.prepareTransitionTo(new ITransitionable.OnPrepareListener() {
                @Override
                public void onPrepared(ITransitionable presenter) {
                    preparedListener.onPrepared(SlideshowWidgetBase.this);
                }
            }, TransitionType.COVER, transitionConf);

        } else {
            super.prepareTransitionTo(preparedListener, transitionType, transitionConf);
        }
    }

    @Override
    public void prepareTransitionFrom(ITransitionable.OnSuspendListener suspendedListener, TransitionType transitionType) {
        // Marking the state suspended stops scheduleNextItemIn and playNextItem; the suspend runs
        // now, or at transition end if a transition is running.
        pendingSuspendedListener = suspendedListener;
        pendingTransitionType = transitionType;
        presenterState.setSuspended(true);
        if (!transitionStarted) {
            suspend();
        }
    }

    /**
     * Requires a pending listener; forwards the stored type to the child, then reports this
     * slideshow as suspended and clears both pending fields.
     */
    private void suspend() {
        if (currentWidget != null) {
            currentWidget.prepareTransitionFrom(new ITransitionable.OnSuspendListener() {
                @Override
                public void onSuspended(ITransitionable presenter) {
                    pendingSuspendedListener.onSuspended(SlideshowWidgetBase.this);
                    pendingSuspendedListener = null;
                    pendingTransitionType = null;
                }
            }, pendingTransitionType);


        } else {
            pendingSuspendedListener.onSuspended(this);
            pendingSuspendedListener = null;
            pendingTransitionType = null;
        }
    }

    @Override
    public void beforeTransitionTo(TransitionType transitionType) {
        if (currentWidget != null) {
            currentWidget.beforeTransitionTo(transitionType);
        }
    }

    @Override
    public void beforeTransitionFrom(TransitionType transitionType) {
        if (currentWidget != null) {
            currentWidget.beforeTransitionFrom(transitionType);
        }
    }

    @Override
    public boolean canTransitTo(TransitionType transitionType) {
        // With no child there is nothing to block the transition.
        if (currentWidget != null) {
            return currentWidget.canTransitTo(transitionType);
        } else {
            return true;
        }
    }

    @Override
    public boolean canTransitFrom(TransitionType transitionType) {
        if (currentWidget != null) {
            return currentWidget.canTransitFrom(transitionType);
        } else {
            return true;
        }
    }

    @Override
    public String getMasterId() {
        return getModel().getMasterId();
    }

    @Override
    public String getModelId() {
        return getModel().getModelId();
    }

    @Override
    public boolean isSlave() {
        // A slideshow is a slave when its model names a master.
        return StringUtils.isNotBlank(getMasterId());
    }

    /**
     * {@inheritDoc}<br>
     * Register as slave once update succeeded
     */
    @Override
    public void update(ModelUpdateInfo<? extends Model> updateInfo) {
        // Registration happens only under a root parent and only after the update succeeded.
        super.update(updateInfo);
        if (getParent() instanceof RootWidget
                && StringUtils.isNotBlank(getMasterId())) {
            ((RootWidget) getParent()).registerAsSlave(this);
        }
    }

    @Override
    public void onExternalReady() {
        itemTransition.onExternalReady();
    }

    @Override
    public void startTransition(ITransitionMasterSlaveSync sync, boolean backward) {
        // Every slideshow records the sync so playNextItem can notify it; only slaves then switch
        // at once in the given direction.
        itemTransition.setExternalSync(sync, getModelId());
        if (isSlave()) {
            if (backward) {
                previousPlayInvoker.run();
            } else {
                nextPlayInvoker.run();
            }
        }
    }

    @Override
    public IPresenterTransition getTransition() {
        return itemTransition;
    }

    public WidgetModel<?> getCurrentItem() {
        return currentItem;
    }

    public IWidget<?> getCurrentWidget() {
        return currentWidget;
    }

    @Override
    public boolean switchToNextSlide() {
        // Cancels the timer and switches immediately; always reports success.
        clearSchedule();
        playNextItem();
        return true;
    }

    /**
     * Holds the widget weakly, so a posted run after it is gone does nothing. While a pause is
     * active it retries each second, otherwise it notifies the root and plays forward.
     */
    public static class NextPlayInvoker implements Runnable {
        public WeakReference<SlideshowWidgetBase<?>> widgetRef;

        public NextPlayInvoker(SlideshowWidgetBase<?> widget) {
            this.widgetRef = new WeakReference<>(widget);
        }

        @Override
        public void run() {
            SlideshowWidgetBase<?> widget = widgetRef.get();
            if (widget != null) {
                long currentTime = Platform.INSTANCE.elapsedRealtime();
                if (currentTime < widget.pausedUntil) {
                    widget.scheduleNextItemIn(1000);
                } else {
                    widget.fireMasterSync(false);
                    widget.playNextItem();
                }
            }
        }
    }

    /**
     * Moves back one item after notifying the root; unlike the forward invoker it ignores
     * pausedUntil.
     */
    public static class PreviousPlayInvoker implements Runnable {
        public WeakReference<SlideshowWidgetBase<?>> widgetRef;

        public PreviousPlayInvoker(SlideshowWidgetBase<?> widget) {
            this.widgetRef = new WeakReference<>(widget);
        }

        @Override
        public void run() {
            SlideshowWidgetBase<?> widget = widgetRef.get();
            if (widget != null) {
                widget.fireMasterSync(true);
                widget.playNextItem(true);
            }
        }
    }
}
