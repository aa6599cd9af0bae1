/*
 * Shows one served ad as a single image or video child and decides whether its impression counts.
 * On the first update with changes it suspends the model's ad rotation under this widget's
 * playback id, takes the current ad and creates the child. start, beforeTransitionTo and video
 * start all call scheduleStop, which posts the stopper and restarts the display timer. Ending the
 * display goes through finishDisplay, which the isFinished flag lets act once: a clean end records
 * the impression, and an error shows a notification instead. Both then resume rotation and advance
 * the slide.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WebMedia;
import com.evbetia.player.model.widget.servead.ServeAdDisplayData;
import com.evbetia.player.model.widget.servead.ServeAdWidgetModel;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.ui.widget.base.ContainerWidget;
import com.evbetia.player.ui.widget.base.VideoWidgetBase;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.TimeCounter;
import com.evbetia.player.util.time.TimeProvider;

public class ServeAdWidget extends ContainerWidget<ServeAdWidgetModel> {

    IWidget<?> displayWidget;
    boolean isVideo;
    /**
     * Time on screen since the last scheduleStop; it stands in for the counter when none is passed
     * on a clean finish.
     */
    TimeCounter displayDuration = new TimeCounter(2000);
    boolean isFinished;
    /**
     * Elapsed-realtime stamp of the last scheduleStop, read by getAutoDuration.
     */
    long startElapsed;
    /**
     * Planned display length, the media's timeline duration times 1000; e.g. a timeline duration
     * of 7.5 gives 7500.
     */
    long duration;
    ServeAdDisplayData displayData;
    /**
     * Identity string of this instance, used as the key for suspending and resuming rotation.
     */
    String playbackId;


    public ServeAdWidget() {
        super();
        this.playbackId = Strings.systemToString(this);
    }

    /**
     * Builds the child only once; after a display widget exists, later updates, including the base
     * update, are skipped. If suspending rotation throws, the widget marks itself finished with a
     * view error and returns without resuming rotation or switching slides. A skip reason starting
     * with "ad already queried recently" finishes nothing and leaves displayWidget null, so the
     * next update with changes tries again.
     */
    @Override
    public void updateItemView(ModelUpdateInfo<? extends ServeAdWidgetModel> update) {
        if (update.hasUpdate()) {
            if (displayWidget == null) {
                super.updateItemView(update);

                ServeAdWidgetModel model = getModel();
                try {
                    model.suspendRotation(playbackId);
                } catch (Exception e) {
                    isFinished = true;
                    setViewError("Can't display: " + e.getMessage());
                    return;
                }
                this.displayData = model.getCurrentAd();
                WebMedia<?> media = displayData.media;
                if (media != null) {
                    if (!media.getMediaType().isImageOrVideo()) {
                        finishDisplay("can't display media of type " + media.getMediaType());
                    } else {
                        media.setWidth(model.getWidth());
                        media.setHeight(model.getHeight());
                        media.keepAspectRatio = model.keepAspectRatio;
                        this.duration = (long)(displayData.media.getTimelineDuration() * 1000);

                        displayWidget = super.createChildWidget(media);
                        isVideo = displayWidget instanceof VideoWidgetBase;

                        if (isVideo) {
                            VideoWidgetBase<?> widget = (VideoWidgetBase<?>) displayWidget;
                            setupVideo(widget);
                        }
                    }
                } else {
                    String reason = displayData.getSkipReason();
                    if (reason == null || !reason.startsWith("ad already queried recently")) {
                        finishDisplay(reason);
                    }
                }
            }
        }
    }

    @Override
    public void deactivateOnStop() {
    }

    /**
     * Replaces any pending stopper but reposts it only when a child exists. The start stamp and
     * the display timer restart either way, so each call measures the display from zero.
     */
    private void scheduleStop(long delay) {
        getView().removeCallbacks(stopper);
        if (displayWidget != null) {
            getView().postDelayed(stopper, delay);
        }

        startElapsed = TimeProvider.elapsedRealtime();
        displayDuration.reset();
        displayDuration.start();
    }

    /**
     * Error path: falls back to the widget's own error, notifies that the impression was skipped,
     * then resumes rotation and moves on. The display timer is reset even when the widget has
     * already finished.
     */
    private void finishDisplay(String error) {
        displayDuration.reset();
        if (!isFinished) {
            isFinished = true;
            getView().removeCallbacks(stopper);
            if (error == null) {
                error = getError();
            }
            showNotificationIfEnabled("Ad error, impression report was skipped: " + (error != null ? error : ""));
            ServeAdWidgetModel model = getModel();
            model.resumeRotation(playbackId);
            switchToNextSlide();
        }
    }

    /**
     * Takes the first failure in this order: no child, child error, start not seen. A clean run
     * defaults the counter to the display timer. A measured time more than 2000 away from the
     * planned duration replaces that result; e.g. planned 10000 and measured 7000 gives underrun.
     * A null counter, which is only possible after a failure, becomes didn't play.
     */
    private void finishDisplay(boolean seenStart, TimeCounter duration) {
        if (!isFinished) {
            displayDuration.end();
            getView().removeCallbacks(stopper);

            String error;
            if (displayWidget == null) {
                error = "displayWidget is null";
            } else if (displayWidget.hasError()) {
                error = displayWidget.getError();
            } else if (!seenStart) {
                error = "skipped";
            } else {
                error = null;
                if (duration == null) {
                    duration = this.displayDuration;
                }
            }

            if (duration != null){
                long elapsed = duration.getTotalTime();
                if (Math.abs(this.duration - elapsed) > 2000) { // overrun or underrun
                    error = (this.duration - elapsed) > 0 ? "underrun" : "overrun";
                }
            } else {
                error = "didn't play";
            }

            if (error != null) {
                finishDisplay(error);
            } else {
                isFinished = true;
                ServeAdWidgetModel model = getModel();
                model.hitImpression(displayData);
                model.resumeRotation(playbackId);
                switchToNextSlide();
            }
        }
    }

    @Override
    public void start() {
        super.start();
        scheduleStop(duration);
    }

    @Override
    public void stop() {
        // With no start seen and no counter, this path always ends as didn't play, so stopping
        // mid-display never records an impression.
        if (isStarted()) {
            finishDisplay(false, null);
        }
        super.stop();
    }

    @Override
    public void beforeTransitionTo(TransitionType transitionType) {
        super.beforeTransitionTo(transitionType);
        scheduleStop(duration);
    }

    @Override
    public void beforeTransitionFrom(TransitionType transitionType) {
        super.beforeTransitionFrom(transitionType);
        getView().removeCallbacks(stopper);
        // Leaving the slide counts as a seen display, judged by the display timer.
        finishDisplay(true, null);
    }

    /**
     * Fires when the planned duration is up; treated as a seen display.
     */
    Runnable stopper = () -> finishDisplay(true, null);

    /**
     * Video start restarts the stop timer and the display timer, video end is judged by the
     * player's own counter, and a playback error ends through the error path.
     */
    public class VideoListener implements IVideoPresenterView.IVideoPlayerListener {
        private VideoListener() {
        }

        @Override
        public void onBeforeStart() {

        }

        @Override
        public void onPrepared() {

        }

        @Override
        public void onSuspended() {

        }

        @Override
        public void onPlayStarting(int videoWidth, int videoHeight) {
            scheduleStop(duration);
        }

        @Override
        public void onPlayEnd(TimeCounter counter) {
            finishDisplay(true, counter);
        }

        @Override
        public void onPlayError(String playError, int what, int extra) {
            finishDisplay(playError);
        }
    }

    public void setupVideo(VideoWidgetBase<?> widget){
        widget.setPlayEventListener(new VideoListener());
    }

    /**
     * Returns what is left of the planned duration, never below 0; e.g. planned 8000 with 3000
     * elapsed gives 5000. With no media it returns 100 during the first 2000 since the last
     * scheduleStop and 0 after that. Once finished it returns 0.
     */
    public long getAutoDuration() {
        if (!isFinished) {
            long elapsed = TimeProvider.elapsedRealtime() - startElapsed;
            if (displayData != null && displayData.media != null) {
                long remaining = duration - elapsed;
                return remaining > 0 ? remaining : 0;
            } else {
                if (elapsed < 2000) {
                    return 100;
                }
            }
        }
        return 0;
    }

}
