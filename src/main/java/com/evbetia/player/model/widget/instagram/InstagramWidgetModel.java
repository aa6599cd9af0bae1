/*
 * Loads an Instagram media list by tag or by user through a periodic HTTP update handler, parses
 * it into social data, and keeps a WebMediaCollection of SocialImage and SocialVideo child models.
 * On each reload, children that are already completely loaded are reused by id, and children
 * missing from the new list are terminated. init dereferences userLabelFormat, which setup creates
 * when absent, so setup has to run first. Loading completion combines the isPhotosLoadComplete
 * flag, the base model state and the media collection. Lifecycle calls such as activate,
 * deactivate, markAccessed and terminate are forwarded to the media collection once it exists.
 */
package com.evbetia.player.model.widget.instagram;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.model.widget.base.ContainerWidgetModel;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.ISocialLayout;
import com.evbetia.player.model.widget.base.SocialImage;
import com.evbetia.player.model.widget.base.SocialVideo;
import com.evbetia.player.model.widget.base.SocialWidgetModelBase;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.util.time.TimeProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Widget to show instagram user or tag data
 *
 */
public class InstagramWidgetModel extends WidgetModel<InstagramWidgetModel> implements ISocialLayout
{

	/**
	 * Fetches the feed URL through the base HTTP handler and hands each successfully loaded body
	 * to updatePhotoUrls on the owning model.
	 */
	@SuppressWarnings("hiding")
	public static class InstagramUpdateHandler extends HttpUpdateHandler<InstagramWidgetModel>
	{

		public InstagramUpdateHandler(InstagramWidgetModel model, String url, String cacheName)
		{
			super(model, url, cacheName);
		}

		@Override
		public void onLoadSuccess(String rawContent) throws UpdateException
		{
			getModel().updatePhotoUrls(rawContent);
		}

	}

	/**
	 * Placeholder that createSocialWidgetModel replaces with each item's user name; it is also the
	 * fallback label when the configured text is empty.
	 */
	public static String USER_NAME_PATTERN="[user]";
	
	
	/**
	 * Subdirectory "instagram/<prefix>/" set in init; it holds the photo list file and is purged
	 * of old files after each change in updatePhotoUrls.
	 */
	String cacheDir;

	/**
	 * Passed to parseResults as the item limit, and in user mode also used as the request count.
	 */
	@Expose
	public Integer maxEntries = 2;
	/**
	 * Items older than this many days are dropped at parse time; zero or negative disables the
	 * cutoff by using afterTime 0.
	 */
	@Expose
	public Integer maxDays = 60;
	@Expose
	public Integer itemDuration = 10;
	@Expose
	public String tag;
	@Expose
	public String userId;
	/**
	 * Reload period in ms; getReloadIntervalMs resets zero, negative or larger-than-int values to
	 * one hour.
	 */
	@Expose
	public Long refreshInterval = 3600000L;
	@Expose
	public InstagramTokenData tokenData = null;
	@Expose
	public String orderBy = "modified desc";
 @Expose
 public String userLabelText = USER_NAME_PATTERN;
 @Expose
 public TextFormatData userLabelFormat;
 @Expose
 public Float userPicSize = 10f;
 @Expose
	public Float userOffsetX = 14f;
 @Expose
	public Float userOffsetY = 0f;
 @Expose
	public Boolean showUserPic = true;
 @Expose
	public Boolean showUserLabel = true;
 @Expose
	public String layoutId = "topright";
 @Expose
	public String userName;
 /**
  * Derived from layoutId in initUserLayout, which overwrites these defaults.
  */
 boolean isUserPicLeft = false;
 boolean isUserPicTop = true;
 
	InstagramApi instagram;
	WebMediaCollection media;
	long lastUpdateTime = 0;
	/**
	 * Set once a parse produced a list; it is read from other threads through
	 * isLoadingElementsFinished and isCompletelyLoaded.
	 */
	volatile boolean isPhotosLoadComplete = false;
	String cacheName;

	/**
	 * Latches true once loading has finished or an error occurred; retryFailedDownloads clears it
	 * when downloads restart.
	 */
	private volatile boolean isLoadingChildrenFinished = false;

	@Override
	public void init(int order)
	{
		super.init(order);

		// Only with a tag or user and token data are the API, URL, media collection and handler
		// built; otherwise the widget only logs an error.
		if (isValid() && tokenData != null)
		{
			initUserLayout();
			
			// An empty or null label falls back to the placeholder; a null label would also make
			// the replace in createSocialWidgetModel fail.
			if (StringUtils.isEmpty(userLabelText)) userLabelText = USER_NAME_PATTERN;
			userLabelFormat.verticalAlign = "top";
			
			instagram = new InstagramApi(appContext, tokenData);

			String url = null;
			url = getUrl();

			// The handler and collection are built only once, and not at all when getUrl failed.
			if (getUpdateHandler() == null && url != null)
			{
				String cachePrefix = getCachePrefix();

				cacheDir = "instagram/" + cachePrefix + "/";
				// itemDuration is in seconds; the default of 10 gives 10000 ms per item.
				media = new WebMediaCollection("Instagram", cacheDir, getOrder(), itemDuration * 1000);
				media.setSatisfyLoadCompleteCount(2);

				cacheName = cacheDir + "photolist.json";
				InstagramUpdateHandler updateHandler = new InstagramUpdateHandler(this, url, cacheName);

				setUpdateHandler(updateHandler);
				setUpdateInterval(getReloadIntervalMs());

			}
		} else
		{
			appContext.getLogger().error(this, "no valid instagram data");
		}

	}
	
	@Override
	public void setup(RootWidgetModel rootParam, ContainerWidgetModel<?> parentParam)
	{
		// Created before super.setup so that it can be scaled here and used by init.
		if(userLabelFormat==null) userLabelFormat = new TextFormatData();
		super.setup(rootParam, parentParam);
		
		userLabelFormat.setScale(getModelScale());
	}

	private void initUserLayout()
	{
		// Only the three named layouts set a flag; any other id, including "bottomright" or null,
		// leaves both left and top false.
		boolean isTopLeft = StringUtils.equals(layoutId, "topleft");
		boolean isTopRight = StringUtils.equals(layoutId, "topright");
		boolean isBottomLeft = StringUtils.equals(layoutId, "bottomleft");

		isUserPicLeft = isTopLeft || isBottomLeft;
		isUserPicTop = isTopLeft || isTopRight;
		
	}

	/**
	 * Tag mode gives widgetId + ".tag." + a short ASCII name of the tag; user mode gives widgetId
	 * + ".user." + userId, e.g. "w1.user.42".
	 */
	private String getCachePrefix()
	{
		String cachePrefix;
		if (isByTag()) cachePrefix = getWidgetId() + ".tag." + HttpBinaryUpdateHandler.createShortASCIICacheName(tag);
		else cachePrefix = getWidgetId() + ".user." + userId;
		return cachePrefix;
	}

	// update model content
	private void updatePhotoUrls(String rawContent)
	{
		// Reconciles the parsed list with the current children by id; a terminated widget ignores
		// late results.
		if (isTerminated()) return;

		List<WidgetModel<?>> existingPhotos = media.copyItems();
		Map<String, SocialWidgetModelBase<?>> existingPhotoById = new HashMap<String, SocialWidgetModelBase<?>>();

		for (WidgetModel<?> item : existingPhotos)
		{
			item.markAccessed();
			String widgetId = ((SocialWidgetModelBase<?>) item).getData().getId();
			existingPhotoById.put(widgetId, (SocialWidgetModelBase<?>) item);
		}

		List<ISocialData> cachedSocialPhotos = parseContent(rawContent);

		if (cachedSocialPhotos != null)
		{
			List<WidgetModel<?>> mediaItems = new ArrayList<WidgetModel<?>>();
			int refreshCount = 0;
			boolean hasNewPhotos = false;

			for (ISocialData photoData : cachedSocialPhotos)
			{
				// Removing from the map leaves only ids absent from the new list once the loop
				// ends, and those are terminated below.
				SocialWidgetModelBase<?> photoModel = existingPhotoById.remove(photoData.getId());

				// Only a completely loaded existing model is reused with refreshed data; a partly
				// loaded one is replaced by a fresh model and counted as refreshed.
				if (photoModel != null && photoModel.isCompletelyLoaded())
				{
					photoModel.getData().assignSocialData(photoData);
					mediaItems.add(photoModel);
					photoModel.markAccessed();
				} else
				{
					hasNewPhotos = true;

					if (photoModel != null) refreshCount++;

					photoModel = createSocialWidgetModel(photoData);
					photoModel.setParent(this);
					photoModel.setRoot(getRoot());
					mediaItems.add(photoModel);
					photoModel.init(getOrder());
					photoModel.markAccessed();
				}
			}

			if (isLogDebug())
			{
				int removedCount = existingPhotoById.size();
				int keepCount = existingPhotos.size() - removedCount;
				int newCount = mediaItems.size() - keepCount - refreshCount;

				logTrace("instagram photos update: " + newCount + " added," + removedCount + " removed, " + keepCount
						+ " retained " + refreshCount + " refreshed");
			}

			// terminate the media we no longer need
			for (SocialWidgetModelBase<?> item : existingPhotoById.values())
			{
				item.deactivateUpdate();
				item.terminate();
			}

			// The collection is swapped only when something changed; a list with the same ids and
			// all items loaded just updates data in place.
			if (hasNewPhotos || !existingPhotoById.isEmpty())
			{
				media.updateMediaItems(mediaItems, false);
				media.activateUpdate();
				
				isPhotosLoadComplete = true;

				IContentCacheManager cacheManager = appContext.getCacheManager();
				// Removes cache files in cacheDir using a cutoff of now minus 1200000 ms (20
				// minutes).
				cacheManager.cleanCacheDir(cacheManager.getCachedFile(cacheDir), TimeProvider.currentTimeMillis() - 1200000L, false);

			}

			// Set even when nothing changed, so the first successful parse completes loading; a
			// failed parse returns null and leaves it untouched.
			isPhotosLoadComplete = true;
		}
	}

	private SocialWidgetModelBase<? extends SocialWidgetModelBase<?>> createSocialWidgetModel(ISocialData photoData)
	{
		RootWidgetModel root = getRoot();

		// For example, "[user] posted" with user name "ann" becomes "ann posted".
		String parsedUserLabelText = userLabelText.replace(USER_NAME_PATTERN, photoData.getUserName());
		
		// Video media gets a SocialVideo; every other media type gets a SocialImage.
		if(photoData.getMediaType()==MediaType.video)
		{		 
			return new SocialVideo(root.getWidth(),root.getHeight(),getWidth(), getHeight(), 
					this, parsedUserLabelText, media.getLabelPrefix(), media.getCachePrefix(),photoData);
		}else
		{
			return new SocialImage(root.getWidth(),root.getHeight(), getWidth(), getHeight(), this, parsedUserLabelText,
				media.getLabelPrefix(), media.getCachePrefix(), photoData);
		}
	}

	@Override
	public void activateUpdate()
	{
		// media stays null until init builds it, hence the null guards here and in the other
		// lifecycle overrides.
		if(media!=null) media.activateUpdate();
		super.activateUpdate();
	}
	
	@Override
	public void activateUpdateIfExpired()
	{
		if(media!=null)media.activateUpdateIfExpired();
		super.activateUpdateIfExpired();
	}
	
	@Override
	public void deactivateUpdate()
	{
		if (media != null) media.deactivateUpdate();
		super.deactivateUpdate();
	}

	private List<ISocialData> parseContent(String result)
	{
		// Holds a read lock on the photo list cache entry during the parse; the finally block
		// releases it on every path.
		AppContext.getInstance().getCacheManager().lockRead(cacheName);

		try
		{
			// For example, maxDays 60 gives now minus 5184000000 ms; the long literals keep the
			// product from overflowing int.
			long afterTime = maxDays > 0 ? TimeProvider.currentTimeMillis() - 1000l * 60l * 60l * 24l * maxDays :0;
			return instagram.parseResults(result, maxEntries, afterTime, tag);
		} catch (Throwable e)
		{
			String logMsg = "error parsing Instagram result";
			logError(logMsg, e);
			dispatchFailure(logMsg, e);
			return null;
		}
		finally
		{
			AppContext.getInstance().getCacheManager().unlockRead(cacheName);
		}
	}

	private int getReloadIntervalMs()
	{
		// For example, 0 becomes 3600000, and 5000000000 also becomes 3600000 because it exceeds
		// the int range.
		if (refreshInterval == 0 || refreshInterval < 0 || refreshInterval > Integer.MAX_VALUE)
			refreshInterval = 3600000L;

		return refreshInterval.intValue();
	}

	private String getUrl()
	{
		String url;
		// Tag mode passes the tag with a count of 200 and leaves trimming to parseResults; user
		// mode passes maxEntries. A tag wins when both are set.
		if (isByTag()) 
		{
			url = instagram.getRecentUserMediaUrl(tag, 200, userId, tokenData.token);
		}
		else if (isByUser()) url = instagram.getRecentUserMediaUrl(null, maxEntries, userId, tokenData.token);
		else
		{
			// With neither a tag nor a user, a failure is dispatched, and the null URL keeps init
			// from installing a handler.
			Exception e = new Exception("bad instagram data, no tag or user");
			dispatchFailure(e.getMessage(), e);
			url = null;
		}

		return url;
	}

	@Override
	public boolean isLoadingElementsFinished()
	{
		if (!isLoadingChildrenFinished)
		{
			if (!hasError())
			{
				// Loading is finished when the first parse succeeded, base loading finished and
				// the media collection finished; an error ends loading at once.
				if (isPhotosLoadComplete && super.isLoadingElementsFinished()) 
				{
					isLoadingChildrenFinished = (media != null && media.isLoadingElementsFinished());
				}
				else isLoadingChildrenFinished = false;
			}
			else isLoadingChildrenFinished = true;
		}

		return isLoadingChildrenFinished;

	}

	@Override
	public void resetFailedDownloads()
	{
		if (media != null) media.resetFailedDownloads();
	}

	@Override
	public boolean retryFailedDownloads()
	{
		// Base downloads are retried first, and media items only if none restarted; without media
		// the result is true.
		boolean hasDownloads = super.retryFailedDownloads();

		if (!hasDownloads)
		{
			if (media != null) hasDownloads = media.retryFailedDownloads();
			else hasDownloads = true;
		}

		// Clears the finished latch whenever something restarted, so isLoadingElementsFinished
		// checks again.
		this.isLoadingChildrenFinished = this.isLoadingChildrenFinished && !hasDownloads;

		return hasDownloads;
	}

	@Override
	public boolean isCompletelyLoaded()
	{
		return super.isCompletelyLoaded() && isPhotosLoadComplete && media != null && media.isCompletelyLoaded();
	}

	@Override
	public void getLoadingElements(List<ModelLoadInfo> loadingElementsHolder)
	{
		super.getLoadingElements(loadingElementsHolder);
		// Media loading elements are reported only after base loading has finished.
		if (super.isLoadingElementsFinished() && media != null) media.getLoadingElements(loadingElementsHolder);
	}

	@Override
	public String getDisplayName()
	{
		return "Instagram";
	}

	public WebMediaCollection getMedia()
	{
		return media;
	}

	public int getMediaItemDuraiton()
	{
		return itemDuration;
	}

	@Override
	public void markAccessed()
	{
		super.markAccessed();

		// Also touches the photo list cache timestamp and the media collection.
		if (cacheName != null) AppContext.getInstance().getCacheManager().setAccessTimestamp(cacheName);
		if (media != null) media.markAccessed();
	}

	public boolean isByTag()
	{
		return tag != null;
	}

	public boolean isByUser()
	{
		return userId != null;
	}

	public boolean isValid()
	{
		return isByTag() || isByUser();
	}

	@Override
	public String getUserLabelText()
	{
		return userLabelText;
	}

	@Override
	public TextFormatData getUserLabelFormat()
	{
		return userLabelFormat;
	}

	@Override
	public Float getUserPicSize()
	{
		return userPicSize;
	}

	@Override
	public Float getUserOffsetX()
	{
		return userOffsetX;
	}

	@Override
	public Boolean getShowUserPic()
	{
		return showUserPic;
	}

	@Override
	public Boolean getShowUserLabel()
	{
		return showUserLabel;
	}

	@Override
	public String getLayoutId()
	{
		return layoutId;
	}

	@Override
	public boolean isUserPicLeft()
	{
		return isUserPicLeft;
	}

	@Override
	public boolean isUserPicTop()
	{
		return isUserPicTop;
	}

	@Override
	public Float getUserOffsetY()
	{
		return userOffsetY;
	}
	
	@Override
	public synchronized void terminate()
	{
		// The base model is terminated before the media collection, under the model's lock.
		super.terminate();
		if(media!=null) media.terminate();
	}

}
