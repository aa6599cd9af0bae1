/*
 * Holds a Facebook user's token, IDs and expiry as Gson-exposed fields and decides whether the
 * token is usable; expireTime is compared in epoch seconds against TimeProvider's clock.
 */
package com.evbetia.player.model.widget.facebook;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.util.time.TimeProvider;

import org.apache.commons.lang3.StringUtils;

public class FacebookTokenData extends ModelData {

	public FacebookTokenData() {
	}
	
	@Expose public String userId;
	@Expose public String appId;
	@Expose public String userName;

	@Expose public Long expireTime;
	@Expose public String token = "";

	public boolean isExpired() {
		return expiresIn(0);
	}
	
	/**
	 * The margin is converted to seconds, so expiresIn(86400000) is true when expiry falls within
	 * the next day.
	 */
	public boolean expiresIn(long milliseconds) {
		return (expireTime - (milliseconds / 1000)) < TimeProvider
				.currentTimeMillis() / 1000;
	}

	public boolean expiresInDays(long days) {
		return expiresIn(days * 1000 * 60 * 60 * 24);
	}
	
	public boolean isValid() {
		return StringUtils.isNotBlank(userId) && StringUtils.isNotBlank(token)
				&& StringUtils.isNotBlank(appId) && !isExpired();
	}

	public String getUrlToken() {
		return "&access_token=" + token;
	}
}
