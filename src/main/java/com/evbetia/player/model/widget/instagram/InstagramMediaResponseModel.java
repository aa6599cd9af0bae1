/*
 * Gson binds each field from its snake_case JSON key through @SerializedName, and the class
 * exposes the raw values through getters only, with no setters. A key missing from the JSON leaves
 * its field null. The timestamp stays the unparsed text of the response, and nothing here turns it
 * into a date.
 */
package com.evbetia.player.model.widget.instagram;

import com.google.gson.annotations.SerializedName;

/**
 * One media entry of the Instagram Graph "me/media" response.
 */
public class InstagramMediaResponseModel {
	@SerializedName("id")
	private String id;
	@SerializedName("caption")
	private String caption;
	@SerializedName("media_type")
	private String mediaType;
	@SerializedName("media_url")
	private String mediaUrl;
	@SerializedName("permalink")
	private String permalink;
	@SerializedName("thumbnail_url")
	private String thumbnailUrl;
	@SerializedName("timestamp")
	private String timestamp;
	@SerializedName("username")
	private String username;

	public String getId() {
		return id;
	}

	public String getCaption() {
		return caption;
	}

	public String getMediaType() {
		return mediaType;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public String getPermalink() {
		return permalink;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getUsername() {
		return username;
	}
}
