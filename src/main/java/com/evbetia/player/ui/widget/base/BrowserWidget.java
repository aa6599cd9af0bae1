/*
 * Shows a web page, or for video pages a web video page view, inside the widget tree, placing it
 * either on the root's overlay or inline with margins. updateItemView creates the page view on the
 * first update; on later updates it reloads the page for content changes or re-applies layout.
 * start loads the URL if nothing has loaded it yet and, when the model sets a reload interval,
 * schedules periodic reloads through a UI invoker that stop cancels. The isLoadStarted flag is
 * shared by start, load and the transition path so the initial load is issued once. Before a
 * transition in, it can hold the transition until the page reports its first load.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.update.IUpdateInvoker;
import com.evbetia.player.model.widget.base.BrowserWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IWebPageView;
import com.evbetia.player.ui.widget.RootWidget;

public class BrowserWidget<Model extends BrowserWidgetModel<Model>> extends WidgetBase<Model> implements IScalable {
    /**
     * Set by every load call; start and the transition preparation check it so the initial load is
     * not issued again.
     */
    private boolean isLoadStarted = false;
    IWebPageView webPageView;
    IUpdateInvoker pageLoader;
    /**
     * Copied from the page view when it is created; decides whether later layout changes go to the
     * root overlay layout or to the view's own dimensions.
     */
    private boolean isOverlay;

    @Override
    public void updateBackground() {}

    @Override
    public void updateItemView(ModelUpdateInfo<? extends Model> update) {
        super.updateItemView(update);
        BrowserWidgetModel<?> model = getModel();

        if (model != null) {
            // UPDATE_CONTENT: URL update type
            if (webPageView != null) {
                // A content update may carry a new URL, so the page is reloaded with the current
                // URL; other updates only re-apply layout.
                if (update.hasUpdateType(ModelUpdateInfo.UPDATE_CONTENT)) {
                    load(); // make reload
                } else if (isOverlay) {
                    getParent().getRoot().setOverlayLayout(webPageView, (WidgetModel) getModel());
                } else {
                    webPageView.setDimensions(getModel().width, getModel().height);
                }
            } else {
                // First update: create the view, then attach it either to the root's overlay
                // container or to this widget's own view.
                webPageView = createWebpageView();
                isOverlay = webPageView.isOverlay();
                if (isOverlay) {

                    // Only an overlay view gets the background and frame here, and only when the
                    // model has a frame stroke.
                    if (getModel().frameStroke != null) {
                        webPageView.setBackground(backgroundFill, frameStroke);
                    }

                    RootWidget root = getParent().getRoot();
                    root.setOverlayLayout(webPageView, (WidgetModel) getModel());
                    root.getOverlay().addView(webPageView);
                } else {
                    webPageView.setDimensions(getModel().width, getModel().height);
                    addViewWithMargins(webPageView);
                }
            }
        }
    }

    /**
     * Also stores the new view in webPageView, so callers get it both as the return value and in
     * the field. Normal pages take the URL, event disabling, overlay mode and basic auth from the
     * shared store; video pages get only the debug flag, so their overlay mode is whatever the
     * platform view reports.
     */
    public IWebPageView createWebpageView() {

        Model model = getModel();

        if (!model.isVideoPage()) {
            SharedStore sharedStore = AppContext.getInstance().getSharedStore();
            webPageView = Platform.UI.createWebPageView(getPresenterView(), getUrl());
            webPageView.setDisableEvents(sharedStore.isDisableWebPageEvents());
            // Overlay mode is on unless the shared store disables web view overlays.
            webPageView.setOverlay(!sharedStore.isDisableWebViewOverlay());
            updateCustomErrorViewSetting();
            if (sharedStore.isUseBasicAuth()) {
                webPageView.setHttpBasicAuth(
                        sharedStore.getBasicAuthLogin(),
                        sharedStore.getBasicAuthPassword()
                );
            }
        } else {
            webPageView = Platform.UI.createWebVideoPageView(getPresenterView(), model.isShowDebugInfo());
        }
        webPageView.setRotation(getModel().rotation);
        return webPageView;
    }

    /**
     * Enables the custom error view whenever a page view exists; does nothing before the view is
     * created.
     */
    private void updateCustomErrorViewSetting() {
        if (webPageView == null) return;
        boolean showError = true;
        webPageView.setCustomErrorViewEnabled(showError);
    }

    public void load() {
        // The flag is set before the view check, so a call made before the view exists still
        // counts as the initial load.
        isLoadStarted = true;

        String url = getUrl();
        if (webPageView != null) {
            logTrace("starting web page " + url);
            webPageView.loadUrl(url);
        }
    }

    public int getReloadInterval() {
        return getModel().getReloadInterval();
    }

    @Override
    public void start() {
        if (!isStarted()) {
            updateCustomErrorViewSetting();
            if (!isLoadStarted) {
                load();
            }
            super.start();
            if (getReloadInterval() > 0) {
                // Puts a floor under the reload interval: 10*1000 in debug environments, 50*1000
                // otherwise. Outside debug a model interval of 20000 becomes 50000, while 60000 is
                // kept.
                int interval = Math.max(getReloadInterval(), (appContext.getEnvConf().isDebug() ? 10 : 50) * 1000);
                if (isLogTrace()) {
                    logTrace("webpage reload interval " + interval);
                }
                // The invoker calls load repeatedly at that interval; the field keeps it so stop
                // can cancel it.
                pageLoader = Platform.INSTANCE.createUIInvoker(this::load, interval, false);
                pageLoader.start();
            }
        }
    }

    @Override
    public void stop() {
        if (isStarted()) {
            if (pageLoader != null) {
                pageLoader.stop();
                pageLoader = null;
            }
            // Stops the page view after the reload timer is cancelled, then the base state.
            webPageView.stop();
            super.stop();
        }
    }

    @Override
    public void prepareTransitionTo(ITransitionable.OnPrepareListener onPrepareListener, TransitionType transitionType, TransitionConf conf) {
        // Falls back to the base preparation whenever the browser-specific wait was not set up.
        if (!prepareBrowserTransitionTo(onPrepareListener)) {
            super.prepareTransitionTo(onPrepareListener, transitionType, conf);
        }
    }

    /**
     * Returns true only when it has taken over the prepare listener: sync loading is on in the
     * shared store, and the view can load before a transition and reports its initial load. The
     * listener then fires from the site load callback, which removes itself so a later reload does
     * not signal again.
     */
    private boolean prepareBrowserTransitionTo(ITransitionable.OnPrepareListener onPrepareListener) {

        if (
            appContext.getSharedStore().isWebViewSyncLoad()
                &&
            webPageView.getLoadCapabilities().canLoadBeforeTransition
        ) {
            if (!isLoadStarted) {
                load();
            }
            String traceTag = ObjectLogger.getTraceTag(webPageView, isLogTrace());
            if (webPageView.getLoadCapabilities().hasOnInitialLoadReady) {
                presenterState.setOnPreparedListener(onPrepareListener);
                if (isLogTrace()) logTrace(traceTag + "waiting for load");
                webPageView.setSiteLoadListener((url) -> {
                    if (isLogTrace()) logTrace(traceTag + "load complete");
                    webPageView.setSiteLoadListener(null);
                    presenterState.onPrepared();
                });
                return true;
            } else if (isLogTrace()) {
                logTrace(traceTag + " OnInitialLoadReady sync not supported - transit immediately");
            }
        }
        return false;
    }

    @Override
    public void beforeTransitionFrom(TransitionType transitionType) {
        if (webPageView != null) {
            webPageView.beforeTransitionFrom(transitionType);
        }
        super.beforeTransitionFrom(transitionType);
    }

    @Override
    public void destroy() {
        // Base destroy runs first; clearing the site load listener before destroying the view
        // drops any prepare callback still waiting on the page.
        super.destroy();
        if (webPageView != null) {
            webPageView.setSiteLoadListener(null);
            webPageView.destroy();
            webPageView = null;
        }
    }

    public String getUrl() {
        Model model = getModel();
        // Returns an empty string instead of null when there is no model or URL, so view creation
        // and load always receive a string.
        if (model == null || model.getUrl() == null) return "";
        return model.getUrl();
    }

    @Override
    public void updateScale(LayoutScale scale) {
        // Skips scaling until the widget is attached to a root and its view exists; overlay views
        // also get their overlay layout recomputed.
        if (getParent() != null && getParent().getRoot() != null && webPageView != null) {
            updateCustomErrorViewSetting();
            if (isOverlay) {
                getParent().getRoot().setOverlayLayout(webPageView, (WidgetModel) getModel());
            }
            webPageView.updateScale(scale);

        }
    }

    public boolean isOverlay() {
        return isOverlay;
    }
}
