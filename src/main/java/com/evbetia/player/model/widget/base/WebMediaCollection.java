/*
 * Keeps an ordered list of web media items matched by URL and hands that list to a list iterator.
 * setUrls and updateMediaItems rebuild the list, reusing items whose URL is still present and
 * deactivating and terminating the rest, then reset the iterator. Load state is summed up from the
 * items, and satisfyLoadCompleteCount lets the collection count as loaded once enough items are.
 * Methods that read or change the item list mostly synchronize on the collection, so the list is
 * swapped and walked under the same lock.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.IUpdateHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;

public class WebMediaCollection extends ModelElement<WebMediaCollection> {

	List<CharSequence> urls;
	List<WidgetModel<?>> mediaItems = new ArrayList<>();
	/**
	 * The default of Integer.MAX_VALUE means every item must be loaded, while zero or less leaves
	 * the decision to the collection's own state.
	 */
	int satisfyLoadCompleteCount = Integer.MAX_VALUE;

	/**
	 * Retries of failed downloads are delegated to this helper, which works over the current
	 * items.
	 */
	IUpdateHandler.ListDownloadRetry chidlrenRetry = new IUpdateHandler.ListDownloadRetry();


	String labelPrefix;
	String cachePrefix;

	/**
	 * Passed to init for every item built by createMediaItem.
	 */
	int order; //loadOrder
	ListWidgetModelIterator iterator;

	public WebMediaCollection() {
	}

	/**
	 * Only this constructor creates the iterator; the no-argument constructor leaves it null.
	 */
	public WebMediaCollection(String labelPrefix, String cachePrefix, int loadOrder, int defaultDuration) {
		this.labelPrefix = labelPrefix;
		this.cachePrefix = cachePrefix;
		this.order = loadOrder;
		this.iterator = new ListWidgetModelIterator(defaultDuration);
	}
	
	public void setSatisfyLoadCompleteCount(int count){
		this.satisfyLoadCompleteCount = count;
	}

	public int getSatisfyLoadCompleteCount(){
		return this.satisfyLoadCompleteCount;
	}

	public IWidgetModelIterator getIterator() {
		return iterator;
	}

	public ListWidgetModelIterator getListIterator() {
		return iterator;
	}	

	/**
	 * 
	 * also sets iterator's items
	 * 
	 * @param urls list of urls, may be empty, not null
	 */
	public synchronized void setUrls(List<CharSequence> urls) {
		// avoid rebuilding slides if nothing has changed
		if (!ObjectUtils.equals(this.urls, urls)) {
			if (isLogTrace()) {
				logTrace("received " + urls.size() + " urls ");
			}
			// The list is copied, so later changes made by the caller do not affect the next
			// equality check.
			this.urls = new ArrayList<CharSequence>(urls);

			int newUrlCount = 0;

			// On the first fill, items are appended to the current list object itself, and that
			// same list is then given to the iterator.
			if (mediaItems.isEmpty()) {
				if (urls.isEmpty()) {
					if (isLogTrace()) {
						logTrace("url list is empty");
					}
				} else {
					if (isLogTrace()) {
						logTrace("no previous urls, adding");
					}
					for (CharSequence url : urls) {
						mediaItems.add(createMediaItem(url));
					}
				}
			} else {
				// there are already mediaitems
				
				Map<CharSequence, WidgetModel<?>> existing = new HashMap<>(mediaItems.size());
				for (WidgetModel<?> item : mediaItems) {
					existing.put(getItemUrl(item), item);
				}
				List<WidgetModel<?>> newItems = new ArrayList<>();
				for (CharSequence url : urls) {
					// Removing from the map means each old item is reused at most once. Example:
					// old [a,b] and new [b,c,b] reuse b, create c and a second b, terminate a, and
					// give newUrlCount 2.
					WidgetModel<?> item = existing.remove(url);
					if (item != null) {
						// we already have this url
						newItems.add(item);
					} else {
						// create new
						newItems.add(createMediaItem(url));
						newUrlCount++;
					}
				}
				// terminate and deactivate remaining
				for (WidgetModel<?> removed : existing.values()) {
					removed.deactivateUpdate();
					removed.terminate();
				}

				if (isLogTrace()) {
					logTrace(newUrlCount + " new urls, " + (mediaItems.size() - newUrlCount) + " old urls");
				}
				// apply new items
				mediaItems = newItems;
			}
			// The iterator is reset only when the URL list has changed.
			iterator.setItems(mediaItems);
		}
	}
	
	/*
	*  replace single media object.
	 * Only compare media items by url. If url is not a last part or integral part of url
	 * list, it will still be copied.
	 */
	public synchronized void replaceMediaItem(WidgetModel<?> updateItem) {
		// Replaces the first item with an equal URL in place, or appends the item. It does not
		// init the new item, terminate the replaced one, or reset the iterator or urls.
		CharSequence url = getItemUrl(updateItem).toString();
		if (url == null) {
			url = "";
		}

		for (int i = 0; i < mediaItems.size(); i++) {
			CharSequence curUrl = getItemUrl(mediaItems.get(i));
			if (url.equals(curUrl)) {
				mediaItems.set(i, updateItem);
				return;
			}
		}
		mediaItems.add(updateItem);
		
	}	

	/*
	 * Compare WidgetModel object by url. If url is not a last part or integral part of url
	 * list, it will still be copied.
	 */
	public synchronized void updateMediaItems(List<? extends WidgetModel<?>> updateItems, boolean retainExistingUrls) {

		List<CharSequence> urls = new ArrayList<>();
		for (WidgetModel<?> item : updateItems) {
			urls.add(getItemUrl(item));
		}

		// Without retainExistingUrls the given items replace the list wholesale: none are inited
		// and the old ones are not terminated.
		if(!retainExistingUrls){
			this.urls = urls;			
			List<WidgetModel<?>> newItems = new ArrayList<>();
			
			for (WidgetModel<?> item : updateItems) {				
				newItems.add(item);				
			}

			mediaItems = newItems;
			iterator.setItems(mediaItems,-1);
			
		}else{
		
			// avoid rebuilding slides if nothing has changed
			if (!ObjectUtils.equals(this.urls, urls)) {
				if (isLogTrace()) {
					logTrace("received " + urls.size() + " urls ");
				}
				
				this.urls = urls;
	
				int newUrlCount = 0;
	
				List<WidgetModel<?>> newItems = new ArrayList<>();
	
				if (mediaItems.isEmpty()) {
					if (urls.isEmpty()) {
						if (isLogTrace()) {
							logTrace("url list is empty");
						}
					} else {
						if (isLogTrace()) {
							logTrace("no previous urls, adding");
						}
						for (WidgetModel<?> item : updateItems) {
							newItems.add(item);
							item.init(getOrder());
						}
					}
				} else {
					// there are already mediaitems
					Map<CharSequence, WidgetModel<?>> existing = new HashMap<>(mediaItems.size());
					for (WidgetModel<?> item : mediaItems) {
						existing.put(getItemUrl(item), item);
					}
					for (WidgetModel<?> updateItem : updateItems) {
						WidgetModel<?> item = existing.remove(getItemUrl(updateItem));
						if (item != null) {
							// we already have this item
							newItems.add(item);
						} else {
							// create new
							newItems.add(updateItem);
							updateItem.init(getOrder());
							newUrlCount++;
						}
					}
					// terminate and deactivate remaining
					for (WidgetModel<?> removed : existing.values()) {
						removed.deactivateUpdate();
						removed.terminate();
					}
	
					if (isLogTrace()) {
						logTrace(newUrlCount + " new urls, " + (mediaItems.size() - newUrlCount) + " old urls");
					}
				}
	
				// apply new items
				mediaItems = newItems;
				iterator.setItems(mediaItems,-1);
			}
		}
	}	
	
	/**
	 * Throws ClassCastException for any item that does not implement IWebMedia.
	 */
	public CharSequence getItemUrl(Object item) {
		return (CharSequence) ((IWebMedia) item).getUrl();
	}

	/**
	 * 
	 * also resets iterator's items 
	 */

	public synchronized void setMediaItems(List<WidgetModel<?>> items) {
		// The given list is stored without a copy, so later changes the caller makes to it also
		// change mediaItems.
		mediaItems = items;
		iterator.setItems(mediaItems,-1);
	}

	public synchronized List<WidgetModel<?>> copyItems() {
		return new ArrayList<>(mediaItems);
	}

	/**
	 * linear search item for url
	 * 
	 * @return item with given url or null
	 */
	public synchronized WidgetModel<?> getItemByUrl(CharSequence url) {
		if (url == null) {
			return null;
		}
		for (WidgetModel<?> item : mediaItems) {
			if (url.equals(getItemUrl(item)))
				return item;
		}
		return null;
	}

	/**
	 * When URLs repeat, the last item wins.
	 */
	public synchronized Map<CharSequence, WidgetModel<?>> copyItemsByUrl() {
		Map<CharSequence, WidgetModel<?>> map = new HashMap<>();
		for (WidgetModel<?> item : mediaItems) {
			map.put(getItemUrl(item), item);
		}
		return map;
	}

	/**
	 * Appends without calling init and without resetting the iterator or urls.
	 */
	public synchronized void addMediaItem(WidgetModel<?> item) {
		mediaItems.add(item);
	}

	/**
	 * create new media item and initialises it
	 */
	public WidgetModel<?> createMediaItem(CharSequence url) {
		
		// Every item built from a URL is a WebImage, whatever the file type, and it is inited with
		// the constructor's loadOrder.
		WidgetModel<?> mediaItem = new WebImage(labelPrefix, url, cachePrefix);		
		mediaItem.init(order);
		return mediaItem;
	}

	@Override
	public void init(int order) {
		super.init(order);

		// Items are inited after the collection itself, under the lock so the list cannot be
		// swapped meanwhile.
		synchronized (this) {
			for (WidgetModel<?> mediaItem : mediaItems) {
				mediaItem.init(order);
			}
		}

	}

	/**
	 * Activate update for individual slide media objects
	 */
	@Override
	synchronized public void activateUpdate() {
		for (WidgetModel<?> item : mediaItems) {
			// Items that are already updating are skipped.
			if (!item.isUpdateActive()) {
				item.activateUpdate();
			}
		}
	}

	@Override
	synchronized public void deactivateUpdate() {
		for (WidgetModel<?> item : mediaItems) {
			item.deactivateUpdate();
		}
	}

	@Override
	synchronized public boolean isLoadingElementsFinished() {
		boolean loadingElementsFinished = super.isLoadingElementsFinished();

		// Example: with 10 items and satisfyLoadCompleteCount 3, three finished items are enough,
		// while with the default count all 10 must finish. An empty list counts as finished,
		// because 0 equals its size.
		if(!loadingElementsFinished){
			return false;
		}else{
			if(satisfyLoadCompleteCount<=0){
				return true;
			}else{				
				int curLoadingCount = 0;
				for (WidgetModel<?> item : mediaItems) {			
					if (item.isLoadingElementsFinished()) {
						curLoadingCount++;
					}
				}
				if(curLoadingCount==mediaItems.size() || curLoadingCount>=satisfyLoadCompleteCount){
					return true;
				}
			}
		}
		return false;
	}

	@Override
	synchronized public void resetFailedDownloads() {
		chidlrenRetry.resetFailedDownloads(mediaItems);
	}

	@Override
	synchronized public boolean retryFailedDownloads() {
		return chidlrenRetry.retryFailedDownloads(mediaItems);
	}

	@Override
	synchronized public boolean isCompletelyLoaded() {
		// Uses the same rule as isLoadingElementsFinished, but counts completely loaded items.
		boolean completelyLoaded = super.isCompletelyLoaded();
		if(!completelyLoaded){
			return false;
		}else{
			if(satisfyLoadCompleteCount<=0){
				return true;
			}else{		
				int curLoadingCount = 0;
				for (WidgetModel<?> item : mediaItems) {			
					if (item.isCompletelyLoaded()) {
						curLoadingCount++;
					}
				}
				
				if(curLoadingCount==mediaItems.size() || curLoadingCount>=satisfyLoadCompleteCount){
					return true;
				}
			}
		}
		return false;
		
	}
	
	public void runItemsUpdate() {
		for (WidgetModel<?> item : mediaItems) {
			item.runUpdate();
		}
	}
	
	@Override
	synchronized public void getLoadingElements(List<ModelLoadInfo> loadingList) {
		// A count of zero adds nothing. A count below the item total adds only as many unloaded
		// items as are still needed, in list order, and any other count adds every unloaded item.
		// Example: with 5 items, count 3 and one item loaded, needLoadCount is 2, so the first two
		// unloaded items are listed.
		if(satisfyLoadCompleteCount==0){
			//do nothing
		}else if(satisfyLoadCompleteCount<mediaItems.size()){
			int loadCount = 0;
			for (WidgetModel<?> item : mediaItems) {			
				if (item.isLoadComplete()) {
					loadCount++;
				}
			}
			int needLoadCount = satisfyLoadCompleteCount-loadCount;
			for (WidgetModel<?> item : mediaItems) {			
				if (!item.isLoadComplete()) {
					loadingList.add(new ModelLoadInfo(item));
					needLoadCount--;			
					if(needLoadCount<=0){
						break;
					}
				}
			}			
		}else{
			for (WidgetModel<?> item : mediaItems) {			
				if (!item.isLoadComplete()) {
					loadingList.add(new ModelLoadInfo(item));			
				}
			}			
		}
	}	
	

	@Override
	synchronized public void markAccessed() {
		super.markAccessed();
		if(mediaItems!=null && !mediaItems.isEmpty()){
			for(WidgetModel<?> mediaItem:mediaItems){
				mediaItem.markAccessed();
			}			
		}
	}

	/**
	 * Only the items present now get the listener; items added later do not.
	 */
	synchronized public void addItemsModelListener(IModelListener<? extends ModelElement<?>>listener){
		if(mediaItems!=null && !mediaItems.isEmpty()){
			for(ModelElement<? extends ModelElement<?>> mediaItem:mediaItems){
				((ModelElement) mediaItem).addModelListener(listener);
			}			
		}
	}

	synchronized public void removeItemsModelListener(IModelListener<? extends ModelElement<?>>listener){
		if(mediaItems!=null && !mediaItems.isEmpty()){
			for(ModelElement<? extends ModelElement<?>> mediaItem:mediaItems){
				((ModelElement) mediaItem).removeModelListener(listener);
			}			
		}
	}	
	
	
	public String getLabelPrefix(){
		return labelPrefix;
	}
	
	public String getCachePrefix(){
		return cachePrefix;
	}
	
	@Override
	synchronized public void terminate() {
		// The collection terminates itself before its items.
		super.terminate();
		if(mediaItems!=null && !mediaItems.isEmpty()){
			for (ModelElement<? extends ModelElement<?>> mediaItem : mediaItems) {
				mediaItem.terminate();
			}
		}
	}
	
}
