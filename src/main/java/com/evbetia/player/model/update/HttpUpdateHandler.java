package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.validators.IHttpResponseValidator;
import com.evbetia.player.util.Strings;

import java.io.IOException;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Abstract base methods for updating content loaded with HTTP
 * 
 * @param <Model> the element model to be updated
 */
public abstract class HttpUpdateHandler<Model extends ModelElement<?>> extends UpdateHandlerBase<Model> {

	/** The URL configured for the update. **/
	private final String url;

	/** The last downloaded content **/
	private String lastContent;

	/** The service object used for creating HTTP connections. **/
	IHttpConnHandler connHandler;

	/** The interface used to validate connection results. **/
	IHttpResponseValidator responseValidator;

	boolean prohibitCache = false;

	HttpUpdateHandlerLoader loader = new HttpUpdateHandlerLoader();

	/**
	 * Construct the handler with the object to be updated
	 * 
	 * @param elementModel The update target instance
	 * @param url          The URL for the update source
	 * @param cacheId      The cache name used for the downloaded content
	 */
	public HttpUpdateHandler(Model elementModel, CharSequence url, String cacheId) {
		super(elementModel, cacheId);
		this.url = url.toString();
		// A URL passed as an HttpSource also serves as the connection handler.
		if (url instanceof HttpSource) {
			this.connHandler = (HttpSource) url;
		}
	}

	public String getUrl() {
		return url;
	}

	public String getDataUrl() {
		return url;
	}

	/**
	 * @return string representing the item value used for updating, e.g. URL
	 */
	@Override
	public String getItemInfo() {
		return url;
	}

	/**
	 * Run the update with:
	 * <ul>
	 * <li>starting a download from the URL configured
	 * <li>using offline data if no updates available
	 * <li>switching back to previous (offline) data if the download fails
	 * </ul>
	 */
	@Override
	public void performUpdate() {

		// Only one update runs at a time: a second caller returns at once instead of waiting, and
		// the finally block clears the flag on every path.
		if (!this.isInUpdate.compareAndSet(false, true)) {
			if (isLogDebug())
				logDebug("performUpdate  - an update is already running, skip");
			return;
		}
		try {

			IAppContext appContext = getAppContext();
			// With this cache mode on and the cache empty, the code below still falls through to a
			// live download; only real offline mode stops there.
			boolean offlineIfCache = (!prohibitCache && AppContext.getInstance().isOfflineIfCacheAvailable());
			if (offlineIfCache && isLogDebug()) {
				logDebug("using offline cache mode if available (" + url + ")");
			}

			if (!prohibitCache && (appContext.getSharedStore().isWorkingOffline() || offlineIfCache)) {

				String cacheContent = AppContext.getInstance().getCacheManager().getCachedString(getCacheName());
				if (cacheContent != null) {
					onDownloadSuccess(cacheContent);
					return;
				} else if (appContext.getSharedStore().isWorkingOffline()) {
					// Working offline with no cached copy ends the update with a warning and no
					// download attempt.
					dispatchNoOfflineDataWarning(getUrl());
					if (isLogDebug())
						logDebug("offline mode, content not found in cache ");
					return;
				}
			}

			if (isLogDebug())
				logDebug("performUpdate starting");

			// finally get the data
			try {

				String data = loadData();
				onDownloadSuccess(data);
				return;

			} catch (Exception e) {

				String contextTag = getModel().getDisplayName() + " " + getUrl();
				// A download failure falls back to the cached copy unless caching is prohibited,
				// in which case it is always reported as a failure.
				if (!prohibitCache) {
					// if the error is not persistent, e.g. HTTP error in reading data, try using
					// cache instead
					String cacheContent = AppContext.getInstance().getCacheManager().getCachedString(getCacheName());
					if (cacheContent != null) {
						logDebug("performUpdate error, using cache data for " + contextTag + " " + e);
						onDownloadSuccess(cacheContent);
						dispatchWarning("Error downloading content, using cache for " + contextTag, e);
						return;
					} else {
						logDebug("performUpdate error and no cache data for " + contextTag + " " + e);

						dispatchFailure("Error downloading content and no cached data found for " + contextTag, e);
					}
				} else {
					logDebug("performUpdate error " + " " + contextTag + " " + e);

					dispatchFailure("Error downloading content " + contextTag, e);
				}
			}
		} catch (Exception e) {
			// finally none of the updates worked e.g. during parsing, log and exit
			dispatchFailure("Unexpected error while updating content", e);
		} finally {

			// mark as not in update any more
			this.isInUpdate.set(false);
		}
	}

	/**
	 * reset the last downloaded content
	 */
	public void resetLastContent() {
		lastContent = null;
	}

	public String loadData() throws Exception {

		return loadData(connHandler, responseValidator);
	}

	public String loadData(IHttpConnHandler connHandler, IHttpResponseValidator responseValidator) throws Exception {
		String content = null;
		try {
			// The loader stores the response in the cache under getCacheName(), so the content is
			// read back from the cache rather than returned directly.
			loader.loadData(this, getDataUrl(), getCacheName(), connHandler, responseValidator);

			content = getCacheManager().getCachedString(getCacheName());
			// An empty body is treated like a failed download.
			if (content == null || content.length() == 0) {
				throw new IOException("empty content received");
			}
		} catch (Exception e) {
			if (onLoadError(e)) {
				// When onLoadError accepts the error, lastContent (possibly null) is returned, so
				// onDownloadSuccess sees it as unchanged and returns false.
				content = lastContent;
			} else {
				throw e;
			}
		}
		return content;
	}

	/**
	 * Returning true here turns a load error into "no change" instead of an exception.
	 */
	public boolean onLoadError(Exception e) {
		return false;
	}

	public void setLastContent(String lastContent) {
		this.lastContent = lastContent;
	}

	/**
	 * process downloaded HTTP response with the default behavior:
	 * <ul>
	 * <li>check that response is not same as previous one (no change since last
	 * update)
	 * <li>store the response in the lastContent field and pass it to
	 * onLoadSuccess
	 * </ul>
	 * 
	 * @return true if the content changed, false otherwise
	 */
	public boolean onDownloadSuccess(String responseData) {
		setErrorText(null);
		// Identical content skips onLoadSuccess; resetLastContent() forces the next download to be
		// processed.
		if (ObjectUtils.equals(lastContent, responseData)) {
			if (isLogDebug())
				logDebug("performUpdate.onSuccess - content not changed since previous update");

			return false;
		}

		if (isLogDebug()) {
			logDebug("performUpdate.onSuccess " + responseData.length() + " characters ");
			if (AppContext.logger().isViewTraceEnabled()) {
				logTrace("performUpdate.onSuccess response: " + responseData);
			}
		}

		setLoadComplete(true);
		// lastContent is set before onLoadSuccess runs, so content whose processing throws is
		// still treated as seen and is not reprocessed when it arrives again.
		lastContent = responseData;
		setErrorText(null);
		try {
			onLoadSuccess(responseData);

		} catch (Exception e) {
			dispatchFailure("Error updating content", e);
		}

		return true;
			
	}

	/**
	 * Callback when an update was successfully downloaded from URL. In the methods
	 * specify the actual update code.
	 * 
	 * @throws UpdateException if update process fails
	 */
	public abstract void onLoadSuccess(String responseData) throws UpdateException;

	@Override
	public String getCacheName() {
		String cacheName = super.getCacheName();
		if (cacheName == null) {
			// Without a configured cache id, the name comes from the Base64 URL with '/', '+' and
			// '=' swapped for '_', '!' and '~'; e.g. URL "a" gives "YQ==" and then "YQ~~".
			// getBytes() uses the platform default charset.
			cacheName = Strings.base64(url.getBytes()).replace('/', '_').replace('+', '!').replace('=', '~');
		}

		return cacheName;
	}

	@Override
	public void markAccessed() {
		// touch the cache entry
		getCacheManager().isCached(getCacheName());
	}

	/**
	 * @return the connHandler
	 */
	public IHttpConnHandler getConnInitializer() {
		return connHandler;
	}

	/**
	 * @param connHandler the connHandler to set
	 */
	public void setConnHandler(IHttpConnHandler connHandler) {
		this.connHandler = connHandler;
	}

	/**
	 * @return the responseValidator
	 */
	public IHttpResponseValidator getResponseValidator() {
		return responseValidator;
	}

	/**
	 * @param responseValidator the responseValidator to set
	 */
	public void setResponseValidator(IHttpResponseValidator responseValidator) {
		this.responseValidator = responseValidator;
	}

	/**
	 * @return the prohibitCache
	 */
	public boolean isProhibitCache() {
		return prohibitCache;
	}

	/**
	 * @param disableCache the prohibitCache value to set
	 */
	public void setProhibitCache(boolean disableCache) {
		this.prohibitCache = disableCache;
	}

}
