/*
 * Ranks the playlist items bound to one event type by trigger count, so the least-triggered
 * playable item can be chosen. A TreeMap maps each count to a bucket of weak references. Adding an
 * item places it in a bucket, getMinPlaylistItem scans buckets in ascending order, and
 * incrementTriggerAmount moves a fired item up one bucket. A lookup that sees the elapsed-time day
 * change first folds every bucket back to zero. Lookups also prune collected or unsubscribed
 * items.
 */
package com.evbetia.player.app.event;

import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.util.Pair;
import com.evbetia.player.util.time.TimeProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class EventPlaylistIems {

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 milliseconds, used to split elapsed time into day-sized
     * windows.
     */
    private static long EPOCH_DAYS = (long) 1000 * 60 * 60 * 24; // 1 day time epoch

    long lastEventTimeElapsed = 0;

    String eventType = null;

    TreeMap<Long, ArrayList<WeakReference<PlaylistItem<?>>>> triggersToPlaylistItems;

    public EventPlaylistIems(String eventType) {
        this.eventType = eventType;
        this.triggersToPlaylistItems = new TreeMap<>();
    }

    public EventPlaylistIems(String eventType, PlaylistItem<?> playlistItem, Long triggers) {
        this(eventType);

        addPlaylistItem(playlistItem, triggers);
    }

    public void addPlaylistItem(PlaylistItem<?> playlistItem) {
        addPlaylistItem(playlistItem, 0l);
    }

    /**
     * Items whose event-type list is null or lacks this index's type are ignored. There is no
     * duplicate check, so adding the same item twice stores two references.
     */
    public void addPlaylistItem(PlaylistItem<?> playlistItem, Long triggers) {
        if (playlistItem.getEventTypesList() != null && playlistItem.getEventTypesList().contains(eventType)) {
            if (!triggersToPlaylistItems.containsKey(triggers)) {
                triggersToPlaylistItems.put(triggers, new ArrayList<WeakReference<PlaylistItem<?>>>());
            }

            ArrayList<WeakReference<PlaylistItem<?>>> playlistItems = triggersToPlaylistItems.get(triggers);

            playlistItems.add(new WeakReference<PlaylistItem<?>>(playlistItem));
        }
    }

    public Pair<Long, PlaylistItem<?>> getMinPlaylistItem(String creativeKey) {

        long currentTimeElapsed = TimeProvider.elapsedRealtime();

        // trigger counts are reset once per day
        if (lastEventTimeElapsed / EPOCH_DAYS != currentTimeElapsed / EPOCH_DAYS) {
            // Example: last 0 and current 90,000,000 give day indexes 0 and 1, so the reset runs.
            // Current 50,000,000 gives 0 and 0, so it is skipped.
            lastEventTimeElapsed = currentTimeElapsed;
            resetTriggers();
        }

        Pair<Long, PlaylistItem<?>> result = null;
        // Keys ascend, so the first match carries the fewest triggers. Within a bucket, items
        // added earlier win.
        Iterator<Long> triggersIterator = triggersToPlaylistItems.keySet().iterator();

        while (triggersIterator.hasNext()) {
            long triggers = triggersIterator.next();
            ArrayList<WeakReference<PlaylistItem<?>>> playlistItems = triggersToPlaylistItems.get(triggers);

            Iterator<WeakReference<PlaylistItem<?>>> itemsIterator = playlistItems.iterator();

            while (itemsIterator.hasNext()) {
                WeakReference<PlaylistItem<?>> playlistItemRef = itemsIterator.next();
                // Drops entries whose item was collected or no longer lists this event type; a
                // bucket emptied this way is removed below.
                if (playlistItemRef.get() == null || !playlistItemRef.get().getEventTypesList().contains(eventType)) {
                    itemsIterator.remove();
                } else if ((creativeKey == null || playlistItemRef.get().getCreativeKey().equals(creativeKey) || playlistItemRef.get().getMediaKey().equals(creativeKey)) && playlistItemRef.get().isAllowedToPlay()) {
                    // A null key matches any item. Otherwise the creative key or the media key
                    // must equal it, and the item must also allow playback.
                    result = new Pair<Long, PlaylistItem<?>>(triggers, playlistItemRef.get());
                    break;
                }
            }

            if (result == null && playlistItems.isEmpty()) {
                triggersIterator.remove();
            } else if (result != null) {
                return result;
            }
        }

        return result;
    }

    // moves all items back into the zero-triggers bucket
    public void resetTriggers() {
        // Example: buckets {0:[A], 2:[B], 5:[C]} become {0:[A, C, B]}, because the highest bucket
        // is polled first and appended to the zero bucket.
        if (triggersToPlaylistItems.size() >= 1) {
            if (!triggersToPlaylistItems.containsKey(0l)) {
                triggersToPlaylistItems.put(0l, new ArrayList<WeakReference<PlaylistItem<?>>>());
            }

            while (triggersToPlaylistItems.size() > 1) {
                triggersToPlaylistItems.get(0l).addAll(triggersToPlaylistItems.pollLastEntry().getValue());
            }
        }
    }

    public void incrementTriggerAmount(PlaylistItemTrigger playlistItemTrigger) {

        // Acts only if the bucket for the trigger's recorded count exists. The first reference
        // equal to the item is removed, an emptied bucket is dropped, and the item is re-added one
        // count higher, e.g. from 2 to 3.
        if (triggersToPlaylistItems.containsKey(playlistItemTrigger.getTriggers())) {
            ArrayList<WeakReference<PlaylistItem<?>>> playlistItems = triggersToPlaylistItems.get(playlistItemTrigger.getTriggers());

            Iterator<WeakReference<PlaylistItem<?>>> iterator = playlistItems.iterator();
            while (iterator.hasNext()) {
                WeakReference<PlaylistItem<?>> playlistItemRef = iterator.next();
                if (playlistItemRef.get() != null && playlistItemRef.get().equals(playlistItemTrigger.getPlaylistItem())) {
                    iterator.remove();
                    break;
                }
            }

            if (playlistItems.isEmpty()){
                triggersToPlaylistItems.remove(playlistItemTrigger.getTriggers());
            }

            addPlaylistItem(playlistItemTrigger.getPlaylistItem(), playlistItemTrigger.getTriggers() + 1l);
        }
    }
}
