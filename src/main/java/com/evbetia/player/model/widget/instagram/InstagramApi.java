/*
 * Builds the request URL for a user's recent Instagram media and turns the JSON reply into
 * ISocialData entries. getRecentUserMediaUrl writes a Graph API media request for "me",
 * base64-encodes it and wraps it, with the access token, in an app server URL. parseResults walks
 * the "data" array and converts each element with parseInstagramEntry. It drops entries failing
 * the tag or minimum-date filter and returns the rest sorted by date.
 */
package com.evbetia.player.model.widget.instagram;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMedia;
import com.evbetia.player.util.HttpUtil;
import com.evbetia.player.util.Strings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InstagramApi {
	private static final String API_URL = "https://graph.instagram.com/";

	private static final String API_RECENT_USER_MEDIA_URI = "/media";


	/**
	 * Z reads numeric zone offsets such as +0000.
	 */
	private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";
	private static final String FIELDS_PARAM = "fields=";
	private static final String FIELDS = "caption,id,media_type,media_url,permalink,thumbnail_url,timestamp,username";
	public static final String PHOTOS_ORDER_BY_MODIFIED = "modified desc";

	private static final String MEDIA_TYPE_VIDEO = "VIDEO";

	private static final String EVBETIA_INSTAGRAM_URL = "social/instagram/api";

	final IAppContext appContext;

	/**
	 * Only the context is kept; the token data argument is not stored.
	 */
	public InstagramApi(IAppContext context, InstagramTokenData tokenData){
		appContext = context;
	}

	/**
	 * The path always uses "me", so the tag and userId arguments do not change the URL. A null or
	 * non-positive count becomes 10, while 200 gives count=200.
	 */
	public String getRecentUserMediaUrl(String tag, Integer count, String userId, String token) {
		StringBuilder url = new StringBuilder(API_URL);
		String userName = "me";
		url.append(userName);
		url.append(API_RECENT_USER_MEDIA_URI);
		url.append("?");
		url.append("count=");
		int countItems = count != null && count > 0 ? count : 10;
		url.append(countItems);
		url.append("&");
		url.append(FIELDS_PARAM);
		url.append(FIELDS);
		// the Instagram request is proxied through the app server
		String ub = Strings.base64(url.toString().getBytes());
		String atk = token;
		atk = HttpUtil.encodeUrl(atk);
		String fetchParams = appContext.getAccessService().getFetchParams();

		return appContext.getAppServerUrl("PlayerBackend/" + EVBETIA_INSTAGRAM_URL + "?ub=" + ub + "&atk=" + atk + "&" + fetchParams);
	}

	/**
	 * limit counts only accepted entries, so the loop stops after that many pass the filters. A
	 * minDate of 0 turns the date filter off.
	 */
	public List<ISocialData> parseResults(String results, int limit, Long minDate, String _tag) {
		List<ISocialData> photos = new ArrayList<ISocialData>();
		RuntimeException error = null;
		try {
			JsonParser jsonParser = new JsonParser();
			JsonElement jsonElement = jsonParser.parse(results);
			JsonObject jsonObject = jsonElement.getAsJsonObject();
			JsonElement dataJsonElement = jsonObject.get("data");
			JsonArray igMediaDataArray = dataJsonElement.getAsJsonArray();
			for (int i = 0, photosCount = 0; i < igMediaDataArray.size() && photosCount < limit; i++) {
				// A bad element records an error and the loop moves on to the next one.
				try {
					JsonObject mediaObject = igMediaDataArray.get(i).getAsJsonObject();
					ISocialData photo = parseInstagramEntry(mediaObject);
					if (photo != null) {
						if ( (_tag != null && ! matchesTag(_tag, mediaObject))
								|| (minDate > 0 && photo.getDate() < minDate)) {
							photo = null;
						} else {
							photosCount++;
						}
					}
					if (photo != null) {
						photos.add(photo);
					}
				} catch (Exception e) {
					error = new RuntimeException("error parsing instagram data entry", e);
				}
			}
		} catch (Exception e) {
			error = new RuntimeException("error parsing instagram data", e);
		}

		// Errors are thrown only when nothing was parsed; with at least one entry they are
		// dropped.
		if (photos.isEmpty() && error != null) {
			throw error;
		} else {
			Collections.sort(photos, ISocialData.MEDIA_BY_DATE_COMPARATOR);
		}
		return photos.subList(0, Math.min(photos.size(), limit));
	}


	/**
	 * An entry without a "tags" array never matches.
	 */
	private boolean matchesTag(String _tag, JsonObject mediaObject) {
		if (_tag == null) return true;
		if (!mediaObject.has("tags")) return false;
		JsonArray tagsArray = mediaObject.getAsJsonArray("tags");
		for (int i=0; i < tagsArray.size(); i++) {
			if (_tag.equals(tagsArray.get(i).getAsString())){
				return true;
			}
		}
		return false;
	}

	/**
	 * Needs both a media URL and a media type, and keeps only types that map to image or video.
	 * Anything else is logged and returns null.
	 */
	private static ISocialData parseInstagramEntry(JsonObject mediaObject) {
		InstagramMediaResponseModel mediaModel = Strings.GSON.fromJson(mediaObject, InstagramMediaResponseModel.class);

		if(mediaModel != null && mediaModel.getMediaUrl() != null && mediaModel.getMediaType() != null) {
			MediaType mediaType = MediaType.getMimeMediaType(mediaModel.getMediaType());
			if (mediaType.isImageOrVideo()) {
				SocialMedia photo = new SocialMedia();
				photo.setId(mediaModel.getId());
				photo.setDate(getDate(mediaModel.getTimestamp()));
				photo.setContentUrl(mediaModel.getMediaUrl());
				photo.setUserName(mediaModel.getUsername());
				photo.setText(mediaModel.getCaption());
				photo.setMediaType(mediaType);
				return photo;
			} else {
				AppContext.logger().warn(InstagramApi.class,"not implemented media type: " + mediaType);
			}
		} else {
			AppContext.logger().warn(InstagramApi.class,"no image url found");
		}
		return null;
	}

	/**
	 * An unparseable timestamp prints its stack trace and yields 0, which any positive minDate
	 * then filters out.
	 */
	private static Long getDate(String date) {
		long millis = 0;
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH);
		try {
			Date dateS = sdf.parse(date);
			millis = dateS.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return millis;
	}

}
