/*
 * Fetches the photo list of Facebook albums over HTTP and turns it into media widgets. init builds
 * the query URL first, then installs a FacebookUpdateHandler that caches the response under this
 * widget's cache prefix and reloads on an interval. Each successful load calls updateMedia, which
 * parses the photos under a cache read lock, limited by maxEntries and maxDays, and passes them to
 * updateMediaWidgets.
 */
package com.evbetia.player.model.widget.facebook;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMediaGroupWidgetModel;
import com.evbetia.player.util.time.TimeProvider;

import java.io.StringReader;
import java.util.List;

public class FacebookAlbumGroupWidgetModel extends SocialMediaGroupWidgetModel<FacebookAlbumGroupWidgetModel> {
	
	@Expose
	protected FacebookTokenData tokenData;
	
	@Expose
	protected FacebookAlbumData albumData;
	
	long lastUpdateTime = 0;
	
	String cacheName;
	String url; 
	
	@Override
	public void init(int order) {
		if (!isInitialized()) {
			// Computed before super.init and before getCachePrefix, which builds its name from
			// this url.
			url = FacebookGraph.getAlbumPhotoMediaQueryUrl(appContext, tokenData, albumData.albumIds, maxEntries);
			
			super.init(order);
			if (isValid()) {
				if (getUpdateHandler() == null && url != null) {
					// the photo list is cached under this widget's cache prefix
					String cachePrefix = getCachePrefix();
					cacheName = cachePrefix + "photolist.json";
					FacebookUpdateHandler photoHandler = new FacebookUpdateHandler(this, url, cacheName);
					this.setUpdateHandler(photoHandler);
					setUpdateInterval(getReloadIntervalMs());
				}
			} else {
				appContext.getLogger().error(this, "no valid facebook data");
			}
		}
	}
	
	private String _genCachePrefix;
	@Override
	public String getLabelPrefix(){
		return "Facebook";
	}
	
	@Override
	public String getCachePrefix() {
		if (_genCachePrefix == null) {
			// Built once and then kept, so it reflects the url at the time of the first call.
			_genCachePrefix = "facebook/" + getWidgetId() + "." + HttpBinaryUpdateHandler.createCacheName(getUrl()) + '/';
		}
		return _genCachePrefix;
	}

	


	private void updateMedia(String content) {
		if (isTerminated()) {
			return;
		}	
		List<ISocialData> items = parsePhotos(content);
		updateMediaWidgets(items);
	}

	
	private List<ISocialData> parsePhotos(String content) {
		AppContext.getInstance().getCacheManager().lockRead(cacheName);
		try {
			Long minDate = 0l;
			if (maxDays > 0) {
				// Photos older than maxDays are dropped. Example: maxDays 3 gives a minimum date
				// of now minus 259,200,000 ms; 0 or less keeps all dates.
				minDate = TimeProvider.currentTimeMillis() - 1000l*60l*60l*24l*(long)maxDays;
			}
			List<ISocialData> list = 
					FacebookGraph.parseAlbumPhotoMediaResults(new StringReader(content), maxEntries, minDate);
			return list;
		} catch (Throwable ex) {
			String err = "error parsing Facebook result";
			logError(err, ex);
			dispatchFailure(err, ex);
			// On a parse failure the error is reported and null is passed on to
			// updateMediaWidgets.
			return null;
		} finally {
			AppContext.getInstance().getCacheManager().unlockRead(cacheName);
		}
	}
	

	private String getUrl() {
		return url;
	}
	

	public boolean isValid() {
		return true;
	}
	
	public static class FacebookUpdateHandler extends HttpUpdateHandler<FacebookAlbumGroupWidgetModel> {
		public FacebookUpdateHandler(FacebookAlbumGroupWidgetModel widget, String url, String cacheName) {
			super(widget, url, cacheName);
			// Each HTTP response goes through a JSON validator before onLoadSuccess.
			setResponseValidator(new JsonHttpResponseValidator(null));
		}
		
		@Override
		public void onLoadSuccess(String rawContent) throws UpdateException {
			this.getModel().updateMedia(rawContent);
		}
	}
	
	
}
