/*
 * Reduces a list of load entries to counters and lists for display. Entries whose elements share
 * an update handler id count once, the first in list order wins. Each kept entry is sorted by
 * status into the active or pending list or into the finished and error counters. Finally
 * displayElements takes active entries up to displayItemCount and tops up with queued ones.
 */
package com.evbetia.player.model;

import com.evbetia.player.model.ModelLoadInfo.ModelLoadStatus;
import com.evbetia.player.model.update.SharedUpdateHandlerDelegate;
import com.evbetia.player.util.CollectionsUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ModelLoadDisplayInfo {
	
	public int finishedCount;
	public int loadCount;
	public int errorCount;
	
	public List<ModelLoadInfo> activeElements = CollectionsUtil.newArrayList();
	public List<ModelLoadInfo> pendingElements = CollectionsUtil.newArrayList();
	public List<ModelLoadInfo> displayElements = CollectionsUtil.newArrayList();
	
	
	
	public static ModelLoadDisplayInfo getLoadDisplayInfo(
		List<ModelLoadInfo> loadingList,
		Integer displayItemCount, Integer minUnfinishedCount)
	{
		ModelLoadDisplayInfo displayInfo = new ModelLoadDisplayInfo();
		
		Set<String> sharedItems = new HashSet<String>();

		// Starts at the full list size and drops by one per duplicate shared entry skipped below,
		// e.g. three entries sharing one id lower it by two.
		displayInfo.loadCount = loadingList.size();
		for (ModelLoadInfo loadInfo : loadingList) {
			// check if there is shared condition
			if (loadInfo.getElement().getUpdateHandler() instanceof
				SharedUpdateHandlerDelegate<?>) {
				SharedUpdateHandlerDelegate<?> sharedHandler = (SharedUpdateHandlerDelegate<?>)loadInfo.getElement().getUpdateHandler();
				if (sharedItems.contains(sharedHandler.getSharedId())) {
					--displayInfo.loadCount;
					continue;
				}

				sharedItems.add(sharedHandler.getSharedId());	
			}
			
			// Entries with any status other than these four are counted in loadCount but land in
			// no list or counter.
			if (ModelLoadStatus.LOADING.equals(loadInfo.getStatus())) {
				displayInfo.activeElements.add(loadInfo);
			} else
			if (ModelLoadStatus.COMPLETE.equals(loadInfo.getStatus())) {
				++displayInfo.finishedCount;
			} else
			if (ModelLoadStatus.ERROR.equals(loadInfo.getStatus())) {
				++displayInfo.errorCount;
				++displayInfo.finishedCount;	// include as finished
			} else
			if (ModelLoadStatus.QUEUED.equals(loadInfo.getStatus())) {
				displayInfo.pendingElements.add(loadInfo);
			}
		}			

		// If either limit is null, displayElements stays empty.
		if (displayItemCount != null
			&& minUnfinishedCount != null) {
			Integer unfinishedCount = Math.min(displayItemCount, minUnfinishedCount);
			Iterator<ModelLoadInfo> iter;
			iter = displayInfo.activeElements.iterator();
			
			while (displayInfo.displayElements.size() < displayItemCount
					&& iter.hasNext()) {
				displayInfo.displayElements.add(iter.next());
			}
			
			iter = displayInfo.pendingElements.iterator();			
			// Queued entries only fill up to the smaller limit; e.g. displayItemCount 5,
			// minUnfinishedCount 3, one active and four queued gives one active plus two queued.
			// If active entries already reach that limit, no queued entry is added.
			while (displayInfo.displayElements.size() < unfinishedCount
					&& iter.hasNext()) {
				displayInfo.displayElements.add(iter.next());
			}
		}
		
		return displayInfo;
	}
	
	
	
}
