package com.evbetia.player.model.widget.touch;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.update.HttpUpdateHandlerLoader;
import com.evbetia.player.model.update.IHttpConnHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.ActionData;
import com.evbetia.player.model.widget.base.WebPopupProperties;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.touch.data.TouchHttpRequestModel;
import com.evbetia.player.model.widget.touch.data.TouchOpenApplicationModel;
import com.evbetia.player.model.widget.touch.data.TouchSendEventModel;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.actions.Actions;
import com.evbetia.player.ui.widget.base.IClicksReporter;
import com.evbetia.player.util.CollectionsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

/**
 * Touch-area model: geometry comes from a layout model, the action settings from ActionData.
 * hasAnyEffect decides whether a touch on it does anything.
 */
public class TouchWidgetModel extends WidgetModel<TouchWidgetModel> {

    /**
     * Holds the properties of the web popup ({@link Actions#ACTION_OPEN_WEB_PAGE})
     * Non null only if the action is going to open a web popup.
     */
    @Expose
    public WebPopupProperties webPopup;

    /**
     * Holds the properties of the 'send event' action ({@link Actions#ACTION_SEND_EVENT})
     * Non null only if the action is going to send event to players.
     */
    @Expose
    public TouchSendEventModel event;


    @Expose
    public TouchOpenApplicationModel application;

    /**
     * Holds the properties of the 'send http request' action ({@link Actions#ACTION_SEND_HTTP_REQUEST})
     * Non null only if the action is going to send http request.
     */
    @Expose
    public TouchHttpRequestModel httpRequest;

    /**
     * Holds the reporter of the clicks. Depending on reportClicks and aggregateClicks flags it
     * can report raw and aggregated clicks
     */
    public IClicksReporter clicksReporter = null;


    /**
     * The name of pressed action: {@link Actions#getActionName()}
     */
    @Expose
    public String action = Actions.ACTION_CREATIVE.getActionName();
    /**
     * Holds the KEY of creative on which to switch. Can be something not found in playlist
     */
    @Expose
    public String targetCreativeKey;
    /**
     * In some actions it means a slideshow id on which to switch
     * In some - it's a slideshow id which delayed switch is paused
     */
    @Expose
    public String targetSlideshowId;
    /**
     * In {@link Actions#ACTION_SLIDESHOW_PAUSE} it means pause duration
     */
    @Expose
    public Long slideshowPauseDuration;

    /**
     * Templates loaded and associated
     */
    private List<TemplateEngine.ITemplate> templates = new ArrayList<>(1);

    /**
     * Change listener for updates
     */
    TemplateChangeListener changeListener = new TemplateChangeListener() {
        @Override
        public void onContentChange(CharSequence content) {
            // Runs when content behind a template evaluated for this model changes, and dispatches
            // an update on this model.
            dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
        }
    };

    public TouchWidgetModel() {
    }

    public TouchWidgetModel(ActionData data, WidgetModel<?> layout, IWidget<?> widget) {
        update(data, layout, widget);
    }

    /**
     * Geometry and order are copied before the touch data, and the root is set last. A null
     * layoutData leaves geometry, order and root unchanged.
     */
    public void update(ActionData touchData, WidgetModel<?> layoutData, IWidget<?> widget) {
        if (layoutData != null) {
            height = layoutData.height;
            width = layoutData.width;
            left = layoutData.left;
            top = layoutData.top;
            this.setOrder(layoutData.getOrder());
        }
        updateTouchData(touchData, widget);

        if (layoutData != null) {
            setRoot(layoutData.getRoot());
        }
    }

    /**
     * With null touchData only action and the two targets are cleared. webPopup, event,
     * application, httpRequest and slideshowPauseDuration keep their previous values.
     */
    public void updateTouchData(ActionData touchData, IWidget<?> widget) {
        if (touchData != null) {
            this.action = touchData.action;
            this.targetCreativeKey = touchData.targetCreativeKey;
            this.targetSlideshowId = touchData.targetSlideshowId;
            this.slideshowPauseDuration = touchData.slideshowPauseDuration;
            this.webPopup = touchData.webPopup;
            this.event = touchData.event;
            this.application = touchData.application;
            this.httpRequest = touchData.httpRequest;
        } else {
            this.targetSlideshowId = null;
            this.targetCreativeKey = null;
            this.action = null;
        }
        // The reporter is kept only when reporting or aggregation is requested and the widget
        // implements IClicksReporter. Otherwise it is cleared, so no reporter carries over from an
        // earlier update.
        if (touchData != null && (touchData.reportClicks || touchData.aggregateClicks) && widget instanceof IClicksReporter) {
            clicksReporter = (IClicksReporter) widget;
        } else {
            clicksReporter = null;
        }
    }

    /**
     * True when the action resolves and its required data is present, or when clicks are reported.
     * A null or unknown action gives false even with a reporter set. Example: ACTION_CREATIVE with
     * a blank key but a reporter set gives true.
     */
    public boolean hasAnyEffect() {
        Actions touchAction = Actions.getTouchWidgetActionByActionName(this.action);
        if (touchAction != null) {
            if (touchAction == Actions.ACTION_CREATIVE && StringUtils.isNotBlank(this.targetCreativeKey)) return true;
            if (touchAction == Actions.ACTION_SEND_HTTP_REQUEST && httpRequest != null && StringUtils.isNotBlank(this.httpRequest.url))
                return true;
            if (touchAction == Actions.ACTION_SLIDESHOW_NEXT) return true;
            if (touchAction == Actions.ACTION_SLIDESHOW_PREVIOUS) return true;
            if (touchAction == Actions.ACTION_SLIDESHOW_PAUSE) return true;
            // A popup whose url is blank counts as absent here (see getWebPopup).
            if (touchAction == Actions.ACTION_OPEN_WEB_PAGE && getWebPopup() != null) return true;
            if (touchAction == Actions.ACTION_SEND_EVENT &&  getSendEventModel() != null) return true;
            if (touchAction == Actions.ACTION_OPEN_APPLICATION &&  getOpenApplicationModel() != null) return true;
            if (clicksReporter != null) return true;
        }
        return false;
    }

    /**
     * Precondition: event is non-null. A non-empty playerIps list wins, and playerIp is used only
     * when that list is empty. Each IP is sent on its own background thread.
     */
    public void setEvent() {
        if (!CollectionsUtil.isEmpty(event.getPlayerIps())) {
            for (String ip : event.getPlayerIps()) {
                sendEventByIp(ip);
            }
        } else if(!StringUtils.isEmpty(event.getPlayerIp())){
            sendEventByIp(event.getPlayerIp());
        } else {
            AppContext.logger().error(this, "setEvent error: ip is empty");
        }
    }

    /**
     * Fetches the url affected by variables
     */
    public String getHttpRequestUrl() {
        if (httpRequest != null) {
            // The listener and the template list are passed along, so template changes reach
            // changeListener. Returns null when there is no request model.
            return evaluateTemplate(httpRequest.url, changeListener, templates);
        }
        return null;
    }

    public WebPopupProperties getWebPopup() {
        // A popup with a blank url is reported as null, so callers treat it as no popup.
        return webPopup != null && !StringUtils.isBlank(webPopup.url) ? webPopup : null;
    }

    public TouchSendEventModel getSendEventModel() {
        return event;
    }

    public TouchOpenApplicationModel getOpenApplicationModel() {
        return application;
    }

    private void sendEventByIp(String ip) {
        // Each call gets its own single-thread executor, so the caller never waits on the network.
        // Failures are only logged.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            HttpUpdateHandlerLoader updateHandlerLoader = new HttpUpdateHandlerLoader();
            IHttpConnHandler httpConnHandler = new TouchSendEventIHttpConnectionHandler(event);
            NotifyUpdateHandler<TouchWidgetModel> updateHandler = new NotifyUpdateHandler<>(this);
            // Null when the ip or playerPort is empty.
            String url = event.getPlayerFullUrl(ip);
            // The key includes the IP, so responses from different target players are cached
            // apart.
            String cacheKey = "touchWidgetModel.sendEvent." + ip;
            try {
                updateHandlerLoader.loadData(updateHandler, url, cacheKey, httpConnHandler, null);
            } catch (IOException | InterruptedException e) {
                AppContext.logger().error(this, "sendEventByIp error:", e);
            }
        });
        executor.shutdown();
    }
}
