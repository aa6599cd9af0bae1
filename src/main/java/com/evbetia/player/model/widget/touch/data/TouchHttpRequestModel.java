/*
 * Gson fills the public url field, which is null when the action JSON has no url.
 */
package com.evbetia.player.model.widget.touch.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Settings of the 'send http request' action: the url to request (it may hold templates).
 */
public class TouchHttpRequestModel {
    @Expose
    @SerializedName("url")
    public String url;
}
