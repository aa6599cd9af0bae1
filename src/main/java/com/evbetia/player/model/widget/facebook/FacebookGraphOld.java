/*
 * Builds Graph API FQL query URLs for photos in given albums and parses FQL JSON responses into
 * photo URLs or ISocialData entries. Both URL builders compose a SELECT over the photo table,
 * filtered by the quoted album IDs from getFqlIdStr, ordered by the caller's clause or by modified
 * date, and limited; getPublicFqlUrl URL-encodes the query onto the Graph base. The parsers read
 * the top-level data array entry by entry and throw only when nothing was parsed.
 */
package com.evbetia.player.model.widget.facebook;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.model.widget.base.ISocialData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

public class FacebookGraphOld
{
	public static final String ALBUMS_RESULT_EVENT = "facebookAlbumsResult";
	public static final String ALBUMS_FAULT_EVENT = "facebookAlbumsFault";
	
	public static final String GRAPH_URL = "https://graph.facebook.com/";
	
	public static final String PICTURE_COVER = "album";
	public static final String PICTURE_THUMBNAIL = "thumbnail";
	public static final String PICTURE_NORMAL = "normal";
	
	/**
	 * Raw FQL ORDER BY clauses, inserted into the query unchanged.
	 */
	public static final String PHOTOS_ORDER_BY_COMMENTS = "comment_info.comment_count desc";
	public static final String PHOTOS_ORDER_BY_MODIFIED = "modified desc";

	private static String getPublicFqlUrl(FacebookTokenData tokenData, String fql) {
		try {
			// If UTF-8 encoding failed, the query would be appended unencoded.
			fql = URLEncoder.encode(fql, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// ignore
		}
		return GRAPH_URL + "/fql?q=" + fql;
	}
	
	/**
	 * A null orderBy falls back to modified date descending, and a limit of 0 or less becomes
	 * LIMIT 1.
	 */
	public static String getAlbumPhotoUrlsQueryUrl(FacebookTokenData tokenData,
			final List<String> albumIds, final int limit, final String orderBy) {
		// expects album object_id values
		String s = orderBy == null ? PHOTOS_ORDER_BY_MODIFIED : orderBy;
		String fql = "SELECT src_big FROM photo "
						+ "WHERE album_object_id in (" + getFqlIdStr(albumIds) + ") "
						+ "order by " 
						+ s;
		fql += " LIMIT " + (limit > 0 ? limit : 1);
		return getPublicFqlUrl(tokenData, fql);
	}

	public static String getAlbumPhotoMediaQueryUrl(FacebookTokenData tokenData,
			final List<String> albumIds, final int limit, final String orderBy) {
		// expects album object_id values
		String s = orderBy == null ? PHOTOS_ORDER_BY_MODIFIED : orderBy;
		String fql = "SELECT object_id,created,owner,src_big,caption," +
						"comment_info.comment_count,like_info.like_count FROM photo "
						+ "WHERE album_object_id in (" + getFqlIdStr(albumIds) + ") "
						+ "order by " 
						+ s;
		fql += " LIMIT " + (limit > 0 ? limit : 1);
		return getPublicFqlUrl(tokenData, fql);
	}

	/**
	 * Quotes each ID and joins them with commas, so ["1","2"] gives '1','2'; an empty list gives
	 * 0, so the IN clause still has one value.
	 */
	public static String getFqlIdStr(final List<String> ids) {
		String idsStr = "";
		idsStr += !ids.isEmpty() ? "'" + ids.get(0) + "'" : 0;
		for (int i = 1; i < ids.size(); i++) {
			idsStr += ",'";
			idsStr += ids.get(i);
			idsStr += "'";
		}
		return idsStr;
	}

	public static List<String> parseAlbumPhotoResults(File file)
			throws FileNotFoundException {
		Reader in = new FileReader(file);
		try {
			return parseAlbumPhotoResults(in);
		} finally {
			try {
				in.close();
			} catch(Exception ex) {
				// ignore
			}
		}
	}
	
	/**
	 * Each entry is parsed in its own try, so an entry without src_big is skipped and its error
	 * only remembered; the last error is thrown only when no URL was collected, and an empty data
	 * array returns an empty list.
	 */
	public static List<String> parseAlbumPhotoResults(Reader in) {
		List<String> urls = new LinkedList<String>();
		RuntimeException error = null;


		try {
			JsonParser parser = new JsonParser();
			JsonElement resultData = parser.parse(in);
			JsonElement photoData = resultData.getAsJsonObject().get("data");

			JsonArray urlEntries = photoData.getAsJsonArray();
			for (int i = 0; i < urlEntries.size(); i++) {
				try {
					String url = urlEntries.get(i).getAsJsonObject().
							get("src_big").getAsString();
					urls.add(url);
				} catch(Exception ex) {
					error = new RuntimeException("error parsing source property", ex);
				}
			}
		} catch (Exception ex) {
			error = new RuntimeException("error parsing albums", ex);
		}

		if (urls.isEmpty() && error != null) {
			throw error;
		}
		return urls;
	}
	
	/**
	 * Handles entries like parseAlbumPhotoResults, plus a date filter where a null or non-positive
	 * minDate keeps everything; maxCount is not applied and response order is kept.
	 */
	public static List<ISocialData> parseAlbumPhotoMediaResults(String json,
			int maxCount, Long minDate) {
		List<ISocialData> mediaEntries = new LinkedList<ISocialData>();
		RuntimeException error = null;

		try {
			JsonParser parser = new JsonParser();
			JsonElement resultData = parser.parse(json);
			JsonElement photoData = resultData.getAsJsonObject().get("data");

			JsonArray urlEntries = photoData.getAsJsonArray();
			for (int i = 0; i < urlEntries.size(); i++) {
				try {
					ISocialData mediaEntry = parsePhotoMedia(
							urlEntries.get(i).getAsJsonObject());
					if (mediaEntry != null
							&& (minDate == null || minDate <= 0 || mediaEntry.getDate() >= minDate)) {
						mediaEntries.add(mediaEntry);
					}
				} catch (Exception ex) {
					error = new RuntimeException("error parsing source property", ex);
				}
			}
		} catch (Exception ex) {
			error = new RuntimeException("error parsing albums", ex);
		}
		

		if (mediaEntries.isEmpty() && error != null) {
			throw error;
		}
		
		return mediaEntries;
	}

	public static ISocialData parsePhotoMedia(JsonObject media) {
		FacebookMedia fbMedia = new FacebookMedia();

		// object_id, src_big, created, caption and owner are required; like_info and comment_info
		// are read only when present as objects.
		fbMedia.setId(media.get("object_id").getAsString());
		fbMedia.setContentUrl(media.get("src_big").getAsString());
		// created is in seconds, so 1400000000 becomes 1400000000000 milliseconds.
		fbMedia.setDate(Long.parseLong(media.get("created").getAsString()) * 1000);
		fbMedia.setText(media.get("caption").getAsString());
		fbMedia.setUserId(media.get("owner").getAsString());

		JsonElement data = media.get("like_info");
		if (data != null && data.isJsonObject()) {
			fbMedia.setLikeCount(data.getAsJsonObject().get("like_count").getAsInt());
		}

		data = media.get("comment_info");
		if (data != null && data.isJsonObject()) {
			fbMedia.setCommentCount(data.getAsJsonObject().get("comment_count").getAsInt());
		}
		
		return fbMedia;
	}

	/**
	 * Everything from the first access_token= onward is replaced by asterisks, so
	 * "a?access_token=x&b=1" becomes "a?access_token=****"; the colon form is cut the same way and
	 * written with an equals sign.
	 */
	public static String getSafeMessage(String message) {
		String word = "access_token=";
		int tokenPos = message.indexOf(word);
		if (tokenPos >= 0) {
			message = message.substring(0, tokenPos) + word + "****";
		}
		word = "access_token:";
		tokenPos = message.indexOf(word);
		if (tokenPos >= 0) {
			message = message.substring(0, tokenPos) + word.replace(':', '=') + "****";
		}
		return message;
	}
	
}
