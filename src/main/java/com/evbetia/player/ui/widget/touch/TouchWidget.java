/*
 * Turns a touch widget model into a clickable overlay view on the root widget and runs one
 * configured action for each accepted click. updateItemView creates the overlay container the
 * first time a non-content update arrives, registers the click listener, and sizes the view from
 * the model size times the root scale; updateScale later re-lays it out through the root overlay.
 * A click within one second of the last accepted click does nothing. An accepted click is
 * reported, then dispatched by action name to slideshow navigation, a creative event, a web popup,
 * an app launch or an HTTP request. destroy detaches and disposes the view before the base
 * teardown.
 */
package com.evbetia.player.ui.widget.touch;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.service.touch.http.TouchHttpRequestService;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WebPopupProperties;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.touch.TouchWidgetModel;
import com.evbetia.player.model.widget.touch.data.TouchOpenApplicationModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.ScreenPlayerPresenter;
import com.evbetia.player.ui.view.IRegionView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.RootWidget;
import com.evbetia.player.ui.widget.SlideshowWidget;
import com.evbetia.player.ui.widget.actions.Actions;
import com.evbetia.player.ui.widget.base.IScalable;
import com.evbetia.player.ui.widget.base.IWidgetChild;
import com.evbetia.player.ui.widget.base.LayoutScale;
import com.evbetia.player.ui.widget.base.WidgetBase;

import java.util.Collections;

import kotlin.Lazy;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.koin.java.KoinJavaComponent;

public class TouchWidget extends WidgetBase<TouchWidgetModel> implements IWidgetChild, IScalable {

    /**
     * Minimum gap in milliseconds between two clicks that trigger actions. For example, with an
     * accepted click at 5000 ms, a click at 5600 ms is consumed without action and lastClickTime
     * stays 5000.
     */
    private static final long CLICKS_INTERVAL_THRESHOLD = 1000;
    /**
     * Created by the first non-content update and nulled by destroy; updateScale and error
     * notifications rely on it and may see null before creation.
     */
    IRegionView touchWidgetView;
    /**
     * Event name handed to the events handler when the creative action fires.
     */
    public final static String TOUCH_EVENT = "MOUSE:TOUCH_WIDGET";
    /**
     * Time of the last accepted click; the initial 0 lets the first click through.
     */
    private long lastClickTime = 0;

    @Override
    public void updateItemView(ModelUpdateInfo<? extends TouchWidgetModel> update) {
        // Updates that report no change are ignored completely.
        if (update.hasUpdate()) {

            // Updates of type UPDATE_CONTENT are only logged: the base update and the resize below are
            // skipped for them.
            if (update.getUpdateType() == ModelUpdateInfo.UPDATE_CONTENT) {
                logTrace("touch widget content update");
                return;
            }

            super.updateItemView(update);
            TouchWidgetModel model = getModel();
            RootWidget root = getRoot();
            // The view is created only once, so the listener and overlay registration are not
            // repeated; later updates only resize it.
            if (touchWidgetView == null) {
                touchWidgetView = Platform.UI.createContainerView(getPresenterView());
                touchWidgetView.addOnClickListener(onClickListener);
                root.getOverlay().addView(touchWidgetView);
            }
            // Scales the model size by the root scale, e.g. width 200 with a root scale of 1.5
            // gives 300.
            float width = model.width * root.getRootScaleX();
            float height = model.height * root.getRootScaleY();
            touchWidgetView.setDimensions(width, height);
        }
    }


    /**
     * Always returns true, so the event counts as consumed even when a click is suppressed by the
     * interval check.
     */
    private IView.OnClickListener onClickListener = new IView.OnClickListener() {
        @Override
        public boolean onClick(IView.TouchEvent event) {
            long now = System.currentTimeMillis();
            if (now - lastClickTime < CLICKS_INTERVAL_THRESHOLD) {
                return true;
            }

            // The timestamp is stored before reporting and running the action, so a slow or
            // failing action still blocks repeated taps inside the window.
            lastClickTime = now;
            if (getModel().clicksReporter != null) {
                getModel().clicksReporter.reportClick(event);
            }
            performAction();
            return true;
        }
    };

    /**
     * Resolves the model's action name to an Actions value and runs the matching branch. An
     * unknown name, an enum value with no branch, and any exception thrown inside all end in
     * showPerformActionError. The target slideshow is looked up before the switch, even for
     * actions that do not use it.
     */
    private void performAction() {
        try {
            String actionName = getModel().action;
            SlideshowWidget slideshowWidget = findSlideshow(getModel().targetSlideshowId);
            Actions action = Actions.getTouchWidgetActionByActionName(actionName);
            if (action != null) {
                switch (action) {
                    case ACTION_CREATIVE: {
                        eventsHandler.getValue().onEvent(Collections.singletonList(TOUCH_EVENT), getModel().targetCreativeKey);
                        break;
                    }
                    case ACTION_SLIDESHOW_PREVIOUS:
                    case ACTION_SLIDESHOW_NEXT: {
                        if (slideshowWidget != null) {
                            // Previous sets backward to true and next to false; the sync is fired
                            // before the item changes.
                            boolean backward = action == Actions.ACTION_SLIDESHOW_PREVIOUS;
                            slideshowWidget.fireMasterSync(backward);
                            slideshowWidget.playNextItem(backward);
                        }
                        break;
                    }
                    case ACTION_SLIDESHOW_PAUSE: {
                        if (slideshowWidget != null) {
                            // Nothing happens when no pause duration is set; otherwise the value
                            // is multiplied by 1000, e.g. 5 becomes 5000.
                            Long pauseDuration = getModel().slideshowPauseDuration;
                            if(pauseDuration != null) {
                                slideshowWidget.pause(getModel().slideshowPauseDuration * 1000);
                            }
                        }
                        break;
                    }
                    case ACTION_SEND_EVENT: {
                        getModel().setEvent();
                        break;
                    }
                    case ACTION_OPEN_WEB_PAGE: {
                        WebPopupProperties props = getModel().getWebPopup();
                        ScreenPlayerPresenter presenter = getRoot().getPlayerPresenter();
                        // The popup is skipped silently when either the popup properties or the
                        // presenter are missing.
                        if(props != null && presenter != null) {
                            presenter.showWidgetWebpagePopup(props);
                        }
                        break;
                    }
                    case ACTION_OPEN_APPLICATION: {
                        openExternalApplication();
                        break;
                    }
                    case ACTION_SEND_HTTP_REQUEST: {
                        sendHttpRequest();
                        break;
                    }
                    default: {
                        // The action name becomes the message, so the log shows which action could
                        // not be run.
                        showPerformActionError(new Throwable(actionName));
                        break;
                    }
                }
            } else {
                showPerformActionError(new Throwable(actionName));
            }
        } catch (Exception e) {
            showPerformActionError(e);
        }
    }

    /**
     * Resolved through Koin on the first getValue call, not at construction.
     */
    private Lazy<EventsHandler> eventsHandler = KoinJavaComponent.inject(EventsHandler.class);

    /**
     * A new service is built on every click, sharing the injected events handler and the app's
     * remote event property store.
     */
    private void sendHttpRequest() {
        TouchHttpRequestService service =
                new TouchHttpRequestService(eventsHandler.getValue(),
                        appContext.getRemoteEventPropertiesStore());
        service.performHttpRequest(getModel().getHttpRequestUrl());
    }

    /**
     * Always logs the failure; also shows it on screen, with the full stack trace, when
     * notifications are on in the shared store.
     */
    private void showPerformActionError(Throwable throwable) {
        AppContext.logger().error(this, "failed to perform touch action", throwable);

        if (AppContext.getInstance().getSharedStore().isNotifyOn()) {
            Platform.UI.showScreenNotification(this.touchWidgetView, "failed to perform touch action: " + ExceptionUtils.getStackTrace(throwable));
        }
    }

    /**
     * Scans only the root's direct children and returns the first slideshow whose model id equals
     * the given id; a null id returns null without scanning.
     */
    private SlideshowWidget findSlideshow(String slideshowId) {
        if (slideshowId == null) {
            return null;
        }
        for (IWidget<?> widget : getRoot().getChildren()) {
            if (!(widget instanceof SlideshowWidget)) {
                continue;
            }
            SlideshowWidget slideshowWidget = (SlideshowWidget) widget;
            String newSlideshowId = slideshowWidget.getModelId();
            if (newSlideshowId.equals(slideshowId)) {
                return slideshowWidget;
            }
        }
        return null;
    }

    private void openExternalApplication() {
        TouchOpenApplicationModel openAppModel = getModel().getOpenApplicationModel();
        Platform.UI.openExternalApplication(openAppModel.getApplicationName(), openAppModel.getAdditionalParameters());
    }

    @Override
    public void updateScale(LayoutScale scale) {
        // Does nothing until the first update has created the view.
        if (getRoot() != null && touchWidgetView != null) {
            RootWidget root = getRoot();
            root.setOverlayLayout(touchWidgetView, getModel());
        }
    }

    @Override
    public void start() {
        super.start();
        // Prepares the web page popup at start when the model defines one, ahead of any click that
        // opens it.
        if(getModel().getWebPopup() != null) {
            ScreenPlayerPresenter presenter = getRoot().getPlayerPresenter();
            if(presenter != null) {
                presenter.prepareWidgetWebPagePopup();
            }
        }
    }

    @Override
    public void destroy() {
        // The listener is removed and the view disposed before nulling it, so a later
        // updateItemView builds a fresh view.
        if (touchWidgetView != null) {
            touchWidgetView.removeFromParent();
            touchWidgetView.removeOnClickListener(onClickListener);
            touchWidgetView.dispose();
            touchWidgetView = null;
        }
        super.destroy();
    }
}
