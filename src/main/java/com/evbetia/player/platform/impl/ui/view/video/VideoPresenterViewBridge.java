/*
 * Adapts a VideoPresenterView to the IVideoPresenterView interface by forwarding each call to the
 * wrapped view, which is also handed to the ViewBridge constructor. Most methods pass arguments
 * and results straight through; setScaleType first converts the two alignments into one gravity
 * value, getTimeLeftMilliseconds reads from the view's inner view field, and the two
 * beforeTransition hooks do nothing.
 */
package com.evbetia.player.platform.impl.ui.view.video;

import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.ui.view.ScaleAlignment;

import java.io.File;

public class VideoPresenterViewBridge
        extends ViewBridge
        implements IVideoPresenterView {

    /**
     * Typed as VideoPresenterView so every forwarded call compiles against its methods; the same
     * object is passed to the ViewBridge constructor.
     */
    public VideoPresenterView view;

    public VideoPresenterViewBridge(VideoPresenterView view) {
        super(view);
        this.view = view;
    }

    @Override
    public void setPlayListener(IVideoPlayerListener listener) {
        view.setPlayListener(listener);
    }

    @Override
    public void init() {
        view.init();
    }

    @Override
    public void suspend(boolean silent) {
        view.suspend(silent);
    }

    @Override
    public void beforeStart() {
        view.beforeStart();
    }

    @Override
    public void start() {
        view.start();
    }

    @Override
    public void stop() {
        view.stop();
    }

    @Override
    public boolean canTransitTo() {
        return view.canTransitTo();
    }

    @Override
    public boolean canTransitFrom(boolean silent) {
        return view.canTransitFrom(silent);
    }

    @Override
    public void setVolume(float volume) {
        view.setVolume(volume);
    }

    @Override
    public File getMedia() {
        return view.getMedia();
    }

    @Override
    public void updateRootScale(float pivotX, float pivotY, float scaleX, float scaleY) {
        view.updateRootScale(pivotX, pivotY, scaleX, scaleY);
    }

    @Override
    public void setKeepAspectRatio(boolean isAspectRatioKept) {
        view.setKeepAspectRatio(isAspectRatioKept);
    }

    @Override
    public void setRootScale(float pivotX, float pivotY, float scaleX, float scaleY) {
        view.setRootScale(pivotX, pivotY, scaleX, scaleY);
    }

    @Override
    public boolean isCreateAheadMode() {
        return view.isCreateAheadMode();
    }

    /**
     * No work happens before a transition, and the view is not told the transition type.
     */
    @Override
    public void beforeTransitionTo(TransitionType transitionType) {
    }

    @Override
    public void beforeTransitionFrom(TransitionType transitionType) {
    }

    @Override
    public void setScaleType(ScaleAlignment scaleX, ScaleAlignment scaleY) {
        // scaleTypeToGravity merges the horizontal and vertical alignment into the single gravity
        // value the view accepts.
        view.setScaleGravity(scaleTypeToGravity(scaleX, scaleY));
    }

    @Override
    public int getTimeLeftMilliseconds() {
        // The remaining time is read from the inner object held in the presenter view's view
        // field, not from the presenter view itself.
        return view.view.getTimeLeftMilliseconds();
    }

    @Override
    public void setTargetStartTime(long targetStartTime) {
        view.setTargetStartTime(targetStartTime);
    }

    @Override
    public long getSyncLatencyOffset() {
        return view.getSyncLatencyOffset();
    }

    @Override
    public void setLooping(boolean looping) {
        view.setLooping(looping);
    }
}
