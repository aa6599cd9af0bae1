/*
 * Presents a widget whose model supplies a video file by creating a platform video presenter view
 * inside the widget's container and driving its lifecycle. Model updates decide whether the
 * presenter must be rebuilt, and createVideo tears down any previous presenter before configuring
 * a new one with the inner OnWidgetPlayListener attached. Playback begins only once the widget is
 * started and the presenter has reported onPrepared; whichever of the two comes second calls
 * startVideo. For transitions, the prepare and suspend listeners are parked on presenterState so
 * that video readiness and suspension gate the switch, unless the transition configuration skips
 * video readiness.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IVideoFile;
import com.evbetia.player.model.widget.WebVideoWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.actions.ActionsHandler;
import com.evbetia.player.util.TimeCounter;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.ObjectUtils;

public class VideoWidgetBase<Model extends WidgetModel<Model> & IVideoFile>
extends WidgetBase<Model> implements IScalable, IWidgetChild, IClicksReporter
{
    /**
     * File the current presenter was built from; it is compared with the model's media to detect a
     * change.
     */
    private File                                media;

    /**
     * Modification time of media when the presenter was built, or 0 without a file; a later
     * timestamp on the same file forces a rebuild.
     */
    private long                                lastModified;

    /**
     * Current presenter; null before the first creation, after destroyVideo, or when creation
     * threw.
     */
    IVideoPresenterView					        videoPresenterView;

    /**
     * Placeholder until the first updateItemView replaces it with the parent's scale while it
     * reports isNotInitialized.
     */
    LayoutScale								    layoutScale     = LayoutScale.noScale();

    /**
     * Dimensions reported by the player through onPlayStarting, 0 until then.
     */
    int                                         videoWidth      = 0;

    int                                         videoHeight     = 0;

    /**
     * Optional outside listener; most callbacks of OnWidgetPlayListener forward to it after the
     * widget's own handling, but onSuspended and onBeforeStart do not.
     */
    protected IVideoPresenterView.IVideoPlayerListener	playEventListener;

    /**
     * Set by startVideo and cleared by destroyVideo, so one presenter is started at most once.
     */
    boolean                                     isVideoStarted;

    /**
     * Set in onPrepared and cleared by destroyVideo; startVideo does nothing until it is true.
     */
    boolean										isVideoPrepared;

    /**
     * Taken from the transition configuration in prepareTransitionTo; when true the transition
     * does not wait for the video, and startVideo calls beforeTransitionTo itself.
     */
    boolean 									isSkipVideoReady;

    /**
     * Set once the widget starts transitioning out and not reset in this class; from then on
     * createVideo returns early and onPrepared neither starts playback nor forwards.
     */
    boolean										isWidgetFinishing;

    protected AtomicInteger						clickCount 		= new AtomicInteger(0);

    /**
     * One-shot callback stored by waitBeforeStart and run by fireOnBeforeStart.
     */
    private Runnable							onBeforeStartListener;

    boolean										isBeforeStartFired = false;

    protected OnWidgetPlayListener				playerListener = new OnWidgetPlayListener();

    
    /**
     * Prefix that lets createVideo recognise and clear only the error it set itself once media
     * becomes available.
     */
    static final String							ERROR_NO_MEDIA = "no media loaded";

    public VideoWidgetBase()
    {
    }

    @Override
    public void updateItemView(ModelUpdateInfo<? extends Model> updateInfo)
    {
        // Captured before the base update so completeness is checked on the same model reference.
        final WidgetModel<Model> model = getModel();

        // The parent's scale is adopted on first update only; later changes arrive through
        // updateScale.
        if (layoutScale.isNotInitialized()) {
            this.updateScale(super.getLayoutScale());
        }

        super.updateItemView(updateInfo);

        final File newMedia = getModel().getMedia();

        if (this.shouldRecreateVideo(model, newMedia, updateInfo))
        {
            // Media and timestamp are recorded before createVideo so the next update compares
            // against this build.
            media = newMedia;
            lastModified = media != null ? media.lastModified() : 0L;
            createVideo();
        }
    }

    /**
     * Example: the same file rewritten with a newer timestamp makes isNewMedia true, so the video
     * is rebuilt once the model is completely loaded; a position update rebuilds even when the
     * model is not completely loaded.
     */
    private boolean shouldRecreateVideo(WidgetModel<Model> model, File newMedia, ModelUpdateInfo<? extends Model> updateInfo)
    {
        if (model.isCompletelyLoaded() && this.isNewMedia(newMedia))
        {
            return true;
        }
        // update type that forces the video to be recreated
        return updateInfo.hasUpdateType(ModelUpdateInfo.UPDATE_POSITION);
    }

    private boolean isNewMedia(File newMedia)
    {
        // True when no presenter exists yet, the file reference differs (ObjectUtils.equals
        // accepts nulls), or the file's timestamp changed.
        return videoPresenterView == null || !ObjectUtils.equals(media, newMedia) || newMedia.lastModified() != lastModified;
    }

    @Override
    public void updateScale(LayoutScale scale)
    {
        // Only a differing scale is stored and pushed to an existing presenter, so repeated
        // identical scales cause no re-layout.
        if (scale.notEquals(layoutScale)) {
            layoutScale = scale;
            final Model model = getModel();

            if (videoPresenterView != null && model != null) {
                videoPresenterView.updateRootScale(model.width, model.height, getLayoutScaleX(), getLayoutScaleY());
            }
        }
    }

    @Override
    public long getAutoDuration()
    {
        final Model model = getModel();
        // Web video models flagged this way report the presenter's remaining playback time as
        // their duration; all others use the base value.
        if(model instanceof WebVideoWidgetModel && ((WebVideoWidgetModel)model).useVideoTimeForCreativeDuration()) {
            return videoPresenterView.getTimeLeftMilliseconds();
        }
        return super.getAutoDuration();
    }

    private void createVideo()
    {
        if(isWidgetFinishing) {
            return;
        }

        // The old presenter is stopped and detached first, so the container never holds two video
        // views.
        destroyVideo();

        final Model model = getModel();
        if (model != null && getPresenterView() != null)
        {
            final File videoMedia = model.getMedia();

            if (videoMedia != null)
            {
                final String verror = getViewError();
                if(verror != null && verror.startsWith(ERROR_NO_MEDIA)) {
                    clearViewError();
                }

                // Makes the file readable for all users, not only its owner.
                videoMedia.setReadable(true, false);

                // Presenter settings are applied before init, volume after it, and the view is
                // added to the container last.
                try {
                    videoPresenterView = createVideoPresenter(videoMedia);

                    videoPresenterView.setTargetStartTime(getStartTargetTime());
				
                    videoPresenterView.setKeepAspectRatio(model.keepAspectRatio);

                    videoPresenterView.setPlayListener(playerListener);

                    videoPresenterView.setRootScale(model.width, model.height, getLayoutScaleX(), getLayoutScaleY());

                    videoPresenterView.setLooping(model.isLoopEnabled());
                    videoPresenterView.init();
                    videoPresenterView.setVolume(model.getSoundVolume());

                    if (isLogTrace())
                        logTrace("createVideoView: created  video view " + videoMedia.getAbsolutePath());

                    getPresenterView().addView(videoPresenterView);
                } catch (Throwable ex) {
                    // On any failure the field is reset so the other methods treat the widget as
                    // having no video, then the error is rethrown.
                    videoPresenterView = null;
                    logError("error creating video view");
                    throw ex;
                }
            }
            else
            {
                if(isLogDebug())
                    logTrace("createVideoView: mo media available " + getModel().getMedia());
                // Without media the widget shows an error naming the model, which a later
                // successful createVideo clears via ERROR_NO_MEDIA.
                setViewError(ERROR_NO_MEDIA + " " + getModel().getDisplayName());
            }
        }
    }

    private float getLayoutScaleX() {
        return layoutScale.getCompoundScaleX();
    }

    private float getLayoutScaleY() {
        return layoutScale.getCompoundScaleY();
    }

    @Override
    public void reportClick(IView.TouchEvent event) {
        // The logged count is the value before this click is added.
        if (isNotifyOn() || AppContext.logger().isDebug(this)) {
            final String str = "Registered click on video " +
                getModel().getMedia().getName() +
                ", widgetName = " + getModel().name +
                ", clickCount = " + clickCount;

            AppContext.logger().debug(this, str);
            showNotificationIfEnabled(str);
        }

        clickCount.incrementAndGet();
    }

    /**
     * Public and non-final, so a subclass can supply a different presenter for the same file.
     */
    public IVideoPresenterView createVideoPresenter(File videoMedia) {
        return Platform.UI.createVideoView(getView(), videoMedia);
    }

    @Override
    public void beforeTransitionFrom(TransitionType transitionType)
    {
        super.beforeTransitionFrom(transitionType);
        if (videoPresenterView != null)
            videoPresenterView.beforeTransitionFrom(transitionType);
    }

    @Override
    public void beforeTransitionTo(TransitionType transitionType)
    {
        super.beforeTransitionTo(transitionType);
        // With skipped video readiness this call is left to startVideo, which makes it just before
        // playback.
        if (videoPresenterView != null && !isSkipVideoReady) {
            videoPresenterView.setTargetStartTime(getStartTargetTime());
            videoPresenterView.beforeTransitionTo(transitionType);
        }
    }

    /**
     * The listener is detached so a stopped presenter cannot call back into the widget; the flags
     * reset even when no presenter exists.
     */
    private void destroyVideo()
    {
        if (videoPresenterView != null)
        {
            logTrace("destroyVideo " + videoPresenterView);
            videoPresenterView.stop();
            videoPresenterView.setPlayListener(null);
            videoPresenterView.removeFromParent();
            videoPresenterView = null;
        }
        isVideoStarted = false;
        isVideoPrepared = false;
    }

    /**
     * Takes effect only when width and height both differ from the stored values, and re-applies
     * the root scale only for models that keep the aspect ratio.
     */
    public void updateVideoLayout(int videoWidth, int videoHeight)
    {
        if (this.videoWidth != videoWidth && this.videoHeight != videoHeight)
        {
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            final Model model = getModel();

            if (videoPresenterView != null && model != null) {
                if (model.keepAspectRatio) {
                    videoPresenterView.setRootScale(model.width, model.height, getLayoutScaleX(), getLayoutScaleY());
                }
            }
        }
    }

    public int getVideoWidth()
    {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth)
    {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight()
    {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight)
    {
        this.videoHeight = videoHeight;
    }

    public IVideoPresenterView.IVideoPlayerListener getPlayEventListener()
    {
        return playEventListener;
    }

    public void setPlayEventListener(IVideoPresenterView.IVideoPlayerListener playEventListener)
    {
        this.playEventListener = playEventListener;
    }

    private void handleOnFinishTriggers()
    {
        // Runs the model's on-finish actions through a new ActionsHandler bound to this widget.
        new ActionsHandler(getModel(), this).handleOnFinish();
    }

    /**
     * Single instance per widget, installed on every presenter that createVideo builds.
     */
    public class OnWidgetPlayListener implements IVideoPresenterView.IVideoPlayerListener
    {
        protected VideoWidgetBase<Model> thisWidget = VideoWidgetBase.this;

        @Override
        public void onPlayStarting(int videoWidth, int videoHeight)
        {
            final Model item = getModel();
            // A successful start clears both the model's and the view's error text from earlier
            // failures.
            if (item != null)
                item.setErrorText(null);
            thisWidget.clearViewError();
            thisWidget.updateVideoLayout(videoWidth, videoHeight);

            if (playEventListener != null)
                playEventListener.onPlayStarting(videoWidth, videoHeight);
        }

        @Override
        public void onPlayError(String errorText, int what, int extra)
        {
            final String errMsg = "Could not play video (" + errorText + ")";
            logError(errMsg);
            thisWidget.setViewError(errMsg);

            if (playEventListener != null) {
                playEventListener.onPlayError(errorText, what, extra);
            }
        }

        @Override
        public void onPlayEnd(TimeCounter counter)
        {
            // The widget's own end report runs first, then the outside listener, and the finish
            // actions run last.
            thisWidget.reportPlayEnd(counter);
            if (playEventListener != null) {
                playEventListener.onPlayEnd(counter);
            }
            handleOnFinishTriggers();
        }

        @Override
        public void onPrepared()
        {
            if (isLogDebug()) logDebug("prepare ready, calling state.onPrepared");

            isVideoPrepared = true;
            
            // presenterState is told about readiness even while the widget is finishing.
            thisWidget.presenterState.onPrepared();
            
            if (!isWidgetFinishing) {
			
            	// Covers start() having run before preparation finished; otherwise start()
            	// triggers playback itself.
            	if (isStarted()) {
                    startVideo();
				}
	            
				if (playEventListener != null) {
					playEventListener.onPrepared();
				}
            }
        }

        @Override
        public void onSuspended()
        {
            thisWidget.presenterState.onSuspended();
        }

        @Override
        public void onBeforeStart()
        {
            thisWidget.fireOnBeforeStart();
        }
    }

    /**
     * Empty hook called on each play end.
     */
    public void reportPlayEnd(TimeCounter playCounter)
    {
    }
    
    private void fireOnBeforeStart()
    {
        // One-shot: the stored runnable is cleared before running, so a nested call cannot run it
        // twice.
        if(!isBeforeStartFired) {
            isBeforeStartFired = true;
            if(onBeforeStartListener != null) {
                final Runnable runnable = onBeforeStartListener;
                onBeforeStartListener = null;
                runnable.run();
            }
        }
    }

    @Override
    public void waitBeforeStart(final Runnable onBeforeStart)
    {
        // Before the event fires the runnable is stored, replacing any earlier one; afterwards it
        // runs immediately.
        if(!isBeforeStartFired) {
            onBeforeStartListener = onBeforeStart;
        } else {
            onBeforeStart.run();
        }
    }
    
    @Override
    public void prepareTransitionTo(final ITransitionable.OnPrepareListener preparedListener, final TransitionType transitionType, final TransitionConf transitionConf)
    {
    	isSkipVideoReady = transitionConf != null && transitionConf.isSkipVideoReady;
    	// With a presenter and readiness required, the listener waits on presenterState for the
    	// video's onPrepared; otherwise the base handling applies.
    	if (videoPresenterView != null && !isSkipVideoReady) {
    		super.presenterState.setOnPreparedListener(preparedListener);
    	} else {
    		super.prepareTransitionTo(preparedListener, transitionType, transitionConf);
    	}
    }
    
    @Override
    public void prepareTransitionFrom(ITransitionable.OnSuspendListener suspendedListener, TransitionType transitionType)
    {
    	this.isWidgetFinishing = true;
    	if (this.videoPresenterView != null) {
            super.presenterState.setOnSuspendedListener(suspendedListener);
            // Every transition type except COVER passes true to suspend.
            videoPresenterView.suspend(!TransitionType.COVER.equals(transitionType));
    	} else { 
    		super.prepareTransitionFrom(suspendedListener, transitionType);
    	}
    }
   
    @Override
    public boolean canTransitTo(TransitionType transitionType)
    {
        // Without a presenter the widget never reports it can transition.
        return this.videoPresenterView != null ? videoPresenterView.canTransitTo() : false;
    }
    
    @Override
    public boolean canTransitFrom(TransitionType transitionType)
    {
    	return this.videoPresenterView != null ? videoPresenterView.canTransitFrom(!TransitionType.COVER.equals(transitionType)) : false;
    }
    
    public void startVideo()
    {
		// Playback needs a presenter, preparation finished and no earlier start; the else branches
		// only log which condition failed.
		if (videoPresenterView != null && !isVideoStarted && isVideoPrepared)
		{
            final Model model = getModel();
            final File media = getModel().getMedia();

            if (isLogDebug()) logDebug("startVideo " + media + " " + ((media != null) ? (media.length() + " bytes ") : ""));

            videoPresenterView.setTargetStartTime(getStartTargetTime());

            // When readiness was skipped, beforeTransitionTo was not called during the transition,
            // so it runs here with the default type.
            if (this.isSkipVideoReady) {
                videoPresenterView.beforeTransitionTo(TransitionConf.DEFAULT.defaultType);
            }

            videoPresenterView.beforeStart();
            videoPresenterView.setRootScale(model.width, model.height, this.getLayoutScaleX(), this.getLayoutScaleY());
            videoPresenterView.start();
			isVideoStarted = true;
		} else if (isVideoPrepared) {
			logDebug("startVideo: already started");
		} else {
			logDebug("startVideo: not ready yet");
		}
    }

    @Override
    public void start()
    {
        // A suspended widget is not restarted.
        if (!isStarted() && !presenterState.isSuspended()) {
            super.start();
            startVideo();
        }
    }

    @Override
    public void stop()
    {
         // The sync latency offset is saved on the model before destroyVideo discards the
         // presenter that holds it.
         if (isStarted() && this.appContext.getPlayClock().isEnabled() && videoPresenterView != null && getModel() != null) {
             final long latencyOffset = videoPresenterView.getSyncLatencyOffset();
             getModel().setLastSyncLatencyOffset(latencyOffset);
         }

        destroyVideo();

        if (isStarted())
        {
            super.stop();
            if (getModel().getMedia() != null)
                logDebug("video stop " + getModel().getMedia().getName());
        }
    }

    @Override
    public void destroy()
    {
        super.destroy();
    }
    
    @Override
    public long getTransitionDuration() {
        // Video widgets take their transition duration from the shared store rather than from the
        // model.
        return appContext.getSharedStore().videoTransitionDuration();
    }

}
