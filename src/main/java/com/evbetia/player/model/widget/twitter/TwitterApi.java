/*
 * Builds Twitter request paths into TwitterRequest objects and turns the JSON response into
 * TwitterEntry lists. search and getUserTimeline set the relative query and, for search, the
 * "statuses" key under which the tweet array sits. parseResult then reads the saved response file
 * and goes through the parseTweets overloads: file to reader, reader to JSON with an error check
 * and the root lookup, then array to entries. Each entry is built by parseTwitterItem.
 */
package com.evbetia.player.model.widget.twitter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class TwitterApi {

	private static final String TWITTER_API_URL = "https://api.twitter.com/1.1/";
	private static final String TWITTER_USER_TIMELINE_URI = "statuses/user_timeline.json";
	private static final String TWITTER_SEARCH_URI = "search/tweets.json";
	/**
	 * When the top level of a response is an object that has this key, parseTweets throws an
	 * IOException carrying the key's string value.
	 */
	static String FIELD_RESULT_ERROR = "nverror";
	
	/**
	 * FastDateFormat is thread-safe, so one shared instance parses every created_at value. The
	 * pattern is English day and month names, the time, a numeric zone offset and the year.
	 */
	static final FastDateFormat TWITTER_DATE_PARSER = FastDateFormat.getInstance("EEE MMM dd HH:mm:ss ZZZZZ yyyy",
			Locale.ENGLISH);

	/**
	 * JSON keys of a Twitter item
	 * */
	static final String JSON_TW_ID = "id";
	static final String JSON_TW_DATE = "created_at";
	static final String JSON_TW_USER = "user";
	/**
	 * This is the same key as JSON_TW_ID, but it is read from the nested user object and not from
	 * the tweet.
	 */
	static final String JSON_TW_USER_ID = "id";
	static final String JSON_TW_USER_NAME = "screen_name";
	static final String JSON_TW_USER_IMAGE = "profile_image_url";
	static final String JSON_TW_TEXT = "text";

	/**
	 * JSON keys of the entities of a Twitter item
	 */
	static final String JSON_TW_ENTITIES = "entities";
	static final String JSON_TW_ENTITY_MEDIA="media";
	static final String JSON_TW_ENTITY_MEDIA_URL="media_url";
	static final String JSON_TW_ENTITY_MEDIA_TYPE="type";
	/**
	 * Only media entries whose type equals this value are collected as image sources.
	 */
	static final String JSON_TW_ENTITY_MEDIA_PHOTO_TYPE="photo";
	static final String JSON_TW_ENTITY_URLS="urls";



	/**
	 * Carries the relative request, the full URL (the base API URL plus the request) and the key
	 * of the tweet array. A null key means the response is a bare array.
	 */
	public static class TwitterRequest{
		String request;
		String url;
		String tweetsField;

		

		public TwitterRequest() {
		}

		public TwitterRequest(String request, String tweetsField) {
			init(request, tweetsField);
		}

		/**
		 * Can be called again to reuse one instance. Each call overwrites all three fields.
		 */
		public void init(String request, String tweetsField) {
			this.request = request;
			this.url = TWITTER_API_URL + request;
			this.tweetsField = tweetsField;
		}
		
		public void initToken(TwitterTokenData token) {
			
		}
		
		public void getRequestHeaders(IAppContext app, TwitterTokenData token,Map<String, String> headers) {
			
		}

		public String getRequest() {
			return request;
		}

		public String getUrl() {
			return url;
		}
                
                /**
                 * Passes the stored tweetsField as the root key, so it works only after init has
                 * run.
                 */
                public List<TwitterEntry> parseResult(File resultFile, int expectedRows)
					throws IOException {
                    return parseTweets(resultFile, expectedRows, tweetsField);
                }
		
	}
	
	/**
	 * The query is URL-encoded and any '+' the encoder produces becomes %20. tweet_mode=extended
	 * makes items carry full_text, which parseTwitterItem reads. Tweets are read from the
	 * "statuses" array of the response object.
	 */
	public void search(String query, int numberOfItems, TwitterRequest result) {
		result.init(TWITTER_SEARCH_URI+"?q=" + Strings.encodeUrl(query).replace("+", "%20") + "&include_entities=true&tweet_mode=extended&result_type=recent&count=" + Integer.toString(numberOfItems), "statuses");
	}


	/**
	 * A null root key is passed because this response is a top-level array. The parameters ask the
	 * API to leave out retweets and replies.
	 */
	public void getUserTimeline(int numberOfItems, TwitterRequest result) {
		result.init(TWITTER_USER_TIMELINE_URI+"?include_rts=false&include_entities=true&tweet_mode=extended&exclude_replies=true&count=" + Integer.toString(numberOfItems), null);
	}

	public static List<TwitterEntry> parseTweets(final File twitterResultFile, int expectedItemCount, String tweetsJsonRoot) throws IOException {
		// Decodes the file as UTF-8. The finally block closes the reader even when parsing throws.
		final Reader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(twitterResultFile), Strings.UTF8));
		try {
			final List<TwitterEntry> entries = parseTweets(reader, expectedItemCount, tweetsJsonRoot);
			return entries; 
		} finally {
			reader.close();
		}
	}

	/**
	 * Parses twitter response from buffered reader. 
	 */
	public static List<TwitterEntry> parseTweets(Reader reader,
			int expectedItemCount) throws IOException {
		return parseTweets(reader, expectedItemCount,null);
	}
	
	
	public static List<TwitterEntry> parseTweets(Reader reader,
			int expectedItemCount,String rootKey) throws IOException {
		
		
		final JsonParser parser = new JsonParser();
		
		JsonElement resultData = parser.parse(reader);
		
		// Only an object response is checked for the error key. An array response goes straight
		// on.
		if( resultData.isJsonObject() && resultData.getAsJsonObject().get(FIELD_RESULT_ERROR)!=null) {
			throw new IOException("error fetching twitter data: "+resultData.getAsJsonObject().get(FIELD_RESULT_ERROR).getAsString());
		}
		JsonArray jsonTweets;
		// With a root key the top level must be an object that holds that array. With a null or
		// empty key the top level itself must be the array.
		if(!StringUtils.isEmpty(rootKey)) {
			jsonTweets = resultData.getAsJsonObject().getAsJsonArray(rootKey);
		} else {
			jsonTweets = resultData.getAsJsonArray();
		}
                
                return parseTweets(jsonTweets, expectedItemCount);
        }
        
	public static List<TwitterEntry> parseTweets(JsonArray jsonTweets, int expectedItemCount) throws IOException {
		// min(expected, 20) only sets the starting capacity. The list still grows past 20 if more
		// items are asked for.
		final List<TwitterEntry> entries = new ArrayList<TwitterEntry>(Math.min(expectedItemCount, 20));
		// in reality the number of objects can be higher or
		// less
		for (int counter = 0; counter < jsonTweets.size() && counter < expectedItemCount; counter++) {
			// Stops at the smaller of the array size and expectedItemCount. For example, 35
			// elements with 10 expected give at most 10 entries. Skipped (null) items are not
			// replaced, so fewer can come back.
			TwitterEntry tweet = parseTwitterItem(jsonTweets.get(counter).getAsJsonObject());
			if (tweet != null) {
				entries.add(tweet);
			}
		}
                return entries;
	}

	/**
	 * Parses Twitter json item and turn it into Twitter item model.
	 * 
	 * @param currentItem
	 *            json object with single twitter item
	 * @return TwitterEntry instance, or null if the item has no text or user
	 * @throws IOException
	 *             if the item date can't be parsed
	 */
	public static TwitterEntry parseTwitterItem(JsonObject currentItem)
			throws IOException {
		// Only ParseException from the date is caught here. A missing key or a wrong JSON type
		// throws at runtime instead.
		try {
			JsonElement userData = currentItem.get(JSON_TW_USER);
			// Reads "full_text", which the extended tweet mode supplies, and not JSON_TW_TEXT.
			String tweetText = currentItem.get("full_text").getAsString();
			if (StringUtils.isEmpty(tweetText) || userData == null || !userData.isJsonObject()) {
				// skip items without text or user
				return null;
			}
			TwitterEntry item = new TwitterEntry();
			item.setId(currentItem.get(JSON_TW_ID).getAsString());
			// The date is stored as epoch milliseconds.
			item.setDate(TWITTER_DATE_PARSER.parse(
					currentItem.get(JSON_TW_DATE).getAsString()).getTime());
			JsonObject userObject = userData.getAsJsonObject();
			item.setUserId(userObject.get(JSON_TW_USER_ID).getAsString());
			item.setUserName(userObject.get(JSON_TW_USER_NAME).getAsString());
			final String userPicUrl = userObject.get(JSON_TW_USER_IMAGE).getAsString();
			// Removes every "_normal" from the profile image URL.
			item.setUserPicUrl(userPicUrl != null?userPicUrl.replace("_normal", ""):userPicUrl);
                        
                        // entities is optional. Without it the image list stays empty and the text
                        // keeps its short links.
                        JsonObject entities = currentItem.getAsJsonObject(JSON_TW_ENTITIES);
                        List<CharSequence> imgUrls = new ArrayList<>();
                        if (entities != null) {
                            JsonArray media = entities.getAsJsonArray(JSON_TW_ENTITY_MEDIA);
                            if (media != null && media.size() > 0) {
                                for (int i = 0; i < media.size(); i++) {
                                    JsonElement mediaDataElement = media.get(i);
                                    if (mediaDataElement.isJsonObject()) {
                                        JsonObject mediaDataObject = mediaDataElement.getAsJsonObject();
                                        String type = mediaDataObject.get(JSON_TW_ENTITY_MEDIA_TYPE).getAsString();
                                        if (JSON_TW_ENTITY_MEDIA_PHOTO_TYPE.equals(type)) {
                                            imgUrls.add(mediaDataObject.get(JSON_TW_ENTITY_MEDIA_URL).getAsString());
                                        }
                                    }

                                }
                            }

                            // Each short link is replaced at every place it occurs in the text by
                            // its expanded_url.
                            JsonArray urls = entities.getAsJsonArray(JSON_TW_ENTITY_URLS);
                            if (urls != null && urls.size() > 0) {
                                for (int i = 0; i < urls.size(); i++) {
                                    JsonObject urlEntity = urls.get(i).getAsJsonObject();
                                    String shortUrl = urlEntity.get("url").getAsString();
                                    String expandedUrl = urlEntity.get("expanded_url").getAsString();
                                    // replace shortened links with their expanded form
                                    tweetText = tweetText.replace(shortUrl, expandedUrl);
                                }
                            }


                        }
                        
                        item.setImageSources(imgUrls);
			// The first photo becomes the content URL. With no photos the content URL is left
			// unset.
			if (!imgUrls.isEmpty()) {
                            // now we use the first url as content url
                            item.setContentUrl(imgUrls.get(0));
			}

			item.setText(tweetText);

			return item;
		} catch (ParseException ef) {
			// The error is logged twice, once with the exception and once with a ten-character
			// preview plus the full item. The rethrown IOException ends the whole parseTweets
			// call, so no partial list is returned.
			AppContext.logger().error(TwitterApi.class,
					"can't parse json entry", ef);
			final String err = "can't parse json entry '"
					+ currentItem.toString().substring(0, 10)
					+ "...' to twitter item";
			AppContext.logger().error(TwitterApi.class, err+", full entry: " + currentItem.toString() );
			throw new IOException(err, ef);
		}
	}

}
