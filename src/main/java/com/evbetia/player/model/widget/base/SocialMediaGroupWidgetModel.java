/*
 * Group widget for a social feed. init turns the configured children into a template widget for
 * one item and creates the collection that holds one cloned widget per feed entry.
 * updateMediaWidgets matches new entries to existing widgets by media id, reuses the fully loaded
 * ones, clones the template for the rest, terminates unmatched widgets and swaps the collection's
 * list. Load state, retries, access marks and update activation are forwarded to that collection.
 * init must run before the activation methods, which use the collection without a null check.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.util.time.TimeProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * base wrapper class for social media feed widget. It reuses the widgets of items
 * that were already present in the previous list of social feed items.
 */
public abstract class SocialMediaGroupWidgetModel<Model extends SocialMediaGroupWidgetModel<Model>> extends GroupWidgetModelBase<Model>
{
	public static final int FREE_REFRESH_INTERVAL = 60;
	public static final int DEFAULT_REFRESH_INTERVAL = 60;
	
	@Expose protected int maxEntries = 15;
	@Expose protected int maxDays = 0;
	@Expose protected int itemDuration = 10;
	@Expose protected long refreshInterval = 60 * 60 * 1000; // 60 minutes
	
	@Expose protected String orderBy;
	
	/**
	 * Cache prefix captured in init. New item widgets store media under it, and updateMediaWidgets
	 * cleans this directory.
	 */
	String cacheDir;
	protected SocialMediaWidgetModel template;
	protected WebWidgetCollection mediaWidgets;
	protected volatile boolean isWidgetsLoadComplete = false; 
	private volatile boolean isLoadingChildrenFinished = false;
	
	@Override
	public void init(int order)
	{
		if (!isInitialized())
		{
			// The configured children describe a single feed item. They are taken out before
			// super.init and handed to the template instead of being initialized as the group's
			// children.
			List<WidgetModel<?>> templateChildren = new ArrayList<WidgetModel<?>>(getChildren());
			setChildren(null);
			super.init(order);
			
			template = new SocialMediaWidgetModel();
			assignPropertiesTo(template);
			template.setChildren(templateChildren);
			
			String cachePrefix = getCachePrefix();
			cacheDir = cachePrefix;
			
			// Item duration is in seconds, so the default of 10 becomes 10000 ms.
			mediaWidgets = new WebWidgetCollection(getLabelPrefix(), cachePrefix, getOrder(), getItemDuration() * 1000);
			mediaWidgets.setSatisfyLoadCompleteCount(2);			
		}
	}
	
	public void updateMediaWidgets(List<ISocialData> socialData)
	{
		if (isTerminated())
			return;
		
		// Existing widgets are indexed by media id. Whatever is still in the map after the loop
		// did not appear in the new feed.
		List<WidgetModel<?>> existingList = mediaWidgets.copyItems();
		Map<String, SocialMediaWidgetModel> existingMap = new HashMap<String, SocialMediaWidgetModel>();
		for (WidgetModel<?> existingItem : existingList)
		{
			existingItem.markAccessed();
			existingMap.put(((SocialMediaWidgetModel) existingItem).getMedia().getId(), (SocialMediaWidgetModel) existingItem);
		}
		if (socialData != null) 
		{
			List<WidgetModel<?>> newWidgetItems = new ArrayList<WidgetModel<?>>();
			int refreshedCount = 0;
			int updateCount = 0;
			boolean modified = false;
			for (ISocialData data : socialData)
			{
				// remove takes the match out of the map. A repeated id in socialData therefore
				// gets a new widget the second time, and only unmatched widgets stay behind for
				// termination.
				SocialMediaWidgetModel widgetModel = existingMap.remove(data.getId());
				// A matched widget is reused only when fully loaded, and it receives the fresh
				// social data. A match that is still loading is counted as refreshed and replaced
				// by a new clone.
				if (widgetModel != null && widgetModel.isCompletelyLoaded())
				{
					widgetModel.getMedia().assignSocialData(data);
					newWidgetItems.add(widgetModel);
					widgetModel.markAccessed();
				}
				else
				{
					modified = true;
					if (widgetModel != null)
					{
						refreshedCount++;
					}
					
					SocialMediaWidgetModel template = getTemplate();
					widgetModel = (SocialMediaWidgetModel) template.clone();
					widgetModel.setMedia(data, cacheDir);
					widgetModel.setParent(this);
					newWidgetItems.add(widgetModel);
					// updateCount also counts reused entries, so it is the position in the feed.
					// Positions 0 and 1 get the group's order, while position 5 gets 1000005.
					int order;
					// the first items load with the group's order, the rest are deferred
					if (updateCount < 2)
						order = getOrder();
					else 
						order = 1000000 + updateCount;
					widgetModel.init(order);
					widgetModel.markAccessed();
					widgetModel.runUpdate();
				}
				updateCount++;
			}
			if (isLogDebug())
			{
				int removedCount = existingMap.size();
				int retainedCount = existingList.size() - removedCount;
				int addedCount = newWidgetItems.size() - retainedCount - refreshedCount; 
				logTrace("social items update: " + addedCount + " added," + removedCount + " removed, " + retainedCount + " retained " + refreshedCount + " refreshed");
			}
			
			// Widgets left in the map are deactivated and terminated, and this also counts as a
			// change.
			for (SocialMediaWidgetModel removed : existingMap.values())
			{
				modified = true;
				removed.deactivateUpdate();
				removed.terminate();
			}		
			
			// The collection's list is swapped and the cache cleaned only when some item was
			// created, replaced or dropped.
			if (modified)
			{
				mediaWidgets.updateWidgetItems(newWidgetItems, false);
				if (isUpdateActive())
					mediaWidgets.activateUpdate();
				
				isWidgetsLoadComplete = true;
				IContentCacheManager cacheManager = appContext.getCacheManager();
				// Files in the cache directory older than 20 minutes (1,200,000 ms before now) are
				// cleaned.
				cacheManager.cleanCacheDir(cacheManager.getCachedFile(cacheDir), TimeProvider.currentTimeMillis() - 20*60*1000L, false);
			}
			
			// Set even when nothing changed, so any non-null feed counts as loaded, including an
			// empty one. A null feed only marks the existing widgets accessed.
			isWidgetsLoadComplete = true;
		}
	}
	
	public String getItemId(WidgetModel<?> widget)
	{
		return ((SocialMediaWidgetModel) widget).getMedia().getId();
	}
	
	@Override
	public void resetFailedDownloads()
	{
		if (mediaWidgets != null)
			mediaWidgets.resetFailedDownloads();
	}
	
	@Override
	public boolean retryFailedDownloads()
	{
		// The collection is asked only when the group itself reported no failures, and a missing
		// collection counts as failed. Any failure clears the cached finished flag so that it is
		// recomputed.
		boolean hasFailedDownloads = super.retryFailedDownloads();
		if (!hasFailedDownloads)
		{
			if (mediaWidgets != null)
				hasFailedDownloads = mediaWidgets.retryFailedDownloads();
			else
				hasFailedDownloads = true;
		}
		isLoadingChildrenFinished = isLoadingChildrenFinished && !hasFailedDownloads; 
		return hasFailedDownloads;
	}
	
	@Override
	public boolean isCompletelyLoaded()
	{
		return super.isCompletelyLoaded() && isWidgetsLoadComplete && mediaWidgets != null && mediaWidgets.isCompletelyLoaded();
	}
	
	@Override
	public void getLoadingElements(List<ModelLoadInfo> loadingList)
	{
		super.getLoadingElements(loadingList);
		if (mediaWidgets != null)
			mediaWidgets.getLoadingElements(loadingList);
	}

	@Override
	public boolean isLoadingElementsFinished()
	{
		// The flag is kept once true. Before the first feed is applied, it is true only if the
		// group has an error.
		if (!isLoadingChildrenFinished)
		{
			if (!isWidgetsLoadComplete())
				isLoadingChildrenFinished = hasError();
			else
				isLoadingChildrenFinished = mediaWidgets.isLoadingElementsFinished();
		}
		return isLoadingChildrenFinished;
	}
	
	@Override
	public void markAccessed()
	{
		// Only the collection is marked; the base implementation is not called.
		if (mediaWidgets != null)
			mediaWidgets.markAccessed();
	}
	
	@Override
	public String getDisplayName()
	{
		return getLabelPrefix();
	}
	
	@Override
	public void activateUpdate()
	{
		mediaWidgets.activateUpdate();
		super.activateUpdate();
	}
	
	@Override
	public void activateUpdateIfExpired()
	{
		mediaWidgets.activateUpdateIfExpired();
		super.activateUpdateIfExpired();
	}

	@Override
	public void deactivateUpdate()
	{
		mediaWidgets.deactivateUpdate();
		super.deactivateUpdate();
	}

	public int getMaxEntries()
	{
		return maxEntries;
	}

	public int getMaxDays()
	{
		return maxDays;
	}
	
	public int getItemDuration()
	{
		return itemDuration;
	}
	
	public int getReloadIntervalMs()
	{
		// Falls back to one hour (3,600,000 ms) when the value is zero, negative or too large for
		// an int. For example, 0 gives 3,600,000.
		int reloadInterval = (int) refreshInterval;
		if (refreshInterval == 0 || refreshInterval < 0 || refreshInterval > Integer.MAX_VALUE)
			reloadInterval = 60*60*1000; 
		return reloadInterval;
	}

	public String getOrderBy()
	{
		return orderBy;
	}
	
	public SocialMediaWidgetModel getTemplate()
	{
		return template;
	}

	public boolean isWidgetsLoadComplete()
	{
		return isWidgetsLoadComplete;
	}
		
	public abstract String getCachePrefix();
	public abstract String getLabelPrefix();

	public WidgetCollection getMediaWidgets()
	{
		return mediaWidgets;
	}
}
