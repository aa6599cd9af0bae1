/*
 * Builds backend request URLs for photos in Facebook albums and parses the JSON those requests
 * return into ISocialData entries. Each URL builder checks the token first, then appends album
 * IDs, paging, the token and the player's access parameters before the app context turns the path
 * into a server URL. Parsing walks each album's photos.data array, converts photos with
 * parsePhotoMedia, filters by a minimum date, sorts and caps the count.
 */
package com.evbetia.player.model.widget.facebook;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.util.HttpUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class FacebookGraph
{
	public static final String FB_SERVICE_URI = "/PlayerBackend/social/facebook/";
	
	/**
	 * Expects a numeric offset, e.g. "2015-03-01T10:00:00+0000"; FastDateFormat is thread-safe, so
	 * one shared instance serves all parses.
	 */
	static final FastDateFormat FB_DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
	/**
	 * A match covers the parameter name, the equals sign and the value up to the next &, = or
	 * whitespace, so the whole pair is masked.
	 */
	static Pattern TOKEN_REPLACE_REGEX = Pattern.compile( //
			"(access_token|accessToken|_nc_token|_nc_ftoken|atk)=[^&=\\s]*");

	/**
	 * Runs before any URL is built, so an expired or incomplete token raises AccessExpired instead
	 * of producing a request.
	 */
	private static void validateToken(FacebookTokenData tokenData) {
		if (!tokenData.isValid())
			throw new AccessExpired("Facebook access has expired, please reselect album to renew");
	}
	
	public static String getAlbumPhotoUrlsQueryUrl(IAppContext appContext, FacebookTokenData tokenData,
			final List<String> albumIds, final int limit) {
		return getAlbumPhotoMediaQueryUrl(appContext, tokenData, albumIds, limit, false);
	}
	
	public static String getAlbumPhotoMediaQueryUrl(IAppContext appContext, FacebookTokenData tokenData,
			final List<String> albumIds, final int limit) {
		return getAlbumPhotoMediaQueryUrl(appContext, tokenData, albumIds, limit, true);
	}

	/**
	 * Album IDs are joined with commas, so ["111","222"] becomes albumIds=111,222; fetchDetail is
	 * sent as the literal true or false.
	 */
	public static String getAlbumPhotoMediaQueryUrl(IAppContext appContext,
			FacebookTokenData tokenData, final List<String> albumIds, final int limit, 
			boolean fetchDetail) {
		validateToken(tokenData);
		StringBuilder photosQuery = new StringBuilder();
		photosQuery.append(FB_SERVICE_URI);
		photosQuery.append("/").append("albumPhotos");
		photosQuery.append("?albumIds=").append(StringUtils.join(albumIds, ","));
		photosQuery.append("&detail=").append(fetchDetail);
		photosQuery.append("&limit=").append(limit);
		photosQuery.append("&");
		appendPlayerParams(appContext, tokenData, photosQuery);
		return appContext.getAppServerUrl(photosQuery.toString());
	}

	/**
	 * The reader is closed in finally whether parsing returns or throws, and close failures are
	 * swallowed.
	 */
	public static List<CharSequence> parseAlbumPhotoResults(File file, int maxCount)
			throws FileNotFoundException {
		Reader in = new FileReader(file);
		try {
			return parseAlbumPhotoResults(in, maxCount);
		} finally {
			try {
				in.close();
			} catch(Exception ex) {
				// ignore
			}
		}
	}
	
	public static List<CharSequence> parseAlbumPhotoResults(Reader in, int maxCount) {
		List<CharSequence> urls = new LinkedList<CharSequence>();
		List<ISocialData> resuls = parseAlbumPhotoMediaResults(in, maxCount, null);
		for (ISocialData resultMedia : resuls) {
			urls.add(resultMedia.getContentUrl());
		}
		return urls;
	}

	/**
	 * The response's values are albums; albums without photos or photos.data are skipped. A null
	 * or non-positive minDate disables the date filter; otherwise entries dated before it are
	 * dropped.
	 */
	public static List<ISocialData> parseAlbumPhotoMediaResults(Reader in, int maxCount, final Long minDate) {
		List<ISocialData> mediaEntries = new LinkedList<ISocialData>();
		RuntimeException error;
		try {
			JsonParser parser = new JsonParser();
			JsonElement resultData = parser.parse(in);
			JsonObject data = resultData.getAsJsonObject();
			
			if (!data.has("nverror")) {
				for (Map.Entry<String, JsonElement> albumEntry : data.entrySet()) {
					JsonObject album = albumEntry.getValue().getAsJsonObject();
					if (album.has("photos")) {
						JsonObject photos = album.getAsJsonObject("photos");
						if (photos.has("data")) {
							JsonArray photosArray = photos.get("data").getAsJsonArray();
							for (int i = 0; i < photosArray.size(); i++) {
								ISocialData mediaEntry = parsePhotoMedia(
										photosArray.get(i).getAsJsonObject()
										);
								if (mediaEntry != null
										&& (minDate == null || minDate <= 0 || mediaEntry.getDate() >= minDate)) {
									mediaEntries.add(mediaEntry);
								}
							}
						}
					}
				}
				// Sorting before capping means maxCount keeps the first entries in comparator
				// order, not the first ones read.
				Collections.sort(mediaEntries, ISocialData.MEDIA_BY_DATE_COMPARATOR);
				return mediaEntries.subList(0, Math.min(mediaEntries.size(), maxCount));
			} else {
				// A backend message containing "error 400" becomes a login hint. No entries were
				// collected on this path, so the check below always throws it.
				String errorMsg = data.get("nverror").getAsString();
				if (errorMsg.contains("error 400"))
					errorMsg = "invalid Facebook login, please login in Studio widget";
				error = new FacebookServerException(errorMsg);
			}
		} catch (Exception ex) {
			error = new RuntimeException("error parsing albums", ex);
		}
		if (mediaEntries.isEmpty())
			throw error;
		return mediaEntries;
	}

	/**
	 * id and source are required or the call throws; name and from are optional. An unparsable
	 * created_time is logged and leaves the date unset.
	 */
	public static ISocialData parsePhotoMedia(JsonObject media) {
		FacebookMedia fbMedia = new FacebookMedia();

		fbMedia.setId(media.get("id").getAsString());
		fbMedia.setContentUrl(media.get("source").getAsString());
		if (media.has("name")) {
			fbMedia.setText(media.get("name").getAsString());
		}
		try {
			fbMedia.setDate(FB_DATE_FORMAT.
					parse(media.get("created_time").getAsString()).getTime());
		} catch (Exception ex) {
			AppContext.logger().error(FacebookGraph.class, "can't parse FB date", ex);
		}
		if (media.has("from")) {
			JsonObject from = media.getAsJsonObject("from");
			fbMedia.setUserId(from.get("id").getAsString());
		}
		return fbMedia;
	}

	/**
	 * For example "x?atk=abc&y=1" becomes "x?**&y=1".
	 */
	public static String getSafeMessage(String message) {
		return TOKEN_REPLACE_REGEX.matcher(message).replaceAll("**");
	}	
	
	/**
	 * Only the token is URL-encoded; userId and the access service's fetch parameters are appended
	 * as they are.
	 */
	public static void appendPlayerParams(IAppContext appContext,
			FacebookTokenData tokenData, StringBuilder out) {
		out.append("&atk=").append(HttpUtil.encodeUrl(tokenData.token));
		out.append("&userId=").append(tokenData.userId);
		out.append("&").append(appContext.getAccessService().getFetchParams());
	}

	public static class AccessExpired extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public AccessExpired(String message) {
			super(message);
		}		
	}

	public static class FacebookServerException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public FacebookServerException(String msg) {
			super(msg);
		}
	}

}
