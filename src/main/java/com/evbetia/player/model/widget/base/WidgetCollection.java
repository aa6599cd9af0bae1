/*
 * Holds an ordered list of widget models and keeps it in step with incoming item lists, matching
 * items by model id so existing instances survive an update while new ones are initialised and
 * dropped ones are deactivated and terminated. Each list replacement made by updateWidgetItems or
 * setItems is handed to a ListWidgetModelIterator, which callers read through getIterator. The
 * load-state queries treat the collection as ready once satisfyLoadCompleteCount items are ready,
 * or all of them are. Update activation, retries, access marking and listener registration are
 * forwarded to the items.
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

public class WidgetCollection extends ModelElement<WidgetCollection> {

    /**
     * The default of Integer.MAX_VALUE can never be reached, so the load checks report ready only
     * when every item is; zero or a negative value means no item is required.
     */
    int satisfyLoadCompleteCount = Integer.MAX_VALUE;
    List<WidgetModel<?>> widgetItems = new ArrayList<>();
    IUpdateHandler.ListDownloadRetry chidlrenRetry = new IUpdateHandler.ListDownloadRetry();
    /**
     * Replaced by initIterator, which the constructor calls, so it is never null after
     * construction.
     */
    ListWidgetModelIterator iterator;

    String labelPrefix;
    String cachePrefix;
    /**
     * Ids of the last list passed to updateWidgetItems, in order; in retain mode an update with an
     * equal id list is ignored.
     */
    List<String> itemIds;
    int order;

    public WidgetCollection(String labelPrefix, String cachePrefix, int loadOrder, int defaultDuration) {
        this.labelPrefix = labelPrefix;
        this.cachePrefix = cachePrefix;
        this.order = loadOrder;
        initIterator(defaultDuration);
    }

    public void initIterator(int defaultDuration) {
        iterator = new ListWidgetModelIterator(defaultDuration);
    }

    public void setSatisfyLoadCompleteCount(int satisfyLoadCompleteCount) {
        this.satisfyLoadCompleteCount = satisfyLoadCompleteCount;
    }

    public int getSatisfyLoadCompleteCount() {
        return satisfyLoadCompleteCount;
    }

    public IWidgetModelIterator getIterator() {
        return iterator;
    }

    /**
     * Without retainExistingUrls the list is swapped wholesale, with no init or terminate calls.
     * With it, items are merged by id: existing [a,b] updated with [b,c] keeps the old b instance,
     * initialises c, deactivates and terminates a, and yields [b,c]. If the update repeats an id,
     * only its first occurrence reuses the existing instance; later ones are added and initialised
     * as new.
     */
    public synchronized void updateWidgetItems(List<? extends WidgetModel<?>> updateItems, boolean retainExistingUrls) {
        final List<String> itemIds = new ArrayList<>();
        for (WidgetModel<?> item : updateItems) {
            itemIds.add(getItemId(item));
        }
        if (!retainExistingUrls) {
            this.itemIds = itemIds;
            final List<WidgetModel<?>> newItems = new ArrayList<>();
            newItems.addAll(updateItems);
            widgetItems = newItems;
            iterator.setItems(widgetItems, -1);
        } else if (!ObjectUtils.equals(this.itemIds, itemIds)) {
            final List<WidgetModel<?>> newItems;
            if (isLogTrace()) {
                logTrace("received " + itemIds.size() + " items ");
            }
            this.itemIds = itemIds;
            newItems = new ArrayList<>();
            if (widgetItems.isEmpty()) {
                if (itemIds.isEmpty()) {
                    if (isLogTrace()) {
                        logTrace("item list is empty");
                    }
                } else {
                    if (isLogTrace()) {
                        logTrace("no previous items, adding");
                    }
                    for (WidgetModel<?> item : updateItems) {
                        newItems.add(item);
                        item.init(getOrder());
                    }
                }
            } else {
                int newItemCount = 0;
                // Leftover entries after the loop below are the items missing from the update.
                Map<String, WidgetModel<?>> existing = new HashMap<>(widgetItems.size());
                for (WidgetModel<?> item : widgetItems) {
                    existing.put(getItemId(item), item);
                }
                for (WidgetModel<?> updateItem : updateItems) {
                    WidgetModel<?> item = existing.remove(getItemId(updateItem));
                    if (item != null) {
                        newItems.add(item);
                    } else {
                        newItems.add(updateItem);
                        updateItem.init(getOrder());
                        newItemCount++;
                    }
                }
                for (WidgetModel<?> removed : existing.values()) {
                    removed.deactivateUpdate();
                    removed.terminate();
                }
                if (isLogTrace()) {
                    logTrace(newItemCount + " new urls, " + (widgetItems.size() - newItemCount) + " old urls");
                }
            }
            // A fresh list is assigned rather than the old one mutated, so lists obtained earlier
            // through copyItems are not affected.
            widgetItems = newItems;
            iterator.setItems(widgetItems, -1);
        }
    }

    public String getItemId(WidgetModel<?> widget) {
        return widget.getModelId();
    }

    /**
     * Stores the caller's list itself and leaves itemIds unchanged, so the next retain-mode update
     * still compares against the ids of an earlier update.
     */
    public void setItems(List<WidgetModel<?>> items) {
        widgetItems = items;
        iterator.setItems(widgetItems);
    }

    public List<WidgetModel<?>> copyItems() {
        return new ArrayList<>(widgetItems);
    }

    /**
     * Appends to the current list without informing the iterator, updating itemIds or initialising
     * the item.
     */
    public void addMediaItem(WidgetModel<?> item) {
        widgetItems.add(item);
    }

    /**
     * Only initialises the items; super.init is not called for the collection itself.
     */
    @Override
    public void init(int order) {
        for (WidgetModel<?> item : widgetItems) {
            item.init(order);
        }
    }

    @Override
    public synchronized void activateUpdate() {
        for (WidgetModel<?> item : widgetItems) {
            if (!item.isUpdateActive()) {
                item.activateUpdate();
            }
        }
    }

    @Override
    public synchronized void deactivateUpdate() {
        for(WidgetModel<?> item : widgetItems) {
            item.deactivateUpdate();
        }
    }

    /**
     * Example: with a threshold of 2 and items [done, pending, done], the count reaches 2 at the
     * third item and the result is true; with a threshold of 5 and three finished items, 3 equals
     * the size and the result is also true. An empty list is ready.
     */
    @Override
    public synchronized boolean isLoadingElementsFinished() {
        if (!super.isLoadingElementsFinished()) { // if this model itself is not loaded, return false
            return false;
        }
        if (satisfyLoadCompleteCount <= 0) { // no items required, return true
            return true;
        }
        // enough items are loaded when the required count is reached or all items are loaded
        int loadedCount = 0;
        for (int i = 0; i < widgetItems.size(); i++) {
            WidgetModel<?> item = widgetItems.get(i);
            if (item.isLoadingElementsFinished()) {
                loadedCount++;
                if (loadedCount >= satisfyLoadCompleteCount) {
                    break;
                }
            }
        }
        return loadedCount == widgetItems.size() || loadedCount >= satisfyLoadCompleteCount;
    }

    @Override
    public synchronized void resetFailedDownloads() {
        chidlrenRetry.resetFailedDownloads(widgetItems);
    }

    @Override
    public synchronized boolean retryFailedDownloads() {
        return chidlrenRetry.retryFailedDownloads(widgetItems);
    }

    /**
     * Same rule as isLoadingElementsFinished, but counting items whose isCompletelyLoaded holds.
     */
    @Override
    public synchronized boolean isCompletelyLoaded() {
        if (!super.isCompletelyLoaded()) { // if this model itself is not loaded, return false
            return false;
        }
        if (satisfyLoadCompleteCount <= 0) { // no items required, return true
            return true;
        }
        // enough items are loaded when the required count is reached or all items are loaded
        int loadedCount = 0;
        for (WidgetModel<?> item : widgetItems) {
            if (item.isCompletelyLoaded()) {
                loadedCount++;
            }
            if (loadedCount >= satisfyLoadCompleteCount) {
                break;
            }
        }
        return loadedCount >= satisfyLoadCompleteCount || loadedCount == widgetItems.size();
    }

    public void runItemsUpdate() {
        for (WidgetModel<?> item : widgetItems) {
            item.runUpdate();
        }
    }

    /**
     * Example: with a threshold of 2 and four items, one finished, only the first unfinished item
     * is listed. When the threshold is at least the item count, every item whose isLoadComplete is
     * false is listed instead. A negative threshold lists nothing, because needsCount starts at or
     * below zero.
     */
    @Override
    public synchronized void getLoadingElements(List<ModelLoadInfo> loadingList) {
        if (satisfyLoadCompleteCount == 0) {
            return;
        }
        if (satisfyLoadCompleteCount < widgetItems.size()) {
            int loadFinishedCount = 0;
            for (WidgetModel<?> item : widgetItems) {
                if (item.isLoadingElementsFinished()) {
                    loadFinishedCount++;
                }
            }
            int needsCount = satisfyLoadCompleteCount - loadFinishedCount;
            if (needsCount <= 0) {
                return;
            }
            for (WidgetModel<?> item : widgetItems) {
                if (!item.isLoadingElementsFinished()) {
                    loadingList.add(new ModelLoadInfo(item));
                    needsCount--;
                    if (needsCount <= 0) {
                        break;
                    }
                }
            }
        } else {
            for (WidgetModel<?> item : widgetItems) {
                if (!item.isLoadComplete()) {
                    loadingList.add(new ModelLoadInfo(item));
                }
            }
        }
    }

    @Override
    public void markAccessed() {
        super.markAccessed();

        if (widgetItems != null && !widgetItems.isEmpty()) {
            for (WidgetModel<?> mediaItem : widgetItems) {
                mediaItem.markAccessed();
            }
        }
    }

    public void addItemsModelListener(IModelListener<? extends ModelElement<?>> listener) {
        if (widgetItems != null && !widgetItems.isEmpty()) {
            // The raw ModelElement cast lets one wildcard-typed listener be registered on items
            // with differing type parameters.
            for (ModelElement<? extends ModelElement<?>> mediaItem : widgetItems) {
                ((ModelElement) mediaItem).addModelListener(listener);
            }
        }
    }

    public void removeItemsModelListener(IModelListener<? extends ModelElement<?>> listener) {
        if (widgetItems != null && !widgetItems.isEmpty()) {
            for (ModelElement<? extends ModelElement<?>> mediaItem : widgetItems) {
                ((ModelElement) mediaItem).removeModelListener(listener);
            }
        }
    }

    public String getLabelPrefix() {
        return labelPrefix;
    }

    public String getCachePrefix() {
        return cachePrefix;
    }
}
