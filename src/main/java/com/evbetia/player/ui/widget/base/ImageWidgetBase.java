/*
 * Shows the model's media file as an image and rebuilds the image view when the file, its
 * modification time or the widget's position changes, while also tracking play time and clicks.
 * updateItemView asks shouldRecreateImage whether to rebuild, then creates a file image view sized
 * from the model and loads the file at the widget's full-screen pixel size. A PhotoLoadListener
 * holds the widget weakly and receives the load result. On success or failure it resets clicks and
 * error state, then posts firePreparedInvoker so presenterState is told the widget is prepared.
 * start begins playCounter and stop ends it through reportPlayEnd.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.widget.base.WebImage;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.FileImageViewOptions;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.RootWidget;
import com.evbetia.player.util.TimeCounter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.ObjectUtils;

public class ImageWidgetBase<Model extends WidgetModel<Model> & IMediaFile>
        extends WidgetBase<Model>
        implements IWidgetChild, IClicksReporter {

    /**
     * The file and its timestamp as of the last rebuild; shouldRecreateImage compares the model's
     * current file against these.
     */
    File media;
    private long lastModified;

    protected IFileImageView view = null;
    /**
     * Measures play time. It is reset in start, after a load failure and in reportPlayEnd, and it
     * only starts when the widget has no error.
     */
    TimeCounter playCounter = new TimeCounter(2000);
    /**
     * Incremented by reportClick and set to 0 after a load succeeds or fails and at play end, so
     * it counts clicks within one play.
     */
    protected AtomicInteger clickCount = new AtomicInteger(0);
    boolean isPrepared = false;
    /**
     * Shared by both listener callbacks, so presenterState.onPrepared runs whether decoding
     * succeeded or not, and a pending prepareTransitionTo is released either way.
     */
    Runnable firePreparedInvoker = new Runnable() {
        @Override
        public void run() {
            presenterState.onPrepared();
        }
    };

    @Override
    public void updateItemView(ModelUpdateInfo<? extends Model> udpateInfo) {

        // Read before the superclass update, while newMedia is read from getModel() afterwards, so
        // the decision compares against the updated model's file.
        WidgetModel<Model> model = getModel();
        super.updateItemView(udpateInfo);

        File newMedia = getModel().getMedia();

        boolean recreateImage = shouldRecreateImage(udpateInfo, model, newMedia);

        if (recreateImage) {
            this.media = newMedia;
            // Recorded with the file so that a later edit of the same path (new lastModified)
            // triggers a rebuild; 0 is used when there is no file.
            this.lastModified = media != null ? media.lastModified() : 0L;
            if (media != null) {

                // The previous view is detached and destroyed before the new one is added, so only
                // one image view sits in the presenter view.
                if (view != null) {
                    view.removeFromParent();
                    view.destroy();
                    view = null;
                    isPrepared = false;
                }

                view = Platform.UI.createFileImageView(getPresenterView(), new FileImageViewOptions(media));
                view.setDimensions(model.width, model.height);
                view.setKeepAspectRatio(model.keepAspectRatio);
                view.setAdjustmentType(model.getAdjustmentType());
                getPresenterView().addView(view);
                if (AppContext.logger().isTrace(this)) {
                    AppContext.logger().trace(this, "loading image " + media.getName());
                }

                // request the image at the on-screen pixel size of this widget,
                // falling back to the parent's size when this widget has no area yet
                IWidgetContainer parent = getParent();
                RootWidget root = parent.getRoot();

                Rect target = root.getFullScreenPixelRect(this);

                // A widget not yet laid out reports zero width or height; the parent's rect is
                // used instead, and if the parent is not an IWidget the zero-size target is passed
                // on unchanged.
                if (target.width() <= 0 || target.height() <= 0) {
                    IWidget<?> parentWidget = parent instanceof IWidget ? (IWidget<?>) parent : null;
                    if (parentWidget != null)
                        target = root.getFullScreenPixelRect(parentWidget);
                }

                // The listener keeps only a weak reference, so a slow load does not keep a
                // destroyed widget reachable.
                view.setImageLoadListener(new PhotoLoadListener<>(this));
                view.loadImage(media.getAbsolutePath(), target.width(), target.height(), model.keepAspectRatio);
            } else {
                // An existing error is kept rather than overwritten by the generic message.
                if (!hasError()) setViewError("no media loaded");
            }

        }
    }

    /**
     * Recreate when there is no view, the file differs, there is no file, or its timestamp
     * changed. With the same file, only update type UPDATE_POSITION forces a reload. Nothing is recreated
     * before the model is completely loaded.
     */
    private boolean shouldRecreateImage(ModelUpdateInfo<? extends Model> udpateInfo, WidgetModel<Model> model, File newMedia) {
        // Example: same path, timestamp 1000 becoming 2000 gives true; same path and timestamp
        // with an update lacking UPDATE_POSITION gives false and the current view stays.
        boolean recreateImage = false;
        if (model.isCompletelyLoaded()) {
            if (
                            view == null ||
                            !ObjectUtils.equals(media, newMedia) ||
                            newMedia == null ||
                            newMedia.lastModified() != lastModified) {

                recreateImage = true;

            } else {
                // same file: only reload for update types that force it
                if (udpateInfo.hasUpdateType(ModelUpdateInfo.UPDATE_POSITION)) {

                    recreateImage = true;
                }
            }
        }

        return recreateImage;
    }

    @Override
    public void reportClick(IView.TouchEvent event) {

        // The message shows the count before this click is added, so the first click reports 0.
        if (isNotifyOn() || AppContext.logger().isDebug(this)) {
            final String message = "Registered click on image "
                    + getModel().getMedia().getName()
                    + ", widgetName = " + getModel().name
                    + ", clickCount = " + clickCount;

            AppContext.logger().debug(this, message);
            showNotificationIfEnabled(message);
        }
        this.clickCount.incrementAndGet();
    }

    @Override
    public void start() {
        // The guard keeps a repeated start from resetting a play time that is already running.
        if (!isStarted()) {
            if (isLogDebug()) {
                if (getModel() != null) {

                    File media = getModel().getMedia();

                    logDebug(
                            "starting image " + media + " "
                                    + (media != null ? (media.length() + " bytes ") : ""));

                } else {
                    logWarning("not initialized on start");
                }
            }

            playCounter.reset();

            if (!hasError()) playCounter.start();
            super.start();
        }
    }

    @Override
    public void stop() {
        if (isStarted()) {
            // Play end is reported while the widget still counts as started, before the superclass
            // stops it.
            reportPlayEnd();
            super.stop();
        }
    }

    @Override
    public void prepareTransitionTo(
            ITransitionable.OnPrepareListener preparedListener,
            TransitionType transitionType,
            TransitionConf transitionConf
    ) {
        // With a view, the listener is stored in presenterState and is answered when the load
        // callback posts firePreparedInvoker; without a view the superclass handles preparation.
        if (view != null) {
            presenterState.setOnPreparedListener(preparedListener);
        } else {
            super.prepareTransitionTo(preparedListener, transitionType, transitionConf);
        }
    }

    @Override
    public void destroy() {
        // Same teardown as in updateItemView, done before the superclass destroy.
        if (view != null) {
            view.removeFromParent();
            view.destroy();
            view = null;
        }

        super.destroy();
    }

    public void reportPlayEnd() {

        TimeCounter playCounter = getPlayCounter();

        // end is called before reset so the elapsed time is finalised first; clicks are zeroed
        // with it.
        playCounter.end();
        playCounter.reset();

        this.clickCount.set(0);
    }

    public TimeCounter getPlayCounter() {
        return playCounter;
    }

    public void setScaleType(ScaleAlignment scaleType) {
        if (view != null) {
            view.setScaleType(scaleType);
        }
    }

    /**
     * The horizontal alignment is always applied; the two-argument form is used only when a
     * vertical alignment is given.
     */
    public void setScaleType(ScaleAlignment scaleTypeH, ScaleAlignment scaleTypeV) {
        if (view != null) {
            view.setScaleType(scaleTypeH);
            if (scaleTypeV != null) {
                view.setScaleType(scaleTypeH, scaleTypeV);
            }
        }
    }

    public void setKeepAspectRatio(boolean keepAspectRatio) {
        if (view != null) {
            view.setKeepAspectRatio(keepAspectRatio);
        }
    }

    /**
     * Hook for subclasses, called on success before the model's error text is cleared.
     */
    public void onLoadSuccess() {
    }

    public static class PhotoLoadListener<Model extends WidgetModel<Model>
            & IMediaFile>
            implements IFileImageView.IImageLoadListener {

        /**
         * Set to null by reset after the first callback, so any later callback leaves the widget
         * untouched.
         */
        public WeakReference<ImageWidgetBase<Model>> widgetRef;

        public PhotoLoadListener(ImageWidgetBase<Model> widget) {
            this.widgetRef = new WeakReference<>(widget);
        }

        @Override
        public void onSuccess(IFileImageView view) {

            ImageWidgetBase<Model> widget =
                    widgetRef != null ? widgetRef.get() : null;

            Model model = widget != null ? widget.getModel() : null;

            // If the widget was collected or has no model, nothing is updated and only reset runs.
            if (widget != null && model != null) {
                widget.clickCount.set(0);
                widget.clearViewError();
                widget.onLoadSuccess();
                model.setErrorText(null);
                widget.setViewError(null);

                if (AppContext.logger().isTrace(widget)) {

                    if (model.getMedia() != null) {
                        AppContext.logger().trace(widget, "image ready, setting prepared state " + model.getMedia().getName());

                    } else {
                        if (model instanceof WebImage) {
                            String cacheName = ((WebImage) model).getCacheName();
                            AppContext.logger().warn(widget, "media is null in onSuccess " + cacheName);

                        } else {
                            AppContext.logger().warn(widget, "media is null in onSuccess " + model.getDisplayName());
                        }
                    }
                }
                // Deferred through the view's post rather than called directly, so onPrepared runs
                // from the view's queue after this callback returns.
                widget.getView().post(widget.firePreparedInvoker);
            }
            reset();
        }

        @Override
        public void onFailure(IFileImageView view, String error) {

            ImageWidgetBase<Model> widget = null;
            if (widgetRef != null) widget = widgetRef.get();
            if (widget != null) {

                // On failure the play counter is reset and an error is recorded, but prepared is
                // still signalled so transitions do not wait on a broken image.
                widget.playCounter.reset();
                widget.clickCount.set(0);

                widget.setViewError(widget.getModel().getDisplayName() + ": could not decode image (" + error + ") "
                        + widget.getModel().getMedia().getName());

                widget.getView().post(widget.firePreparedInvoker);
            }
            if (AppContext.logger().isTrace(this)) {
                AppContext.logger().trace(this, "image error, setting prepared state");
            }

            reset();
        }

        /**
         * Makes the listener one-shot by dropping its hold on the widget.
         */
        public void reset() {
            if (this.widgetRef != null) {
                this.widgetRef.clear();
            }

            this.widgetRef = null;
        }
    }
}
