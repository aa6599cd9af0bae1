/*
 * Filled by Gson; only the token has a getter.
 */
package com.evbetia.player.model.widget.twitter;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;

/**
 * Access token of the Twitter account chosen for the widget; it is signed into the OAuth header
 * of each request.
 */
public class TwitterTokenData extends ModelData {

	@Expose public String userName;
	/**
	 * Starts as an empty string, so getToken returns non-null unless the JSON sets token to null.
	 */
	@Expose public String token = "";

	public TwitterTokenData() {
	}

	public String getToken() {
		return token;
	}
}
