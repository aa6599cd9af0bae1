/*
 * Plays a video item through a platform video view that is created once the model's media has
 * loaded, or on start if it does not exist yet. View events reach the presenter through
 * OnPresenterPlayListener: play start clears errors, play errors set the view error, play end
 * triggers reportPlayEnd, and prepared and suspended signals go to presenterState, where the
 * transition methods leave the caller's listeners. stop always tears the view down, so a later
 * start builds a new one, and while no view exists both transition checks return false.
 */
package com.evbetia.player.ui.item;

import com.evbetia.player.app.report.ImpressionData;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.item.MediaItem;
import com.evbetia.player.model.item.VideoItem;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.util.TimeCounter;

import java.io.File;

public class VideoItemPresenter extends PlaylistItemPresenter<VideoItem> implements ISizeable {

    /**
     * Null before media has loaded and again after destroyVideo, which stop always calls.
     */
    IVideoPresenterView videoPresenterView;

    /**
     * Prefix for the missing-media error, so createVideo can recognise and clear its own earlier
     * error once media appears.
     */
    public static final String ERROR_NO_MEDIA = "no media loaded";
    protected OnPresenterPlayListener playerListener = new OnPresenterPlayListener();

    /**
     * Last size given through setSize, applied to each new view and pushed to the current one when
     * it changes.
     */
    int width  = 0;
    int height = 0;

    public VideoItemPresenter(ScreenPresenter screenPresenter) {
        super(screenPresenter);
    }

    @Override
    public void updateItemView(ModelUpdateInfo<? extends VideoItem> udpateInfo) {

        if (this.videoPresenterView == null && getModel().isLoadComplete()) {
            createVideo();
        }
    }

    public void createVideo() {
        // Any existing view is torn down first, so at most one video view exists.
        destroyVideo();

        VideoItem model = getModel();
        if (model != null) {
            if (getPresenterView() != null) {
                File media = model.getMedia();
                if (media != null) {
                    String verror = getViewError();
                    // Only an error starting with the missing-media prefix is cleared; other
                    // errors such as play errors are kept.
                    if (verror != null && verror.startsWith(ERROR_NO_MEDIA)) {
                        clearViewError();
                    }

                    // Makes the media file readable by every user, not only its owner, before the
                    // platform view opens it.
                    media.setReadable(true, false);

                    videoPresenterView = createVideoPresenter(media);
                    videoPresenterView.setPlayListener(playerListener);
                    ScaleAlignment scalingX = model.getScaleTypeX();
                    ScaleAlignment scalingY = model.getScaleTypeY();
                    // When only one axis has a scale type the other falls back to FIT_CENTER; when
                    // neither has one, the view keeps its own default.
                    if (scalingX != null || scalingY != null) {
                        if (scalingX == null) {
                            scalingX = ScaleAlignment.FIT_CENTER;
                        }
                        if (scalingY == null) {
                            scalingY = ScaleAlignment.FIT_CENTER;
                        }
                        videoPresenterView.setScaleType(scalingX, scalingY);
                    }
                    videoPresenterView.setVolume(model.getSoundVolume());

                    // The root scale is applied only once setSize has given a positive size.
                    if (width > 0 && height > 0) {
                        videoPresenterView.setRootScale(width, height, 1.0f, 1.0f);
                    }
                    videoPresenterView.init();
                    getPresenterView().addView(videoPresenterView);
                } else {
                    // With no media file the view error reads "no media loaded" followed by the
                    // item's display name.
                    setViewError(VideoItemPresenter.ERROR_NO_MEDIA + " " + getModel().getDisplayName());
                }
            }
        }
    }

    /**
     * Single point where the video view is created, via Platform.UI for this presenter's view.
     */
    public IVideoPresenterView createVideoPresenter(File media) {
        return Platform.UI.createVideoView(getView(), media);
    }

    @Override
    public void beforeTransitionFrom(TransitionType transitionType) {
        super.beforeTransitionFrom(transitionType);
        if (videoPresenterView != null) {
            videoPresenterView.beforeTransitionFrom(transitionType);
        }
    }

    @Override
    public void beforeTransitionTo(TransitionType transitionType) {
        super.beforeTransitionTo(transitionType);
        if (videoPresenterView != null) {
            videoPresenterView.beforeTransitionTo(transitionType);
        }
    }

    public void destroyVideo() {
        if (videoPresenterView != null) {
            // The listener is detached after stopping, so late player events no longer reach this
            // presenter.
            videoPresenterView.stop();
            videoPresenterView.setPlayListener(null);
            videoPresenterView.removeFromParent();
            videoPresenterView = null;
        }
    }

    @Override
    public void start() {
        if (!isStarted()) {

            // super.start runs before the video is created or started.
            super.start();

            if (getModel().getMedia() != null) {
                File media = getModel().getMedia();
                if (isLogDebug())
                    logDebug("starting video " + media + " " + (media != null ? media.length() + " bytes " : ""));

                // Builds the view here if updateItemView has not, then calls beforeStart before
                // start.
                if (videoPresenterView == null) {
                    createVideo();
                }
                if (videoPresenterView != null) {
                    videoPresenterView.beforeStart();
                    videoPresenterView.start();
                }

            } else {
                logError("video start - no media");
            }
        }
    }

    @Override
    public void stop() {
        // Runs even when not started, so a view built by updateItemView is also released.
        destroyVideo();

        if (isStarted()) {

            super.stop();

            if (getModel().getMedia() != null) {
                logDebug("video stop " + getModel().getMedia().getName());
            }

        }
    }

    @Override
    public void prepareTransitionTo(ITransitionable.OnPrepareListener preparedListener, TransitionType transitionType, TransitionConf transitionConf) {
        // With a view the caller's listener waits in presenterState until the player reports
        // onPrepared; without one the base class handles preparation.
        if (videoPresenterView != null) {
            presenterState.setOnPreparedListener(preparedListener);
        } else {
            super.prepareTransitionTo(preparedListener, transitionType, transitionConf);
        }
    }

    @Override
    public void prepareTransitionFrom(ITransitionable.OnSuspendListener suspendedListener, TransitionType transitionType) {
        if (videoPresenterView != null) {
            presenterState.setOnSuspendedListener(suspendedListener);
            // The suspend flag is true for every transition type except COVER; canTransitFrom
            // passes the same flag.
            videoPresenterView.suspend(!TransitionType.COVER.equals(transitionType));
        } else {
            super.prepareTransitionFrom(suspendedListener, transitionType);
        }
    }

    @Override
    public boolean canTransitTo(TransitionType transitionType) {
        // With no view this returns false.
        return videoPresenterView != null ? videoPresenterView.canTransitTo() : false;
    }

    @Override
    public boolean canTransitFrom(TransitionType transitionType) {
        return videoPresenterView != null ? videoPresenterView.canTransitFrom(!TransitionType.COVER.equals(transitionType)) : false;
    }

    public class OnPresenterPlayListener implements IVideoPresenterView.IVideoPlayerListener {

        VideoItemPresenter thisPresenter = VideoItemPresenter.this;

        @Override
        public void onPlayStarting(int w, int h) {
            VideoItem model = thisPresenter.getModel();
            if (model != null)
                model.setErrorText(null);
            thisPresenter.clearViewError();
        }

        @Override
        public void onPlayError(String errtext, int what, int extra) {
            // The message holds the item's order key and the player's error text; the what and
            // extra codes are not included.
            String errMsg = "Playlist item " + getModel().getOrderKey() + ": could not play video (" + errtext + ")";
            logError(errMsg);
            thisPresenter.setViewError(errMsg);
        }

        @Override
        public void onPlayEnd(TimeCounter counter) {
            thisPresenter.reportPlayEnd(counter);
        }

        @Override
        public void onPrepared() {
            thisPresenter.presenterState.onPrepared();
        }

        @Override
        public void onSuspended() {
            thisPresenter.presenterState.onSuspended();
        }

        @Override
        public void onBeforeStart() {
        }
    }

    /**
     * Ends the counter and sends a video play report with the media key when the impression data
     * allows it, at least one play was counted and the screen presenter is still set; otherwise a
     * counted play is only logged as skipped, and the counter is reset either way.
     */
    public void reportPlayEnd(TimeCounter playCounter) {
        playCounter.end();
        MediaItem<?> playerItem = getModel();
        ImpressionData data = playerItem.getImpressionData();
        data.enablePlayCount(isPlayReportEnabled());
        if (data.isReportingEnabled() && playCounter.getCount() > 0 && screenPresenter != null) {
            logDebug("report play end " + playCounter.getCount() + " " + playCounter.getTotalTime());
            screenPresenter.reportItemPlay(
                    playerItem.getPlaylistKey(),
                    playerItem.getCreativeKey(),
                    playerItem.getMediaKey(),
                    ImpressionData.MediaTypes.video.name(),
                    playCounter.getTotalTime(),
                    playCounter.getCount(),
                    playerItem.getImpressionData()
            );
        } else {
            if (playCounter.getCount() > 0) {
                logDebug("skip report play end (reporting disabled) " + playCounter.getCount() + " " + playCounter.getTotalTime());
            }
        }
        playCounter.reset();
    }

    @Override
    public long getTransitionDuration() {
        // The duration comes from the shared store's video setting instead of the base value.
        return appContext.getSharedStore().videoTransitionDuration();
    }

    @Override
    public void setSize(int width, int height) {
        // Acts only on a real change; an existing view gets its root scale updated, and
        // createVideo applies the stored size to any new view.
        if (this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            if (this.videoPresenterView != null) {
                this.videoPresenterView.updateRootScale(this.width, this.height, 1.0f, 1.0f);
            }
        }
    }
}
