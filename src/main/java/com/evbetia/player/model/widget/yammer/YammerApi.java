/*
 * Builds backend proxy URLs for Yammer message feeds and media, and turns the returned JSON feed
 * into a sorted, trimmed list of YammerMessage objects. getMessagesSource and prepareMediaSource
 * both append the same token query suffix and attach the same YammerProxyInitializer, so every
 * request gets SSL setup and fetch headers for the creative key. Parsing runs file to reader to
 * JSON object: error fields are checked first, user references are collected into a map keyed by
 * id, then each message is built with that map, sorted by the date comparator and cut to the
 * requested count.
 */
package com.evbetia.player.model.widget.yammer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.service.AbstractHttpService;
import com.evbetia.player.model.update.HttpSource;
import com.evbetia.player.model.update.IHttpConnHandler;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.util.HttpUtil;
import com.evbetia.player.util.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class YammerApi {
	public static final String YAMMER_SERVICE_URI = "PlayerBackend/social/yammer/";
	public static final String YAMMER_MEDIA_URI = YAMMER_SERVICE_URI + "media";
	public static final String YAMMER_MESSAGES_URI = YAMMER_SERVICE_URI + "messages";

	/**
	 * If either of these fields is present in the response object, parsing stops with an
	 * IOException that carries the field's text.
	 */
	static String FIELD_RESULT_NVERROR = "nverror";
	static String FIELD_RESULT_ERROR = "error";
	// "2013/08/30 14:58:00 +0000"
	final static FastDateFormat YAMMER_DATE_PARSER = FastDateFormat.getInstance("yyyy/MM/dd HH:mm:ss Z", Locale.ENGLISH);

	/**
	 * One instance is shared by every HttpSource this API object creates.
	 */
	YammerProxyInitializer proxyInitializer;

	/**
	 * On HTTPS connections it first runs the shared SSL setup, then for every connection asks the
	 * access service to add the fetch headers for the creative key.
	 */
	public static class YammerProxyInitializer implements IHttpConnHandler {
		IAppContext appContext;
		String creativeKey;

		public YammerProxyInitializer(String creativeKey, IAppContext appContext) {
			this.appContext = appContext;
			this.creativeKey = creativeKey;
		}

		@Override
		public void initConnection(HttpURLConnection connection) throws IOException {
			if (connection instanceof HttpsURLConnection) {
				AbstractHttpService.setupSslConnection((HttpsURLConnection)connection);
			}
			appContext.getAccessService().setFetchHeaders(creativeKey, connection);
		}

		@Override
		public boolean onResponse(HttpURLConnection connection) throws IOException {
			return false;
		}
	}

	final YammerTokenData tokenData;
	String creativeKey;
	IAppContext appContext;
	final String tokenParams;
	ObjectLogger log;

	public YammerApi(IAppContext appContext, String creativeKey, YammerTokenData tokenData) {
		this.appContext = appContext;
		this.creativeKey = creativeKey;
		this.tokenData = tokenData;
		// The suffix starts with '&' so it can follow any existing query parameter; the token is
		// URL-encoded, the user id is appended as is.
		tokenParams = "&userId=" + tokenData.getUserId() + "&atk=" + HttpUtil.encodeUrl(tokenData.getToken());
		this.proxyInitializer = new YammerProxyInitializer(creativeKey, appContext);
		this.log = new ObjectLogger(appContext.getLogger(), this);
	}
	
	
	
	/**
	 * Example: type "group" and maxCount 10 give server URL +
	 * "PlayerBackend/social/yammer/messages?messageType=group&limit=10&userId=...&atk=...".
	 */
	public HttpSource getMessagesSource(String type, int maxCount) {
		StringBuilder url = new StringBuilder(appContext.getAppServerUrl(null));
		url.append(YAMMER_MESSAGES_URI);
		url.append("?messageType=");
		url.append(type);
		url.append("&limit=");
		url.append(maxCount);
		url.append(tokenParams); // note starts with '&'
		return new HttpSource(url.toString(), proxyInitializer);
	}



	/**
	 * The file is read as UTF-8, and the reader is closed in the finally block even when parsing
	 * throws.
	 */
	public List<YammerMessage> parseMessages(File file, int maxItems) throws IOException {
		Reader input = new BufferedReader(new InputStreamReader(new FileInputStream(file), Strings.UTF8));
		try {
			return parseMessages(input, maxItems);
		} finally {
			input.close();
		}
	}

	/**
	 * Input that is not a JSON object, or that carries an error field, ends in an IOException. The
	 * "references" array is optional; without it the user map stays empty and each message later
	 * logs a missing-user warning.
	 */
	public List<YammerMessage> parseMessages(Reader input, int maxCount) throws IOException {
		JsonElement resultData = new JsonParser().parse(input);
		if (!resultData.isJsonObject()) {
			throw new IOException("error parsing yammer data: " + resultData);
		}
		
		JsonObject resultObject = resultData.getAsJsonObject();
		if (resultObject.get(YammerApi.FIELD_RESULT_ERROR) != null) {
			throw new IOException("error fetching yammer data: " + resultData.getAsJsonObject().get(YammerApi.FIELD_RESULT_ERROR).getAsString());
		}
		if (resultObject.get(YammerApi.FIELD_RESULT_NVERROR) != null) {
			throw new IOException("error fetching yammer data: " + resultData.getAsJsonObject().get(YammerApi.FIELD_RESULT_NVERROR).getAsString());
		}
		
		Map<String, YammerUser> userRef = new HashMap<String, YammerUser>();
		if (resultObject.has("references")) {
			JsonArray references = resultObject.get("references").getAsJsonArray();
			for (int i = 0 ; i < references.size() ; ++i) {
				JsonObject refObj = references.get(i).getAsJsonObject();
				if (refObj.has("type") && "user".equals(refObj.get("type").getAsString())) {
					// The avatar template's size placeholders are filled so a 256 by 256 picture
					// is requested.
					String userPic = refObj.get("mugshot_url_template").getAsString()
							.replace("{width}", "256")
							.replace("{height}", "256");
					
					YammerUser yamUser = new YammerUser(
						refObj.get("id").getAsString(), 
						refObj.get("full_name").getAsString(), 
						userPic
					);
					// If two references share an id, the later one replaces the earlier in the
					// map.
					userRef.put(yamUser.id, yamUser);
				}
			}
		}
		
		JsonArray elements = resultData.getAsJsonObject().getAsJsonArray("messages");
		return parseMessages(elements, maxCount, userRef);
	}

	/**
	 * A maxCount of 0 means 10. The list is sorted before trimming, so the first maxCount items in
	 * comparator order are kept and the rest are removed from the end.
	 */
	public List<YammerMessage> parseMessages(JsonArray elements, int maxCount, Map<String, YammerUser> userRef) throws IOException {

		if (maxCount == 0)
			maxCount = 10;
		
		// The capacity of at most 20 is only an initial size; the list still grows to hold every
		// parsed message.
		List<YammerMessage> result = new ArrayList<YammerMessage>(Math.min(elements.size(), 20));
		for (int i = 0 ; i < elements.size() ; ++i) {
			YammerMessage yammerEntry = parseYammerItem(elements.get(i).getAsJsonObject(), userRef);
			if (yammerEntry != null) {
				result.add(yammerEntry);
			}
		}
		Collections.sort(result, ISocialData.MEDIA_BY_DATE_COMPARATOR);
		while (result.size() > maxCount) 
			result.remove(result.size() - 1);
		
		return result;
	}

	
	/**
	 * Returns null when the message has neither non-blank text nor image attachments, so callers
	 * skip it. A date that fails to parse is logged with the full entry and rethrown as an
	 * IOException.
	 */
	public YammerMessage parseYammerItem(JsonObject entry, Map<String, YammerUser> userRef) throws IOException {
		try {
			YammerMessage yammerItem = new YammerMessage();
			yammerItem.setId(entry.get("id").getAsString());
			yammerItem.setDate(YAMMER_DATE_PARSER.parse(entry.get("created_at").getAsString()).getTime());

			yammerItem.setUserId(entry.get("sender_id").getAsString());
			// The sender is looked up in the references map; when it is missing, name and picture
			// stay unset and only a warning is logged.
			YammerUser yamUser = userRef.get(yammerItem.getUserId());
			if (yamUser != null) {
				yammerItem.setUserName(yamUser.name);
				yammerItem.setUserPicUrl(prepareMediaSource(yamUser.userPicSource));
			} else {
				log.warn("no user ref found for id " + yammerItem.getUserId());
			}

			
			StringBuilder messageText = new StringBuilder();
			if (entry.has("body")) {
				JsonObject body = entry.get("body").getAsJsonObject();
				if (body.has("plain")) {
					messageText.append(body.get("plain").getAsString());
				}
			}

			List<CharSequence> photos = new ArrayList<CharSequence>();
			if (entry.has("attachments")) {
				JsonArray attachments = entry.get("attachments").getAsJsonArray();
				for (int i = 0 ; i < attachments.size() ; ++i) {
					JsonObject attchmnt = attachments.get(i).getAsJsonObject();
					if (attchmnt.has("type")) {
						String attachmentType = attchmnt.get("type").getAsString();
						if ("image".equals(attachmentType)) {
							// Image download URLs go through prepareMediaSource, so Yammer-hosted
							// images are fetched through the backend proxy.
							photos.add(prepareMediaSource(attchmnt.get("download_url").getAsString()));
						} else if ("praise".equals(attachmentType)) {
							String text = attchmnt.get("description").getAsString();
							if (!StringUtils.isEmpty(text)) {
								if (messageText.length() == 0)
									messageText.append(" \n");
								messageText.append(text);
							}
							text = attchmnt.get("comment").getAsString();
							if (!StringUtils.isEmpty(text)) {
								if (messageText.length() == 0)
									messageText.append(" \n");
								messageText.append(text);
							}
						}
					}
				}
			}

			if (entry.has("poll_options")) {
				JsonArray pollOptions = entry.get("poll_options").getAsJsonArray();
				for (int i = 0 ; i < pollOptions.size() ; ++i) {
					JsonObject pollOption = pollOptions.get(i).getAsJsonObject();
					if (pollOption.has("answer")) {
						String pollAnswer = pollOption.get("answer").getAsString();
						if (!StringUtils.isEmpty(pollAnswer)) {
							// Each non-empty poll answer goes on its own line, after a space and a
							// line break.
							messageText.append(" \n");
							messageText.append(pollAnswer);
						}
					}
				}
			}


			// isBlank also treats text made only of whitespace as empty.
			if (StringUtils.isBlank(messageText) && photos.isEmpty()) {
				return null;
			}

			if (!photos.isEmpty()) {
				// The first photo becomes the content URL, and the full list is kept as image
				// sources.
				yammerItem.setContentUrl(photos.get(0));
				yammerItem.setImageSources(photos);
			}
			
			yammerItem.setText(messageText.toString());
			return yammerItem;

		} catch (ParseException ex) {
			log.error("can't parse json entry", ex);
			String errMsg = "can't parse json entry '" + entry.toString().substring(0, 10) + "...' to yammer item";
			log.error(errMsg + ", full entry: " + entry.toString());
			throw new IOException(errMsg, ex);
		}
	}



	public CharSequence prepareMediaSource(String source) {
		if (source == null || !source.startsWith("https://www.yammer.com")) {
			return source;
		}
		
		StringBuilder url = new StringBuilder(appContext.getAppServerUrl(null));
		url.append(YAMMER_MEDIA_URI);
		url.append("?burl=");
		url.append(Strings.base64(source.getBytes(Strings.UTF8)));
		url.append(tokenParams);
		return new HttpSource(url.toString(), proxyInitializer);
	}

	
	/**
	 * Immutable holder for a referenced user, filled from the feed's "references" entries.
	 */
	public static class YammerUser {
		public final String id;
		public final String name;
		public final String userPicSource;

		public YammerUser(String id, String name, String userPicSource) {
			this.id = id;
			this.name = name;
			this.userPicSource = userPicSource;
		}
	}
	
	
	
}
