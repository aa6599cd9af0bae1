/*
 * Gson-bound description of one widget action. Every field is optional: the action is a plain
 * string, and each payload object stays null unless the JSON contains it.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.touch.data.TouchHttpRequestModel;
import com.evbetia.player.model.widget.touch.data.TouchOpenApplicationModel;
import com.evbetia.player.model.widget.touch.data.TouchSendEventModel;

/**
 * One action of a widget (a touch, or a trigger): its name from
 * {@link com.evbetia.player.ui.widget.actions.Actions} and the data that action needs.
 */
public class ActionData {
    @Expose
    public String action;
    @Expose
    public String targetCreativeKey;
    @Expose
    public String targetSlideshowId;
    @Expose
    public Long slideshowPauseDuration;
    @Expose
    public WebPopupProperties webPopup;
    @Expose
    public TouchSendEventModel event;
    @Expose
    public TouchOpenApplicationModel application;
    @Expose
    public TouchHttpRequestModel httpRequest;
    /**
     * reportClicks and aggregateClicks are primitives, so absent values read as false;
     * aggregateClicksName has no default.
     */
    @Expose
    public boolean reportClicks;
    @Expose
    public boolean aggregateClicks;
    @Expose
    public String aggregateClicksName;

    @Override
    public String toString() {
        // Shows only the action and its targets, leaving out payloads such as the popup or the
        // HTTP request.
        return "ActionData{action=" + action + ", targetCreativeKey=" + targetCreativeKey
                + ", targetSlideshowId=" + targetSlideshowId + "}";
    }
}
