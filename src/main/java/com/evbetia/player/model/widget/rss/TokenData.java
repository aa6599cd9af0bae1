/*
 * Gson fills the exposed fields, and the getters apply the defaults.
 */
package com.evbetia.player.model.widget.rss;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;

import org.apache.commons.lang3.StringUtils;

/**
 * Authorization of a protected feed: sent as the request's Authorization header,
 * "&lt;type&gt; &lt;token&gt;" (type defaults to Bearer).
 */
public class TokenData extends ModelData {

	@Expose public String type;
	@Expose public String token;

	public TokenData() {
	}

	public String getType() {
		// A null, empty or whitespace-only type yields "Bearer".
		return StringUtils.isBlank(type) ? "Bearer" : type;
	}

	public String getToken() {
		return token;
	}

	/**
	 * @return the Authorization header value, null when there is no token
	 */
	public String getAuthorizationHeader() {
		// Example: type null and token "abc" give "Bearer abc"; a blank token gives null whatever
		// the type.
		return StringUtils.isBlank(token) ? null : getType() + " " + token;
	}
}
