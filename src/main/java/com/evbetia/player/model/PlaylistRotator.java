/*
 * Flattens every playlist of a screen into one ordered item sequence and hands it to a
 * PlaylistItemRotator, together with a map from playlist key to playlist position; the item
 * rotator does the actual navigation. The sequence is copied into a new list at construction, so
 * later changes to the playlists' own lists do not reach an existing rotator. The remaining
 * methods forward to the item rotator.
 */
package com.evbetia.player.model;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.PlaylistItemTrigger;
import com.evbetia.player.model.item.PlaylistItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaylistRotator {

    private final PlaylistItemRotator itemRotator;

    public PlaylistRotator(ScreenModel screenData) {
        List<PlaylistModel> playlists = screenData.getPlaylists();
        AppContext.logger().debug(this, "init from " + playlists.size() + " items");
        // Items are appended in playlist order: with playlists of 2 and 3 items, the first
        // playlist's items occupy positions 0 and 1 and the second's occupy 2 to 4.
        List<PlaylistItem<?>> allItems = new ArrayList<>(8);
        Map<String, Integer> playlistKeyToIndex = new HashMap<>();
        for(int i = 0; i < playlists.size(); i++) {
            PlaylistModel playlist = playlists.get(i);
            List<PlaylistItem<?>> playlistItems = playlist.getPlaylistItems();
            allItems.addAll(playlistItems);
            // Maps each key to its playlist index; if a key repeats, the last index wins.
            playlistKeyToIndex.put(playlist.getPlaylistKey(), i);
        }
        itemRotator = new PlaylistItemRotator(allItems, playlistKeyToIndex);
    }

    /**
     * go to first item
     */
    public void reset() {
        itemRotator.reset();
    }

    /**
     * go to item before current one
     */
    public void skipBackward() {
        itemRotator.skipBackward();
    }

    /**
     * go to next item
     */
    public void nextItem() {
        itemRotator.nextItem();
    }

    /**
     * go to item with given playlist and item key
     */
    public boolean seekTo(String playlistKey, String itemKey) {
        return itemRotator.seekTo(playlistKey, itemKey);
    }

    public PlaylistItem<?> getItem() {
        return itemRotator.getItem();
    }

    public PlaylistItemRotator getItemRotator() {
        return itemRotator;
    }


    public List<PlaylistItem<?>> getPlaylistItems() {
        // Returns the item rotator's list field directly.
        return itemRotator.playlistItems;
    }

    public boolean isRoundFinished() {
        return itemRotator.isRoundFinished();
    }

    public PlaylistItemTrigger getPlaylistItemTrigger(){
        return itemRotator.getPlaylistItemTrigger();
    }
    public void setPlaylistItemTrigger(PlaylistItemTrigger playlistItemTrigger) {
        itemRotator.setPlaylistItemTrigger(playlistItemTrigger);
    }

    public String getItemsLog() {
        return itemRotator.logItems();
    }
}
