/*
 * Holds one screen as read from the screen-list JSON and builds short display labels from its key.
 */
package com.evbetia.player.app.service.content;

import com.google.gson.annotations.Expose;

public class ScreenEntity {

	@Expose public String key;
	@Expose public String name;
	@Expose public Long modified;
	@Expose public String preview;
	@Expose private String fullPreviewUrl;

	public String getPreview() {
		return preview;
	}

	public String getFullPreviewUrl() {
		return fullPreviewUrl;
	}

	public void setFullPreviewUrl(String fullPreviewUrl) {
		this.fullPreviewUrl = fullPreviewUrl;
	}

	/**
	 * Keeps the first two and last three characters, so "abcdefgh" becomes "ab..fgh"; keys shorter
	 * than five are returned unchanged, and a null key throws.
	 */
	public static String getKeyLabel(String key) {
		if (key.length() >= 5) {
			return key.substring(0, 2) + ".." + key.substring(key.length() - 3, key.length());
		}
		return key;
	}

	public String getLabel() {
		return name + " (" + getKeyLabel() + ")";
	}

	public String getKeyLabel() {
		return getKeyLabel(key);
	}

	@Override
	public String toString() {
		return getLabel();
	}

}
