/*
 * Chooses the current item from a fixed playlist. nextItem serves a pending one-shot trigger
 * first; otherwise it scans forward in a circle from the slot after the current index for an item
 * allowed to play and not event-only, falling back to an item registered for the empty-screen
 * event. currentItemIndex holds where the last rotation stopped, and seekTo and skipBackward shift
 * it so the following nextItem lands where wanted. The list and key map are kept by reference.
 */
package com.evbetia.player.model;

import com.evbetia.player.app.event.PlaylistItemTrigger;
import com.evbetia.player.model.item.PlaylistItem;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PlaylistItemRotator
{
	/**
	 * Event type that marks an item to show when no regular item can play.
	 */
	public static final String EMPTY_SCREEN_EVENT = "SCREEN:EMPTY";
	
	
	final List<PlaylistItem<?>> 	playlistItems;
	final Map<String, Integer>		playlistKeyToIndex;

	/**
	 * Set when a nextItem scan checks index 0, i.e. starts at the beginning or wraps past the end.
	 */
	boolean roundFinished = false;
	
	PlaylistItem<?> 		currentItem = null;
	PlaylistItemTrigger 	playlistItemTrigger = null;
	PlaylistItemTrigger 	currentItemTrigger;
	/**
	 * -1 means nothing chosen, so the next scan starts at index 0.
	 */
	int 				currentItemIndex = -1;

	
	public PlaylistItemRotator(List<PlaylistItem<?>> playlistItems,
		Map<String, Integer> playlistKeyToIndex)
	{
		this.playlistItems = playlistItems;
		this.playlistKeyToIndex = playlistKeyToIndex;
	}
	

	/**
	 * Looks up the current item's playlist key; returns -1 when there is no current item, the key
	 * is not mapped or maps to a negative value.
	 */
	public int getPlaylistIndex() {
		if (currentItem != null) {
			Integer playlistIndex = playlistKeyToIndex.get(currentItem.getPlaylistKey());
			if (playlistIndex != null && playlistIndex >= 0) {
				return playlistIndex;
			}
		}
		return -1;
	}
	
	
	public void reset() {
		currentItemIndex = -1;
		setCurrentItem(null);
		roundFinished = false;
	}


	/**
	 * Moves back two places, wrapping from the end, and makes that item current without checking
	 * whether it may play; a following nextItem then scans from the item before the one that was
	 * current. E.g. size 5 at index 1 gives 4.
	 */
	public void skipBackward() {
		if (!playlistItems.isEmpty()) {
			int idx = currentItemIndex - 2;
			
			if (idx < 0) {
				idx = playlistItems.size() + idx;
			}
			
 			// Clamps when the list is shorter than the step, e.g. size 1 at index -1 gives -2.
 			if (idx < 0) {
				idx = 0;
			}
			currentItemIndex = idx;
			
			setCurrentItem(playlistItems.get(currentItemIndex));
		}
	}	
	
	
	public void nextItem() {
		// check if we have played item trigger
		if (assignFromTrigger()) {
			return;
		}
		

		int size = playlistItems.size();
		
		int idx, i;
		boolean nextFound = false;
		
		// Wraps to 0 past the end; an index of -1 also starts at 0.
		if ((currentItemIndex + 1) >= size) {
			idx = 0;
		} else {
			idx = currentItemIndex + 1;
		}

		// search for valid item
		roundFinished = false;
		int j, k;		
		for (i = 0; i < size; ++i) {
			k = i + idx;
			
			// wrap around to the start of the playlist
			if (k >= size) {
				k -= size;
			}
			
			// E.g. size 4 starting at 2 checks 2, 3, 0, 1; roundFinished is set when 0 is checked,
			// even if item 0 is then skipped, and stays false if item 3 matches.
			if (k == 0) {
				roundFinished = true;
			}
			
			PlaylistItem<?> newItem = playlistItems.get(k);
			if (newItem.isAllowedToPlay()
			    && !newItem.getPlayOnlyOnEvent())
			{
				idx = k;
				nextFound = true;
			    break;
			}
		}
		
		// if no items to display, search for empty screen item
		if (!nextFound) {
			// The loop does not stop at a match, so the last matching empty-screen item wins.
			for (j = 0; j < size; ++j) {
				PlaylistItem<?> newItem = playlistItems.get(j);
				if (newItem.getEventTypesList().contains(EMPTY_SCREEN_EVENT)
					&& newItem.isAllowedToPlay())
				{
					idx = j;
					nextFound = true;
				}
			}		
		}
		
		// With neither kind of item found, the index returns to -1 and the current item becomes
		// null.
		currentItemIndex = nextFound ? idx : -1;
		
		if (currentItemIndex >= 0) {
			setCurrentItem(playlistItems.get(currentItemIndex));
		} else {
			setCurrentItem(null);
		}
	}
	

	//
	// check if we have new item to show
	//
	private boolean assignFromTrigger() {
		// The trigger is served once and then marked; if its item is not allowed to play, the
		// trigger stays pending and is retried on each call. An empty playlist blocks it.
		if (
			playlistItemTrigger != null
			&& playlistItemTrigger.getPlaylistItem() != null
			&& !playlistItemTrigger.isTriggered()
			&& playlistItems.size() > 0)
		{
			PlaylistItem<?> newItem = playlistItemTrigger.getPlaylistItem();
			if (newItem.isAllowedToPlay()) {
				playlistItemTrigger.setTriggered(true);
				setCurrentItem(newItem, playlistItemTrigger);
				return true;
			}
		}
		return false;
	}


	/**
	 * Does not change the current item: it parks the index one before the first matching item so
	 * the next nextItem scan starts on it, wrapping a match at 0 to the last index. Null keys
	 * match null keys.
	 */
	public boolean seekTo(String playlistKey, String creativeKey ) {
		int size = playlistItems.size();
		for (int i=0; i<size; i++) {
			PlaylistItem<?> newItem = playlistItems.get(i);
			if (StringUtils.equals(playlistKey, newItem.getPlaylistKey()) &&
				StringUtils.equals(creativeKey, newItem.getCreativeKey()))
			{
				currentItemIndex = i - 1;
				if (currentItemIndex < 0) {
					currentItemIndex = size - 1;
				}
				return true;
			}
		}
		return false;
	}
	

	//
	// accessors
	//
	public int getItemIndex() {
		return currentItemIndex;
	}
	
	
	public PlaylistItem<?> getItem() {
		return currentItem;
	}
	
	
	public PlaylistItemTrigger getItemTrigger() {
		return currentItemTrigger;
	}


	public boolean isRoundFinished() {
		return roundFinished;
	}
	
	
	public PlaylistItemTrigger getPlaylistItemTrigger() {
		return playlistItemTrigger;
	}


	public void setPlaylistItemTrigger(PlaylistItemTrigger newPlayItemTrigger) {
		playlistItemTrigger = newPlayItemTrigger;
	}


	//
	// log support
	//
	public String logItems() {
		return logItems(new StringBuilder()).toString();
	}
	
	
	/**
	 * Allowed items are listed before disallowed ones, one line each, appended to the given
	 * builder, which is returned.
	 */
	public StringBuilder logItems(StringBuilder sb) {
		StringBuilder activeLog = new StringBuilder("active items\n");
		StringBuilder inactiveLog = new StringBuilder("inactive items\n");		
		for (PlaylistItem<?> item : playlistItems) {			
			if (item.isAllowedToPlay()) {
				activeLog
					.append(item.formatItemLog())
					.append("\n");				
			} else {
				inactiveLog
				.append(item.formatItemLog())
				.append("\n");
			}
		}
		
		sb
			.append("playlist items:\n")
			.append(activeLog)
			.append(inactiveLog);
		
		return sb;
	}


	//
	// internals
	private void setCurrentItem(PlaylistItem<?> newItem) {
		setCurrentItem(newItem, null);
	}

	
	/**
	 * Rotation passes a null trigger, so getItemTrigger is non-null only while a triggered item is
	 * current.
	 */
	private void setCurrentItem(
			PlaylistItem<?> newItem, PlaylistItemTrigger itemTrigger) {
		currentItem= newItem;
		currentItemTrigger = itemTrigger;
	}
	
}
