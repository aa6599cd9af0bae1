/*
 * Embeds a YouTube video. Every update with a model destroys any old view and creates a new one
 * for the model's video id. The view decides whether it is an overlay, placed on the root's
 * overlay layer and scaled by the root scale, or a normal child view with margins. The view stays
 * hidden until start, stop halts it, and a transition away stops the widget first.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.YoutubeWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IYoutubeView;
import com.evbetia.player.ui.widget.base.IScalable;
import com.evbetia.player.ui.widget.base.IWidgetChild;
import com.evbetia.player.ui.widget.base.LayoutScale;
import com.evbetia.player.ui.widget.base.WidgetBase;

public class YoutubeWidget extends WidgetBase<YoutubeWidgetModel> implements IScalable, IWidgetChild {
    private IYoutubeView youtubeView;
    private boolean isOverlay = false;

    public YoutubeWidget() {
    }

    @Override
    public void updateItemView(ModelUpdateInfo<? extends YoutubeWidgetModel> udpateInfo) {
        YoutubeWidgetModel model = getModel();
        // Without a model nothing is updated, not even the base.
        if (model != null) {
            super.updateItemView(udpateInfo);
            if (youtubeView != null) {
                youtubeView.removeFromParent();
                youtubeView.destroy();
            }
            youtubeView = Platform.UI.createYoutubeView(getPresenterView(), model.getVideoId());
            // The overlay flag is read from each new view; it decides placement here and whether
            // updateScale does anything.
            isOverlay = youtubeView.isOverlay();
            youtubeView.setErrorListener(new ErrorListener());
            youtubeView.setVisible(false);
            if (isOverlay) {
                RootWidget root = getRoot();
                youtubeView.setBackground(model.getBackgroundFill(), model.getFrameStroke());
                // The root scale is applied by hand for an overlay; for example, 640x360 at root
                // scale 1.5 gives 960x540.
                youtubeView.setDimensions(model.width * root.getRootScaleX(), model.height * root.getRootScaleY());
                root.getOverlay().addView(youtubeView);
            } else {
                youtubeView.setDimensions(model.width, model.height);
                addViewWithMargins(youtubeView);
            }
            // A view replaced while the widget runs is started here, since start() will not run again.
            if (isStarted()) {
                youtubeView.setVisible(true);
                youtubeView.start();
            }
        }
    }

    @Override
    public void updateBackground() {
        // opaque black
        getModel().setSolidBackgroundColor(0xFF000000);
        super.updateBackground();
    }

    @Override
    public void start() {
        if (!isStarted()) {
            super.start();
            youtubeView.setVisible(true);
            youtubeView.start();
        }
    }

    @Override
    public void prepareTransitionFrom(ITransitionable.OnSuspendListener suspendedListener, TransitionType transitionType) {
        // Playback is halted before the base transition runs.
        stop();
        super.prepareTransitionFrom(suspendedListener, transitionType);
    }

    @Override
    public void stop() {
        if (isStarted()) {
            super.stop();
            youtubeView.stop();
        }
    }

    @Override
    public void destroy() {
        if (youtubeView != null) {
            youtubeView.destroy();
            // The field is cleared, so later destroy calls skip the view.
            youtubeView = null;
        }
        super.destroy();
    }

    private void updateOverlayLayout(){
        getRoot().setOverlayLayout(youtubeView, (WidgetModel) getModel());
    }

    @Override
    public void updateScale(LayoutScale scale) {
        // Only overlay views are laid out again; the work is posted to the overlay, so it runs
        // later and reads the model at that time.
        if (isOverlay && youtubeView != null){
            getRoot().getOverlay().post(this::updateOverlayLayout);
        }
    }

    public boolean isOverlay() {
        return isOverlay;
    }

    /**
     * Passes errors shown by the YouTube view on as the widget's view error; the private
     * constructor lets only the enclosing widget create it.
     */
    public class ErrorListener implements IYoutubeView.YoutubeErrorListener{

        private ErrorListener() {
        }

        @Override
        public void onShowError(String message) {
            setViewError(message);
        }
    }
}
