/*
 * A read-only pair that Gson fills from "key" and "value"; either getter returns null when its key
 * is missing.
 */
package com.evbetia.player.model.widget.touch.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One key/value extra handed to an opened application (or a command sent to a serial device).
 */
public class TouchOpenApplicationAdditParamsModel {
    @Expose
    @SerializedName("key")
    private String key;
    @Expose
    @SerializedName("value")
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
