/*
 * Holds one fetched ad as a value that cannot change. The constructor sets all nine fields once,
 * and getters read them back. Equality and hashing cover every field, so two entries built from
 * the same values can stand in for each other as map keys or set members.
 */
package com.evbetia.player.model.widget.servead.data;

import com.evbetia.player.model.base.MediaType;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class ServeAdFetchEntry {
	private final String adId;
	private final String creativeId;
	private final MediaType mediaType;
	private final String mediaUrl;
	private final String impressionUrl;
	private final String errorUrl;
	private final int mediaWidth;
	private final int mediaHeight;
	private final long duration;

	public ServeAdFetchEntry(String adId, String creativeId, MediaType mediaType, String mediaUrl,
			String impressionUrl, String errorUrl, int mediaWidth, int mediaHeight, long duration) {
		this.adId = adId;
		this.creativeId = creativeId;
		// The media type goes through MediaType.safe instead of being stored as given. The other
		// eight values are kept exactly as passed, including nulls.
		this.mediaType = MediaType.safe(mediaType);
		this.mediaUrl = mediaUrl;
		this.impressionUrl = impressionUrl;
		this.errorUrl = errorUrl;
		this.mediaWidth = mediaWidth;
		this.mediaHeight = mediaHeight;
		this.duration = duration;
	}

	@Override
	public boolean equals(Object o) {
		// Self-check.
		if (o == this) {
			return true;
		} else if (o == null || ! (o instanceof ServeAdFetchEntry)) {
			return false;
		}
		// Direct compare.
		final ServeAdFetchEntry oc = (ServeAdFetchEntry) o;
		// Each string field goes through streq, which treats two nulls as equal. The mediaType
		// field is called directly rather than through a null-safe helper.
		return streq(adId, oc.adId) && streq(creativeId, oc.creativeId)
				&& mediaType.equals(oc.mediaType) && streq(mediaUrl, oc.mediaUrl)
				&& streq(impressionUrl, oc.impressionUrl) && streq(errorUrl, oc.errorUrl)
				&& mediaWidth == oc.mediaWidth && mediaHeight == oc.mediaHeight
				&& duration == oc.duration;
	}

	@Override
	public int hashCode() {
		// This hashes the same nine fields that equals compares, in the same order. The int and
		// long values are boxed into the array.
		return Arrays.hashCode(new Object[] { adId, creativeId, mediaType, mediaUrl, impressionUrl,
				errorUrl, mediaWidth, mediaHeight, duration });
	}

	private static boolean streq(final String str1, final String str2) {
		// Commons-lang3 StringUtils.equals returns true for two nulls and false when only one side
		// is null.
		return StringUtils.equals(str1, str2);
	}

	public String getAdId() {
		return adId;
	}

	public String getCreativeId() {
		return creativeId;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public String getImpressionUrl() {
		return impressionUrl;
	}

	public String getErrorUrl() {
		return errorUrl;
	}

	public int getMediaWidth() {
		return mediaWidth;
	}

	public int getMediaHeight() {
		return mediaHeight;
	}

	public long getDuration() {
		return duration;
	}
}
