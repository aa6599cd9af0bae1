/*
 * Pairs a media URL with its media type as an unchangeable value describing one item to prefetch.
 * Equality, hashing and toString all use both fields.
 */
package com.evbetia.player.model.widget.servead.data;

import com.evbetia.player.model.base.MediaType;

public class ServeAdPrefetchEntry {

	private final String mediaUrl;
	private final MediaType mediaType;

	public ServeAdPrefetchEntry(String mediaUrl, MediaType mediaType) {
		this.mediaUrl = mediaUrl;
		this.mediaType = MediaType.safe(mediaType);
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The class comparison makes instances of different classes unequal even when their fields
		// match.
		if (o == null || getClass() != o.getClass()) return false;

		ServeAdPrefetchEntry that = (ServeAdPrefetchEntry) o;

		if (!com.evbetia.player.util.Objects.equal(mediaUrl, that.mediaUrl)) return false;
		// The media types are compared by reference. On both sides they were already passed
		// through MediaType.safe by the constructor.
		return mediaType == that.mediaType;
	}

	@Override
	public int hashCode() {
		return com.evbetia.player.util.Objects.hashCode(mediaUrl, mediaType);
	}

	@Override
	public String toString() {
		return com.evbetia.player.util.Objects.toStringHelper(this)
				.add("mediaUrl", mediaUrl)
				.add("mediaType", mediaType)
				.toString();
	}
}
