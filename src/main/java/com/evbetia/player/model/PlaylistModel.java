/*
 * Holds one deserialized playlist (its key, ordered items and optional schedule) and forwards
 * lifecycle calls to every item: setup, init, preload, update, terminate, download retry and
 * status. Items are exposed only through a lazily built unmodifiable view, which mergeFromOld
 * drops after swapping instances. mergeFromOld matches a freshly received playlist against the one
 * it replaces by item id, reusing unchanged old item instances and terminating the rest. modified
 * decides whether a reload differs at all. Scheduling is derived once from either the full config
 * or the legacy schedule, and an injected validator checks it to decide whether the playlist may
 * play.
 */
package com.evbetia.player.model;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.item.schedule.PlayScheduleValidator;
import com.evbetia.player.model.item.schedule.models.LegacySchedule;
import com.evbetia.player.model.item.schedule.models.SchedulingConfig;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;

import java.util.Collections;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Lazy;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.Nullable;
import org.koin.java.KoinJavaComponent;

public class PlaylistModel extends ModelElement<PlaylistModel> {
    @Expose
    private List<PlaylistItem<?>> playlistItems;
    @Expose
    private String playlistKey;
    @Expose
    @Nullable
    protected LegacySchedule simpleSchedule;
    @Expose
    @Nullable
    protected SchedulingConfig schedulingConfig;

    /**
     * Cached unmodifiable view over playlistItems; it is built on the first getPlaylistItems call
     * and cleared at the end of mergeFromOld, so the next call wraps the current list.
     */
    private List<PlaylistItem<?>> immutablePlaylistItems;
    /**
     * Resolved through Koin only when isAllowedToPlay first calls getValue, so constructing or
     * deserializing a playlist needs no validator.
     */
    private final Lazy<PlayScheduleValidator> scheduleValidator = KoinJavaComponent.inject(PlayScheduleValidator.class);
    /**
     * Tracks download retries across the items for resetFailedDownloads, retryFailedDownloads and
     * isCompletelyLoaded.
     */
    IUpdateHandler.ListDownloadRetry childrenRetry = new IUpdateHandler.ListDownloadRetry();

    public PlaylistModel() {
        setUpdateHandler(new NotifyUpdateHandler<>(this));
    }

    public PlaylistModel(String playListKey, List<PlaylistItem<?>> playlistItems) {
        setUpdateHandler(new NotifyUpdateHandler<>(this));
        this.playlistItems = playlistItems;
        this.playlistKey = playListKey;
    }

    /**
     * Each item receives the player, this playlist and its key before it is initialized or played.
     */
    public void setupPlaylist(ScreenPlayerModel player) {
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.setup(player, this, playlistKey);
        }
    }

    @Override
    public void init(int order) {
        super.init(order);
        // An empty playlist is still initialized, but it carries an error text.
        if (getPlaylistItems().size() == 0) {
            setErrorText("no items to display");
        }
        // Items continue the numbering from the playlist's own order, so with order 5 three items
        // get 5, 6 and 7.
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.init(order++);
        }
    }

    @Override
    public void activateUpdate() {
        // Only the playlist itself is activated here; items are not, unlike deactivateUpdate,
        // which reaches every item.
        super.activateUpdate();
    }

    @Override
    public void deactivateUpdate() {
        // Items are deactivated before the playlist itself; terminate below keeps the same
        // child-first order.
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.deactivateUpdate();
        }
        super.deactivateUpdate();
    }

    @Override
    public void terminate() {
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.terminate();
        }
        super.terminate();
    }

    @Override
    public void runUpdate() {
        super.runUpdate();
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.runUpdate();
        }
    }

    @Override
    public void preload(int order) {
        super.preload(order);
        // items are numbered from zero, independent of the playlist order
        int itemOrder = 0;
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.preload(itemOrder++);
        }
    }

    @Override
    public boolean isLoadingElementsFinished() {
        // True only when this element has loaded and, while the inherited
        // isLoadingChildrenFinished flag is unset, every item also reports finished. Once all
        // items have finished, the flag skips the item scan on later calls until
        // retryFailedDownloads clears it.
        boolean complete = isLoadComplete();
        if (complete && !isLoadingChildrenFinished) {
            for (PlaylistItem<?> child : getPlaylistItems()) {
                if (!child.isLoadingElementsFinished()) {
                    complete = false;
                    break;
                }
            }
            isLoadingChildrenFinished = complete;
            return complete;
        } else
            return complete;
    }

    @Override
    public void resetFailedDownloads() {
        childrenRetry.resetFailedDownloads(getPlaylistItems());
    }

    @Override
    public boolean retryFailedDownloads() {
        // Clearing the flag forces isLoadingElementsFinished to rescan items whose downloads were
        // restarted.
        if(childrenRetry.retryFailedDownloads(getPlaylistItems())) {
            isLoadingChildrenFinished = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean isCompletelyLoaded() {
        // Requires this element's own load and, as judged by childrenRetry, every item's load.
        return super.isCompletelyLoaded() && childrenRetry.isLoadChildrenComplete(getPlaylistItems());
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> loadingList) {
        for (PlaylistItem<?> child : getPlaylistItems()) {
            child.getLoadingElements(loadingList);
        }
    }

    /**
     * Returns an empty list when no items were deserialized; otherwise returns an unmodifiable
     * view, so callers cannot add or remove items.
     */
    public List<PlaylistItem<?>> getPlaylistItems() {
        if (playlistItems != null) {
            if (immutablePlaylistItems == null) {
                immutablePlaylistItems = Collections.unmodifiableList(playlistItems);
            }
            return immutablePlaylistItems;
        }
        return Collections.emptyList();
    }

    public String getPlaylistKey() {
        return playlistKey;
    }


    /**
     * Reconciles this newly received playlist with the one it replaces. Example: old items A, B, C
     * and new items A, B, D, where only B reports modified. Old A is kept and placed at A's new
     * position. Old B is terminated and the new B stays. C is terminated as removed, and D stays
     * as added. Replaced old items are always deactivated before termination.
     */
    public void mergeFromOld(PlaylistModel oldPlaylist) {
        if (oldPlaylist != null && oldPlaylist.playlistItems != null) {
            // New items are indexed by id; if an id repeats, the last item with that id is the one
            // compared.
            Map<String, PlaylistItem<?>> newElements = new HashMap<>(getPlaylistItems().size());
            Map<String, PlaylistItem<?>> unmodifiedElements = new HashMap<>(oldPlaylist.playlistItems.size());
            Set<String> playlistModified = new HashSet<>();
            for (PlaylistItem<?> item : getPlaylistItems()) {
                newElements.put(item.getItemId(), item);
            }
            for (PlaylistItem<?> oldItem : oldPlaylist.playlistItems) {
                PlaylistItem<?> newItem = newElements.get(oldItem.getItemId());
                if (newItem != null) {
                    boolean modified = newItem.modified(oldItem);
                    if (!modified) {
                        // Unchanged old instances are collected by id so the merge loop below can
                        // move them into the new list.
                        PlaylistItem<?> replaced = unmodifiedElements.put(oldItem.getItemId(), oldItem);
                        if (replaced != null && replaced != oldItem) {
                            // only one old instance per id is reused, the earlier one is released
                            replaced.deactivateUpdate();
                            replaced.terminate();
                        }
                    } else {
                        oldItem.deactivateUpdate();
                        oldItem.terminate();
                        playlistModified.add(newItem.getItemId());
                    }
                } else {
                    // item missing - terminate elements
                    if (isLogDebug())
                        logDebug("PLAYLIST item removed " + oldItem.getType() + " " + oldItem.getLogCreativeKey());
                    oldItem.deactivateUpdate();
                    oldItem.terminate();
                }
            }
            // merge
            for (int i = 0; i < getPlaylistItems().size(); i++) {
                PlaylistItem<?> mergedItem = playlistItems.get(i);
                PlaylistItem<?> oldItem = unmodifiedElements.get(mergedItem.getItemId());
                if (oldItem != null) {
                    playlistItems.set(i, oldItem);
                    if (isLogDebug())
                        logDebug("PLAYLIST item unchanged " + oldItem.getType() + " " + oldItem.getLogCreativeKey());
                } else {
                    if (isLogDebug()) {
                        if (playlistModified.contains(mergedItem.getItemId()))
                            logDebug("PLAYLIST item changed " + mergedItem.getType() + " " + mergedItem.getLogCreativeKey());
                        else
                            logDebug("PLAYLIST item added " + mergedItem.getType() + " " + mergedItem.getLogCreativeKey());
                    }
                }
            }
        } else if (isLogDebug()) {
            // Without an old playlist nothing is reused, and items are only logged as created.
            for (int i = 0; i < playlistItems.size(); i++) {
                logDebug("PLAYLIST created " + playlistItems.get(i).getType() + " " + playlistItems.get(i).getLogCreativeKey());
            }
        }
        // Positions may have been replaced, so the cached view is dropped and rebuilt on the next
        // access.
        immutablePlaylistItems = null;
    }

    /**
     * Reports a difference when the other is null, the keys or item counts differ, the effective
     * schedules differ, or any item differs from the one at the same position. Identical items in
     * a different order therefore count as modified.
     */
    public boolean modified(PlaylistModel other) {
        if (this == other) return false;
        if (other == null || !ObjectUtils.equals(playlistKey, other.playlistKey)) return true;
        if (getPlaylistItems().size() != other.getPlaylistItems().size()) {
            return true;
        }
        if(ObjectUtils.notEqual(getScheduling(), other.getScheduling()))
            return true;
        for (int i = 0; i < getPlaylistItems().size(); i++) {
            PlaylistItem<?> thisItem = getPlaylistItems().get(i);
            PlaylistItem<?> otherItem = other.getPlaylistItems().get(i);
            if (thisItem.modified(otherItem))
                return true;
        }
        return false;
    }

    @Override
    public void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot) {
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.getDownloadStatus(downloadStatusSnapshot);
        }
    }

    /**
     * Derived once and cached in schedulingConfig. An explicit config wins; otherwise the legacy
     * schedule is converted; otherwise the shared empty config is used. After the first call,
     * later changes to simpleSchedule are not picked up.
     */
    public SchedulingConfig getScheduling() {
        if (schedulingConfig == null) {
            if (simpleSchedule != null) {
                schedulingConfig = simpleSchedule.asSchedulingConfig();
            } else {
                schedulingConfig = SchedulingConfig.getEMPTY_CONFIG();
            }
        }
        return schedulingConfig;
    }

    /**
     * Checks the effective schedule from getScheduling against the injected validator.
     */
    public boolean isAllowedToPlay() {
        return scheduleValidator.getValue().isAllowedToPlay(getScheduling());
    }

}
