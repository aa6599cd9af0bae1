/*
 * Gson model of one name/value pair inside an event's eventData list.
 */
package com.evbetia.player.app.webserver.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** One remote-event property of a POST to /event. */
public class EventData {
    @Expose
    @SerializedName("name")
    private String name;
    /**
     * Declared as Object, so Gson picks the type from the JSON: numbers arrive as Double and
     * nested objects as maps.
     */
    @Expose
    @SerializedName("value")
    private Object value;

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
