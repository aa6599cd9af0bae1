/*
 * Widget model that fetches a Yammer message feed through the backend, caches the raw JSON, and
 * passes the parsed messages to its media widgets. init builds the YammerApi and an
 * HttpBinaryUpdateHandler once. Each successful load goes through YammerUpdatehandler to
 * updateYammer, which parses the cached file again only when its timestamp has changed. A failed
 * HTTP load lengthens the update interval, and the next fresh successful load restores it.
 */
package com.evbetia.player.model.widget.yammer;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpResultException;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialAudit;
import com.evbetia.player.model.widget.base.SocialMediaGroupWidgetModel;
import com.evbetia.player.util.time.TimeProvider;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;

import org.xml.sax.SAXException;

public class YammerGroupWidgetModel extends SocialMediaGroupWidgetModel<YammerGroupWidgetModel> {

	@Expose
	protected String type;
	@Expose
	protected YammerTokenData tokenData;

	String cacheName = null;

	CharSequence source;

	YammerApi yammerApi;

	/**
	 * Set by the load-error path and cleared by the success path; throttleElapsedTime holds the
	 * elapsed realtime at which throttling began and goes back to 0 when it ends.
	 */
	volatile boolean isUpdateThrottled = false;
	volatile long throttleElapsedTime = 0;
	
	/**
	 * Two minutes, in milliseconds (120,000).
	 */
	final int RATE_THROTTLE_DELAY = (2 * 60 * 1000); // 2 mins 

	/**
	 * Starting at -1 makes the first cached file count as changed, so it is always parsed.
	 */
	long contentLastModified = -1;
	private String _genCachePrefix;
	
	
	public YammerGroupWidgetModel() {
		super();
	}

	@Override
	public void init(int order) {
		// The null check makes repeated calls do nothing once a handler exists. If
		// "yammer.enabled" is false, only an error text is set and no handler is created.
		if (getUpdateHandler() == null) {
			if (!appContext.getEnvConf().getBool("yammer.enabled", true)) {
				setErrorText("Yammer is not supported in this version, please upgrade player");
				return;
			}
			
			yammerApi = new YammerApi(appContext, getRoot().getKey(), tokenData);
			source = yammerApi.getMessagesSource(type, getMaxEntries());
			
			String url = source.toString();
			// The cache name comes from the full request URL, including type, limit and token, so
			// each feed configuration gets its own cache entry.
			cacheName = "yammer." + HttpBinaryUpdateHandler.createCacheName(url);
			
			super.init(order);
			HttpBinaryUpdateHandler<YammerGroupWidgetModel> yammerHandler = new HttpBinaryUpdateHandler<YammerGroupWidgetModel>(
					this, source, cacheName, true, new JsonHttpResponseValidator(null)
			) {
				@Override
				public boolean onLoadError(Exception error) {
					onYammerLoadError(error);
					return false; // avoid reporting model failure
				}
			};
			setUpdateHandler(yammerHandler);
			setUpdateInterval(getReloadIntervalMs());
			yammerHandler.setOnLoadSuccessHandler(new YammerUpdatehandler());
			// Retries are turned off; failures are handled by the throttling in onYammerLoadError.
			yammerHandler.setRetryDownloadsEnabled(false);
		}
	}
	
	
	
	/**
	 * Acts only on non-200 HTTP results and a positive reload interval. The default delay is one
	 * hour. Example: a 60,000 ms interval with "rate" in the error becomes 120,000 ms; a 300,000
	 * ms interval with any other error becomes one hour. An interval already at or above the
	 * chosen delay is left alone.
	 */
	private void onYammerLoadError(Exception ex) {
		
		if (ex instanceof HttpResultException || ex.getCause() instanceof HttpResultException) {
			// When both the exception and its cause qualify, the cause is used.
			HttpResultException resultError = (ex.getCause() instanceof HttpResultException) 
					? (HttpResultException)ex.getCause()
					: (HttpResultException)ex; 
			if (resultError.getHttpStatus() != HttpURLConnection.HTTP_OK) {
				if (getReloadIntervalMs() > 0) {
					int throttleDelay = 1000 * 60 * 60;
					if (resultError.getErrorData().toLowerCase(Locale.US).contains("rate")
							|| (resultError.getMessage() != null && resultError.getMessage().toLowerCase(Locale.US).contains("rate"))) {
						
						if (getReloadIntervalMs() < RATE_THROTTLE_DELAY) {
							throttleDelay = RATE_THROTTLE_DELAY;
							logDebug("yammer response rate limit, throttling frequency to " + throttleDelay + " (" + resultError.getErrorData() + ")");
						}
					} else {
						if (getReloadIntervalMs() < throttleDelay) {
							logDebug("yammer response error, throttling frequency to to 1 hour (" + resultError.getErrorData() + ")");
						}
					}
					
					if (getReloadIntervalMs() < throttleDelay) {
						getUpdateHandler().restartUpdateInterval(throttleDelay);
						isUpdateThrottled = true;
						throttleElapsedTime = TimeProvider.elapsedRealtime();
					}
					
				}
			} 
			
			
		}
		
		
	}		
		
		
	private CharSequence getUrl() {
		return source;
	}




	/**
	 * Static, so it reaches the model through the handler's getModel rather than through an outer
	 * instance.
	 */
	public static class YammerUpdatehandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<YammerGroupWidgetModel> {
		@Override
		public void onLoadSuccess(HttpBinaryUpdateHandler<YammerGroupWidgetModel> binaryHandler, boolean isFromCache, boolean isFromCacheAfterFail)
				throws UpdateException {

			binaryHandler.getModel().updateYammer(isFromCacheAfterFail);
		}
	}

	private void updateYammer(boolean isFromCacheAfterFail) {
		// Only a fresh load restores the normal interval; a cache fallback after a failure leaves
		// the throttled interval in place.
		if (isUpdateThrottled && !isFromCacheAfterFail) {
			getUpdateHandler().restartUpdateInterval(getReloadIntervalMs());
			isUpdateThrottled = false;
			throttleElapsedTime = 0;
		}
		List<ISocialData> items = loadYammer();
		updateMediaWidgets(items);
	}
	
	
	/**
	 * The read lock covers both the timestamp check and the parse and is released in finally. The
	 * timestamp is stored before parsing, so a file that fails to parse is not tried again until
	 * it changes. Returns null when nothing changed or on any error, which is logged and
	 * dispatched as a failure.
	 */
	private List<ISocialData> loadYammer() {
		// lock the cache for reading
		AppContext.getInstance().getCacheManager().lockRead(cacheName);
		try {
			// read from cache
			File yammerCache = AppContext.getInstance().getCacheManager().getCachedFile(cacheName);
			// parse only when the cached file changed
			boolean changed = yammerCache.lastModified() != contentLastModified;
			contentLastModified = yammerCache.lastModified();
			if (changed) {
				return parseYammer(yammerCache);
			}
			
			
		} catch (Throwable ex) {
			logError("error parsing yammer", ex);
			dispatchFailure("error parsing yammer", ex);
		} finally {
			AppContext.getInstance().getCacheManager().unlockRead(cacheName);
		}

		return null;
	}
	
	
	private List<ISocialData> parseYammer(File file) throws SAXException, IOException {
		logDebug("parsing yammer from " + getUrl());

		
		// maxEntries of 0 becomes 10 inside parseMessages.
		List<YammerMessage> yamMessages = yammerApi.parseMessages(file, maxEntries);
		int itemCount;
		// Positive maxEntries is capped at 20; otherwise 10 is used, and the result is then capped
		// by the list size. Example: maxEntries 50 with 30 parsed messages gives min(50, 20) = 20,
		// then min(30, 20) = 20.
		if (this.maxEntries > 0) {
			itemCount = Math.min(this.maxEntries, 20);
		} else {
			itemCount = 10;
		}

		itemCount = Math.min(yamMessages.size(), itemCount);

		List<ISocialData> messages = SocialAudit.removeUnplayable(yamMessages, itemCount, getRoot().getSocialAuditType());
		return messages;
	}
	
	
	@Override
	public String getLabelPrefix() {
		return "Yammer";
	}
	
	@Override
	public String getCachePrefix() {
		// Built once from the widget id and the source URL, so it needs init to have set source
		// first.
		if (_genCachePrefix == null) {
			_genCachePrefix = "yammer/" 
						+ getWidgetId()
						+ "." 
						+ HttpBinaryUpdateHandler.createCacheName(source.toString())
						+ "/";
		}
		return _genCachePrefix;
	}

	
}
