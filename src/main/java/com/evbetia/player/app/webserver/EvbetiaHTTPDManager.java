/*
 * Turns endpoint requests into app actions and answer models. A counter is kept as a decimal
 * string in the cache manager under a fixed key; /add, /minus and /resetCounter change it and then
 * push its value and go/stop flags to the remote event property store. /event forwards event names
 * to the EventsHandler, taking them from query parameter values for GET, or from a JSON body for
 * POST, whose optional name/value pairs are pushed to the property store first. /getProps, served
 * for GET only, lists the property names of the first non-empty screen property tree. Every path
 * returns an OK result model or a BAD_REQUEST error model.
 */
package com.evbetia.player.app.webserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.webserver.request.Event;
import com.evbetia.player.app.webserver.request.EventData;
import com.evbetia.player.model.propstore.RemoteEventPropertiesStore;
import com.evbetia.player.model.script.ValueNode;
import com.evbetia.player.model.script.ValueTree;
import com.evbetia.player.model.update.JsonPostConnectionHandler;
import com.evbetia.player.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Lazy;

import org.apache.commons.lang3.StringUtils;
import org.koin.java.KoinJavaComponent;

public class EvbetiaHTTPDManager implements IEvbetiaHTTPDManager {
    private static final String TAG                             = "EvbetiaHTTPDManager";
    private static final String WEB_SER_SERVER_COUNTER_CACHE_KEY = "WEB_SER_SERVER_COUNTER_CACHE_KEY";

    private final IAppContext                appContext;
    private final Gson                       gson;
    /**
     * Injected lazily, so the EventsHandler is only resolved when an event is first sent.
     */
    private       Lazy<EventsHandler>        eventsHandler = KoinJavaComponent.inject(EventsHandler.class);

    public EvbetiaHTTPDManager(IAppContext appContext) {
        this.appContext = appContext;
        gson = Strings.GSON;
    }

    @Override
    public WebServerAnswerModel setGetMethodParams(Map<String, List<String>> parameters, HTTPDUriType uriType) {
        AppContext.logger().info(TAG, "GET uriType: " + uriType);
        AppContext.logger().info(TAG, "GET parameters: " + parameters);
        // A null type comes from a path that is not an endpoint.
        if (uriType != null) {
            switch (uriType) {
                case ADD:
                    addCurrentCounter();
                    return sendRemoteEventIfPossible(calculateSimpleCounter());
                case MINUS:
                    minusCurrentCounter();
                    return sendRemoteEventIfPossible(calculateSimpleCounter());
                case RESET_COUNTER:
                    resetCounter();
                    return sendRemoteEventIfPossible(calculateSimpleCounter());
                case EVENT:
                    return sendEventIfPossible(parameters);
                case GET_PROPS:
                    return getProps();
                default:
                    AppContext.logger().error(TAG, "incorrect GET uriType");
                    return getErrorModel();
            }
        } else {
            AppContext.logger().error(TAG, "incorrect GET uriType");
        }
        // Reached only when uriType is null, because every switch branch returns.
        return getErrorModel();
    }

    @Override
    public WebServerAnswerModel setPostBody(String body, HTTPDUriType uriType) {
        AppContext.logger().info(TAG, "POST uriType: " + uriType);
        AppContext.logger().info(TAG, "POST body: " + body);
        if (uriType != null) {
            switch (uriType) {
                case ADD:
                    addCurrentCounter();
                    return sendRemoteEventIfPossible(calculateSimpleCounter());
                case MINUS:
                    minusCurrentCounter();
                    return sendRemoteEventIfPossible(calculateSimpleCounter());
                case RESET_COUNTER:
                    resetCounter();
                    return sendRemoteEventIfPossible(calculateSimpleCounter());
                case EVENT:
                    return sendEventDataIfPossible(body);
                default:
                    AppContext.logger().error(TAG, "incorrect POST uriType");
                    return getErrorModel();
            }
        } else {
            AppContext.logger().error(TAG, "incorrect POST uriType");
        }
        return getErrorModel();
    }

    @Override
    public void resetCounter() {
        resetCurrentCounter();
    }

    /**
     * Builds the counter map pushed to the property store, with keys read from preferences and ms
     * as the threshold. For example, with ms 5 and a counter of 5, go is "" and stop is "true";
     * with a counter of 3, go is "true" and stop is "". The counter goes under param as a string.
     * The map always holds entries, so the push that follows always happens.
     */
    private Map<String,Object> calculateSimpleCounter() {
        final Map<String,Object> object  = new HashMap<>();
        final SharedStore        store   = appContext.getSharedStore();
        final int                ms      = store.getPrefWebServerCounter();
        final String             goKey   = store.getPrefWebServerCounterGoParam();
        final String             stopKey = store.getPrefWebServerCounterStopParam();
        final String             param   = store.getPrefWebServerCounterParam();
        int value = getCurrentCounterFromCache();
        if (value >= ms) {
            object.put(goKey, "");
            object.put(stopKey, "true");
        } else {
            object.put(goKey, "true");
            object.put(stopKey, "");
        }
        object.put(param, String.valueOf(value));
        return object;
    }

    private void resetCurrentCounter() {
        appContext.getCacheManager().store(WEB_SER_SERVER_COUNTER_CACHE_KEY, String.valueOf(0));
    }

    /**
     * A read-modify-write on the cached string with no upper bound.
     */
    private void addCurrentCounter() {
        int value = getCurrentCounterFromCache();
        value++;
        appContext.getCacheManager().store(WEB_SER_SERVER_COUNTER_CACHE_KEY, String.valueOf(value));
    }

    /**
     * No lower bound: minus from 0 stores -1.
     */
    private void minusCurrentCounter() {
        int value = getCurrentCounterFromCache();
        value--;
        appContext.getCacheManager().store(WEB_SER_SERVER_COUNTER_CACHE_KEY, String.valueOf(value));
    }

    /**
     * A missing or empty cache entry reads as 0. A non-numeric entry makes parseInt throw
     * NumberFormatException, which propagates to the caller.
     */
    private int getCurrentCounterFromCache() {
        int value = 0;
        final String        cache   = appContext.getCacheManager().getCachedString(WEB_SER_SERVER_COUNTER_CACHE_KEY);
        if (!StringUtils.isEmpty(cache)) {
            value = Integer.parseInt(cache);
        }
        return value;
    }

    private WebServerAnswerModel sendRemoteEventIfPossible(Map<String,Object> map ) {
        if (map != null && !map.isEmpty()) {
            RemoteEventPropertiesStore rEPStore = appContext.getRemoteEventPropertiesStore();
            rEPStore.onRemoteEventReceived(map);
            return getResultModel();
        } else {
            return getErrorModel();
        }
    }

    /**
     * Parameter names are ignored, and all values of all parameters are flattened into one list.
     * For example, a=x&b=y gives [x, y], in the map's iteration order.
     */
    private WebServerAnswerModel sendEventIfPossible(Map<String, List<String>> parameters) {
        if (parameters != null && !parameters.isEmpty()) {
            List<String> events = new ArrayList<>();
            for (List<String> ev : parameters.values()) {
                events.addAll(ev);
            }
            eventsHandler.getValue().onEvent(events);
            return getResultModel();
        } else {
            return getErrorModel();
        }
    }

    private WebServerAnswerModel sendEventIfPossible(List<String> params) {
        if (params != null && !params.isEmpty()) {
            eventsHandler.getValue().onEvent(params);
            return getResultModel();
        } else {
            return getErrorModel();
        }
    }

    /**
     * Each eventData entry becomes a name-to-value map entry; a duplicate name keeps the last
     * value. The outcome of that push is not used. The answer comes only from dispatching the
     * single event name.
     */
    private WebServerAnswerModel sendEventDataIfPossible(String body) {
        if (!StringUtils.isEmpty(body)) {
            Event dataListRequest;
            try {
                dataListRequest = gson.fromJson(body, Event.class);
            } catch (JsonSyntaxException e) {
                AppContext.logger().error(TAG, "incorrect POST body");
                return getErrorModel();
            }
            if (dataListRequest.getEventData() != null) {
                Map<String, Object> map = new HashMap<>();
                for (EventData eventData : dataListRequest.getEventData()) {
                    map.put(eventData.getName(), eventData.getValue());
                }
                sendRemoteEventIfPossible(map);
            }
            return sendEventIfPossible(Collections.singletonList(dataListRequest.getEventName()));
        } else {
            return getErrorModel();
        }
    }

    /**
     * Returns on the first tree whose children are non-empty, reporting only that tree's child
     * keys along with the content params name and key from the shared store. Later trees are
     * ignored. If no tree has children, or the list is null or empty, the answer is an error.
     */
    private WebServerAnswerModel getProps() {
        RemoteEventPropertiesStore remoteEventPropertiesStore = appContext.getRemoteEventPropertiesStore();
        SharedStore                sharedStore                = appContext.getSharedStore();
        List<ValueTree>            screenProperties           = remoteEventPropertiesStore.getScreenProperties();
        if (screenProperties == null || screenProperties.isEmpty()) {
            return getErrorModel();
        } else {
            for (ValueTree valueTree : screenProperties) {
                Map<String, ValueNode> children = valueTree.getChildren();
                if (children != null && !children.isEmpty() ) {
                    Set<String> keys = children.keySet();
                    List<String> paramList = new ArrayList<>(keys);
                    JsonArray jsonArray = JsonPostConnectionHandler.createJsonArrayFromList(paramList);
                    JsonObject paramsJson = JsonPostConnectionHandler.createJsonWithArray("params", jsonArray);
                    paramsJson.addProperty("contentParamsName", sharedStore.getContentParamsName());
                    paramsJson.addProperty("contentParamsKey", sharedStore.getContentParamsKey());
                    // The built object becomes the value of "result" directly, with no message
                    // field.
                    return getResultModel(paramsJson);
                }
            }
            return getErrorModel();
        }
    }

    /**
     * The message is the OK status's description text.
     */
    private WebServerAnswerModel getResultModel() {
        return new WebServerAnswerModel(NanoHTTPD.Response.Status.OK).convertResult();
    }

    private WebServerAnswerModel getResultModel(JsonObject jsonObject) {
        return new WebServerAnswerModel(NanoHTTPD.Response.Status.OK).convertResult(jsonObject);
    }

    private WebServerAnswerModel getErrorModel() {
        return new WebServerAnswerModel(NanoHTTPD.Response.Status.BAD_REQUEST).convertError();
    }
}
