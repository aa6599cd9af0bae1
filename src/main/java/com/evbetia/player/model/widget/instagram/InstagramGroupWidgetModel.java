/*
 * Widget that loads a user's recent Instagram media through the app server and hands it to the
 * SocialMediaGroupWidgetModel base. init runs once; with a tag or userId and token data, it
 * creates InstagramApi and an InstagramUpdateHandler that caches the reply under a per-widget
 * prefix. Each successful load goes to updateMedia. updateMedia parses the reply under the cache
 * read lock with the maxEntries and maxDays limits and passes the result to updateMediaWidgets.
 */
package com.evbetia.player.model.widget.instagram;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMediaGroupWidgetModel;
import com.evbetia.player.util.time.TimeProvider;

import java.util.List;

public class InstagramGroupWidgetModel extends SocialMediaGroupWidgetModel<InstagramGroupWidgetModel> {

	@Expose	protected String userId;
	@Expose protected String userName;
	@Expose protected String tag;
	@Expose protected InstagramTokenData tokenData = null;

	String cacheName;
	InstagramApi instagram;

	long lastUpdateTime = 0;


	public InstagramGroupWidgetModel() {
		orderBy = InstagramApi.PHOTOS_ORDER_BY_MODIFIED;
	}

	@Override
	public void init(int order) {
		// A second call returns at once, so the handler is built only once.
		if (isInitialized()) {
			return;
		}

		super.init(order);

		// With neither tag nor userId, or without token data, no update handler is set.
		if(!isValid() || tokenData == null) {
			appContext.getLogger().error(this, "no valid instagram data");
			return;
		}

		instagram = new InstagramApi(appContext, tokenData);

		// getUrl uses instagram, which must be created first.
		String url = getUrl();

		if (getUpdateHandler() == null && url != null) {
			String cachePrefix = getCachePrefix();
			cacheName = cachePrefix + "photolist.json";

			setUpdateHandler(new InstagramUpdateHandler(this, url, cacheName));
			setUpdateInterval(getReloadIntervalMs());
		}
	}

	@Override
	public String getLabelPrefix() {
		return "Instagram";
	}

    @Override
    public String getCachePrefix() {
		// Computed once and reused: widget 42 with userId 7 gives "instagram/42.user.7/". A tag
		// takes precedence over the user.
		if (_genCachePrefix == null) {
			StringBuilder name = new StringBuilder("instagram/");
			name.append(getWidgetId());
			if (isByTag()) {
				name.append(".tag.");
				name.append(HttpBinaryUpdateHandler.createShortASCIICacheName(tag));
			} else {
				name.append(".user.");
				name.append(userId);
			}
			name.append("/");
			_genCachePrefix = name.toString();
		}
        return _genCachePrefix;
    }
	private String _genCachePrefix;



	private void updateMedia(String content) {
		// Replies arriving after termination are ignored.
		if (isTerminated()) return;
		List<ISocialData> photos = parseInstagramContent(content);
	    updateMediaWidgets(photos);
	}

	private List<ISocialData> parseInstagramContent(String content) {
		AppContext.getInstance().getCacheManager().lockRead(cacheName);
		List<ISocialData> photos;
		try {
			Long minDate = 0L;
			if (maxDays > 0) {
				// Example: maxDays 2 keeps entries from the last 172800000 ms.
				minDate = (TimeProvider.currentTimeMillis() - maxDays * 24L * 60L * 60L * 1000L);
			}
			photos  = instagram.parseResults(content, maxEntries, minDate, tag);
		} catch(Throwable ex) {
			String err = "error parsing Instagram result";
			logError(err, ex);
			dispatchFailure(err, ex);
			photos = null;
		} finally {
			AppContext.getInstance().getCacheManager().unlockRead(cacheName);
		}
		return photos;
	}

	private String getUrl() {
		String url = null;

		if(isByTag()) {
			// Tag mode always asks for 200 items, because tag filtering happens only after the
			// reply is parsed.
			url = instagram.getRecentUserMediaUrl(tag, 200, userId, tokenData.token);
		} else if (isByUser()) {
			url = instagram.getRecentUserMediaUrl(null, maxEntries, userId, tokenData.token);
		} else {
			Exception ex = new Exception("bad instagram data, no tag or user");
			dispatchFailure(ex.getMessage(), ex);
		}
		return url;
	}

	public boolean isByTag() {
		return tag != null;
	}

	public boolean isByUser() {
		return userId != null;
	}

	public boolean isValid() {
		return isByTag() || isByUser();
	}

	public static class InstagramUpdateHandler extends HttpUpdateHandler<InstagramGroupWidgetModel> {


		public InstagramUpdateHandler(InstagramGroupWidgetModel model, String url, String cacheFileName) {
			super(model, url, cacheFileName);
		}

		@Override
		public void onLoadSuccess(String data) throws UpdateException {
			getModel().updateMedia(data);
		}
	}
}
