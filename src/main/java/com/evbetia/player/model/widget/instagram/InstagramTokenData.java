/*
 * Holds an Instagram access token with its owner, app id and expiry. expireTime is compared with
 * the current time in whole seconds: with expireTime one hour ahead, expiresIn(7200000) subtracts
 * 7200 s and returns true. isValid needs every field set and an unexpired token.
 */
package com.evbetia.player.model.widget.instagram;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.util.time.TimeProvider;

public class InstagramTokenData extends ModelData {

	@Expose public String userId;
	@Expose public String userName;
	@Expose public String appId;
	@Expose public Long expireTime;
	@Expose public String token = "";

	public boolean isExpired() {
		return expiresIn(0);
	}

	// expireTime is in seconds
	public boolean expiresIn(long ms) {
		return expireTime - ms/1000 < TimeProvider.currentTimeMillis()/1000;
	}

	public boolean expiresInDays(long days) {
		return expiresIn(days * 86400000L);
	}

	public boolean isValid() {
		return userName != null && userId != null && token != null && appId != null
				&& !isExpired();
	}

	public String getUrlToken() {
		return "&access_token=" + token;
	}
}
