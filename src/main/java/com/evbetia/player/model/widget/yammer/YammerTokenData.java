/*
 * Filled by Gson. The token starts as an empty string, so getToken is non-null unless the JSON
 * sets it to null, while getUserId may return null.
 */
package com.evbetia.player.model.widget.yammer;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;

/**
 * Yammer user and access token chosen for the widget; both are passed to the app server's
 * Yammer proxy.
 */
public class YammerTokenData extends ModelData {

	@Expose public String userId;
	@Expose public String userName;
	@Expose public String token = "";

	public YammerTokenData() {
	}

	public String getUserId() {
		return userId;
	}

	public String getToken() {
		return token;
	}
}
