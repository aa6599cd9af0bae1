/*
 * Shows a photo item: once the model's file is loaded, updateItemView builds a single file image
 * view, applies scaling, adds it to the presenter view and starts decoding the file at full-screen
 * pixel size. A PhotoLoadListener holding a weak reference sends the decode result back, clearing
 * or setting the view error and then calling presenterState.onPrepared, which is where
 * prepareTransitionTo leaves the caller's listener. A TimeCounter runs from start to stop, and
 * reportPlayEnd sends an image play report when reporting allows it.
 */
package com.evbetia.player.ui.item;

import com.evbetia.player.app.report.ImpressionData;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.item.MediaItem;
import com.evbetia.player.model.item.PhotoItem;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.FileImageViewOptions;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.util.TimeCounter;

import java.io.File;
import java.lang.ref.WeakReference;

import org.jetbrains.annotations.Nullable;

public class PhotoItemPresenter extends PlaylistItemPresenter<PhotoItem> implements ISizeable {

    /**
     * Null until the model finishes loading, and null again after destroy.
     */
    private IFileImageView view = null;

    /**
     * Set only through setSize, which keeps each side at 16 or more.
     */
    int displayWidth = 0;
    int displayHeight = 0;

    TimeCounter playCounter = new TimeCounter(2000L);

    public PhotoItemPresenter(ScreenPresenter screenPresenter) {
        super(screenPresenter);
    }

    @Override
    public void updateItemView(ModelUpdateInfo<? extends PhotoItem> udpateInfo) {
        // Builds the view once, and only after the model reports its load complete; later updates
        // leave the existing view in place.
        if (view == null && getModel().isLoadComplete()) {
            PhotoItem model = getModel();
            File media = model.getMedia();
            this.view = Platform.UI.createFileImageView(getPresenterView(), new FileImageViewOptions(media));
            view.setDimensions(-1.0F, -1.0F);
            view.setKeepAspectRatio(true);
            ScaleAlignment scaleTypeX = model.getScaleTypeX();
            ScaleAlignment scaleTypeY = model.getScaleTypeY();
            // When only one axis has a scale type the other falls back to FIT_CENTER; when neither
            // has one, the view keeps its own default.
            if (scaleTypeX != null || scaleTypeY != null) {
                if (scaleTypeX == null) {
                    scaleTypeX = ScaleAlignment.FIT_CENTER;
                }
                if (scaleTypeY == null) {
                    scaleTypeY = ScaleAlignment.FIT_CENTER;
                }
                view.setScaleType(scaleTypeX, scaleTypeY);
            }

            getPresenterView().addView(view);

            // The decode size comes from the full-screen pixel rect, not from the size given
            // through setSize.
            Rect screenRect = getFullScreenPixelRect();
            // The listener is attached before loadImage is called, so the result of this load
            // reaches it.
            view.setImageLoadListener(new PhotoLoadListener(this));
            view.loadImage(media.getAbsolutePath(), screenRect.width(), screenRect.height(), true);
        }
    }

    @Override
    public void setSize(int w, int h) {
        if (displayWidth != w || displayHeight != h) {
            // Zero or negative sizes are ignored; positive ones are raised to at least 16, so
            // setSize(10, 300) stores 16 and 300.
            if (w > 0 && h > 0) {
                this.displayWidth = Math.max(w, 16);
                this.displayHeight = Math.max(h, 16);
            }
        }
    }

    @Override
    public void start() {
        // Ignored if already started; the counter is cleared and started only when the presenter
        // has no error, so a failed image counts no play.
        if (!isStarted()) {

            if (isLogDebug()) {
                if (getModel() != null) {
                    File media = getModel().getMedia();
                    if (isLogDebug())
                        logDebug("starting image " + media + " " + (media != null ? media.length() + " bytes " : ""));
                } else {
                    logWarning("not initialized on start");
                }
            }

            playCounter.reset();

            if (!hasError()) {
                playCounter.start();
            }

            super.start();
        }
    }

    @Override
    public void stop() {
        // The report is sent before super.stop, and only for a presenter that was running.
        if (isStarted()) {
            reportPlayEnd(playCounter);
            super.stop();
        }
    }

    @Override
    public void prepareTransitionTo(ITransitionable.OnPrepareListener listener, TransitionType transitionType, TransitionConf transitionConf) {
        // Nothing is started here; the listener waits in presenterState until PhotoLoadListener
        // calls onPrepared after decoding succeeds or fails.
        presenterState.setOnPreparedListener(listener);
    }

    @Override
    public void destroy() {
        // Base teardown runs first, then the image view is destroyed and detached.
        super.destroy();
        if (view != null) {
            view.destroy();
            view.removeFromParent();
            view = null;
        } else {
            logDebug("photo item destroy(): no view to destroy");
        }
    }

    /**
     * Ends the counter and sends an image play report with the item's media key when the
     * impression data allows it, at least one play was counted and the screen presenter is still
     * set; the counter is reset either way.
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
                    ImpressionData.MediaTypes.image.name(),
                    playCounter.getTotalTime(),
                    playCounter.getCount(),
                    playerItem.getImpressionData()
            );
        }
        playCounter.reset();
    }

    public TimeCounter getPlayerCounter() {
        return playCounter;
    }

    /**
     * Holds the presenter weakly so a pending decode does not keep it alive; after either callback
     * it drops the reference, so any later callback does nothing.
     */
    public static class PhotoLoadListener implements IFileImageView.IImageLoadListener {
        
        public WeakReference<PhotoItemPresenter> widgetRef;

        public PhotoLoadListener(PhotoItemPresenter widget) {
            widgetRef = new WeakReference<>(widget);
        }

        @Override
        public void onSuccess(IFileImageView image) {
            PhotoItemPresenter widget = getWidget();
            if (widget != null) {
                // Success clears both the view error and the model's error text before signalling
                // prepared.
                widget.clearViewError();
                PhotoItem model = widget.getModel();
                if (model != null)
                    model.setErrorText(null);
                widget.setViewError(null);
                widget.presenterState.onPrepared();
            }
            reset();
        }

        @Nullable
        public final PhotoItemPresenter getWidget() {
            return widgetRef != null ? widgetRef.get() : null;
        }

        @Override
        public void onFailure(IFileImageView image, String error) {
            PhotoItemPresenter photoWidget = getWidget();
            if (photoWidget != null) {
                // On failure the counter is reset, the view error names the item and carries the
                // decoder message, and prepared is still signalled so a caller waiting through
                // prepareTransitionTo is notified.
                photoWidget.playCounter.reset();
                photoWidget.setViewError(photoWidget.getModel().getDisplayName() + ": could not decode image (" + error + ")");
                photoWidget.presenterState.onPrepared();
            }
            reset();
        }

        public void reset() {
            if (widgetRef != null) {
                widgetRef.clear();
            }
            widgetRef = null;
        }
    }
}
