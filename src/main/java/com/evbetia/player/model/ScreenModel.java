/*
 * Holds one screen's deserialized configuration: identity fields, its ordered playlists and its
 * social audit items. Lifecycle calls such as setup, preload, init, update activation, termination
 * and download retry fan out to each playlist, which passes them on to its items. preloadAndInit
 * shows the expected order, preload before init. On a configuration refresh, mergeFromOld
 * reconciles playlists by key, while modified compares screens playlist by playlist. getStartItems
 * picks the first item to show, optionally resuming after the position last saved in the player
 * store.
 */
package com.evbetia.player.model;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.SocialAudit;
import com.evbetia.player.util.IListenerList;
import com.evbetia.player.util.WeakListenerList;

import java.util.Collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;

public class ScreenModel extends ModelElement<ScreenModel> {
    public static final String TYPE_POPUP = "popup";
    @Expose
    private String screenKey;
    @Expose
    private String name;
    @Expose
    private String company;
    @Expose
    private List<PlaylistModel> playlists;
    @Expose
    private List<SocialAuditItemModel> socialAuditItems;
    @Expose
    String confKey;
    @Expose
    Long confModified;

    /**
     * Created on first access and bound to this screen.
     */
    public final Lazy<ScreenCompositeModified> compositeModifiedTs = LazyKt.lazy(() -> new ScreenCompositeModified(this));

    /**
     * Cached unmodifiable view over playlists; it is volatile, so a view built on one thread is
     * seen by others, and mergeFromOld resets it.
     */
    private volatile List<PlaylistModel> immutablePlaylists;
    final IUpdateHandler.ListDownloadRetry childrenRetry = new IUpdateHandler.ListDownloadRetry();
    /**
     * Receives onSkipCreative notifications, each carrying the skipped item and the reason.
     */
    public final IListenerList<PlaylistItem<?>, String> skipCreativeEvent = new WeakListenerList<>();

    /**
     * Player store keys under which the last played playlist and item are kept.
     */
    private static final String LAST_PLAYLIST_KEY = "lastPlaylistKey";
    private static final String LAST_PLAYLIST_ITEM_KEY = "lastPlaylistItemKey";

    public ScreenModel() {
        setUpdateHandler(new NotifyUpdateHandler<>(this));
    }

    public String getScreenKey() {
        return screenKey;
    }

    public String getCompanyKey() {
        return company;
    }

    public String getScreenName() {
        return name;
    }

    public void setupPlaylist(ScreenPlayerModel player) {
        for (PlaylistModel playlist : getPlaylists()) {
            playlist.setupPlaylist(player);
        }
    }

    @Override
    public void init(int order) {
        super.init(order);
        // An empty screen still initializes, but it carries an error text.
        if (getPlaylists().size() == 0) {
            setErrorText("no items to display");
        }
        // Every playlist starts from order + 1, and each PlaylistModel.init then numbers its items
        // upward from there.
        int prefixOrder = order + 1;
        for (PlaylistModel playlist : getPlaylists()) {
            playlist.init(prefixOrder);
        }
        // Starts the first update pass for the screen and, through runUpdate, for every playlist
        // and item.
        runUpdate();
    }

    @Override
    public void preload(int order) {
        super.preload(order);

        // Social audit items are published before any playlist preloads.
        SocialAudit.setSocialAuditItems(getSocialAuditItems());

        // With order 0 and three playlists, the playlists preload with 0, 100000 and 200000.
        int prefixOrder = order;
        for (PlaylistModel playlist : getPlaylists()) {
            playlist.preload(prefixOrder);
            prefixOrder += 100000; // order offset of 100000 per playlist
        }
    }

    public void preloadAndInit() {
        preload(0);
        init(0);
    }

    public List<PlaylistItem<?>> getStartItems() {
        PlaylistItem<?> startItem = null;
        List<PlaylistItem<?>> firstItems = null;
        // Returns null, not an empty list, when start-on-slide-ready is off or no item is found.
        if (appContext.getSharedStore().isStartOnSlideReady()) {
            PlaylistRotator itemRotator = new PlaylistRotator(this);
            // Resuming is attempted only when a playlist key was saved earlier.
            if (appContext.getSharedStore().isResumePlaylist() && getRecentPlaylistKey() != null) {
                String resumePlaylistKey = getRecentPlaylistKey();
                String resumeItemKey = getRecentPlaylistItemKey();
                itemRotator.seekTo(resumePlaylistKey, resumeItemKey);
                // seekTo moves to the saved item and nextItem steps past it, so playback resumes
                // with the item after the one last saved.
                itemRotator.nextItem();

                startItem = itemRotator.getItem();
                // If nothing follows or the schedule forbids that item, playback falls back to the
                // first item, which is saved as the new recent position.
                if (startItem == null || !startItem.isAllowedToPlay()) {
                    itemRotator.reset();
                    startItem = itemRotator.getItem();
                    if (startItem != null) {
                        setRecentPlaylistItem(startItem.getPlaylistKey(), startItem.getCreativeKey());
                    }
                }
            } else {
                // Without resume, the rotator is advanced once from its initial state before the
                // item is read.
                itemRotator.nextItem();
                startItem = itemRotator.getItem();
            }

        }
        if(startItem != null){
            firstItems = new ArrayList<>();
            firstItems.add(startItem);
        }
        return firstItems;
    }

    public String getRecentPlaylistKey() {
        // Reads the key written by setRecentPlaylistItem; getRecentPlaylistItemKey below reads its
        // paired item key.
        return appContext.getPlayerStore().getString(LAST_PLAYLIST_KEY);
    }

    public String getRecentPlaylistItemKey() {
        return appContext.getPlayerStore().getString(LAST_PLAYLIST_ITEM_KEY);
    }

    public void setRecentPlaylistItem(String playlistKey, String itemKey) {
        appContext.getPlayerStore().putString(LAST_PLAYLIST_KEY, playlistKey);
        appContext.getPlayerStore().putString(LAST_PLAYLIST_ITEM_KEY, itemKey);
    }


    @Override
    public void activateUpdate() {
        super.activateUpdate();
        for (PlaylistModel playlist : getPlaylists()) {
            playlist.activateUpdate();
        }
    }

    @Override
    public void activateUpdateIfExpired() {
        super.activateUpdateIfExpired();
        for (PlaylistModel playlist : getPlaylists()) {
            playlist.activateUpdateIfExpired();
        }
    }

    @Override
    public void deactivateUpdate() {
        // Playlists are deactivated before the screen itself, and terminate uses the same
        // child-first order.
        for (PlaylistModel playlist : getPlaylists()) {
            playlist.deactivateUpdate();
        }
        super.deactivateUpdate();
    }

    @Override
    public void terminate() {
        for (PlaylistModel playlist : getPlaylists()) {
            playlist.terminate();
        }
        super.terminate();
    }

    @Override
    public void runUpdate() {
        super.runUpdate();
        for (PlaylistModel playlist : getPlaylists()) {
            playlist.runUpdate();
        }
    }

    // =========== LOADING

    @Override
    public boolean isLoadingElementsFinished() {
        boolean complete = isLoadComplete();
        // Uses the same caching as PlaylistModel: once every playlist reports finished, the
        // inherited flag skips the scan until retryFailedDownloads clears it.
        if (complete && !isLoadingChildrenFinished) {
            for (PlaylistModel playlist : getPlaylists()) {
                if (!playlist.isLoadingElementsFinished()) {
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
    public void getLoadingElements(List<ModelLoadInfo> loadingList) {
        for (PlaylistModel playlist : getPlaylists()) {
            playlist.getLoadingElements(loadingList);
        }
    }

    @Override
    public void resetFailedDownloads() {
        childrenRetry.resetFailedDownloads(getPlaylists());
    }

    @Override
    public boolean retryFailedDownloads() {
        if (childrenRetry.retryFailedDownloads(getPlaylists())) {
            isLoadingChildrenFinished = false;
            return true;
        }
        return false;
    }

    // ====== SIMPLE ACCESS

    public List<PlaylistModel> getPlaylists() {
        // An absent playlist list is reported as an empty list rather than null.
        if (playlists != null) {
            if (immutablePlaylists == null) {
                immutablePlaylists = Collections.unmodifiableList(playlists);
            }
            return immutablePlaylists;
        }
        return Collections.emptyList();
    }

    public String getMainPlaylistKey() {
        // The first playlist counts as the main one; returns null when there are none.
        return (playlists != null && !playlists.isEmpty()) ? playlists.get(0).getPlaylistKey() : null;
    }

    /**
     * Returns true as soon as one playlist has at least one item.
     */
    public boolean hasItems() {
        if (playlists == null || playlists.isEmpty())
            return false;
        for (PlaylistModel playlist : playlists) {
            if (!playlist.getPlaylistItems().isEmpty())
                return true;
        }
        return false;
    }

    //  detect changes in playlists and merge items between old and new playlists
    public void mergeFromOld(ScreenModel oldPlaylist) {
        // Old playlists are matched to new ones by key. Matched pairs merge their items, and
        // unmatched old playlists are deactivated and terminated. New playlists without an old
        // counterpart are kept as they are. Example: old keys P and Q, new keys P and R: P is
        // merged, Q is terminated and R is left untouched.
        if (oldPlaylist != null && oldPlaylist.playlists != null) {
            Map<String, PlaylistModel> newElements = new HashMap<>(getPlaylists().size());
            for (PlaylistModel item : getPlaylists()) {
                newElements.put(item.getPlaylistKey(), item);
            }
            for (PlaylistModel oldItems : oldPlaylist.playlists) {
                PlaylistModel newItems = newElements.get(oldItems.getPlaylistKey());
                if (newItems != null) {
                    newItems.mergeFromOld(oldItems);
                } else {
                    // playlist missing - terminate elements
                    if (isLogDebug())
                        logDebug("PLAYLIST removed " + oldItems.getPlaylistKey());
                    oldItems.deactivateUpdate();
                    oldItems.terminate();
                }
            }
        }
        // Cleared even without an old screen, so the next getPlaylists call rewraps the current
        // list.
        immutablePlaylists = null;
    }

    public boolean modified(ScreenModel other) {
        if (this == other) return false;
        // A missing playlist list on either side, or on both, counts as modified.
        if (other == null || playlists == null || other.playlists == null || playlists.size() != other.playlists.size())
            return true;
        // Playlists are compared by position, so the same playlists in a different order count as
        // modified.
        for (int i = 0; i < playlists.size(); i++) {
            PlaylistModel thisItems = playlists.get(i);
            PlaylistModel otherItems = other.playlists.get(i);
            if (thisItems.modified(otherItems))
                return true;
        }
        return false;
    }

    @Override
    public void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot) {
        for (PlaylistModel playlist : getPlaylists()) {
            playlist.getDownloadStatus(downloadStatusSnapshot);
        }
    }

    public List<SocialAuditItemModel> getSocialAuditItems() {
        return socialAuditItems;
    }

    public void onSkipCreative(PlaylistItem<?> item, String skipReason) {
        // Passes the skipped item and its reason to the listeners registered on skipCreativeEvent.
        skipCreativeEvent.update(item, skipReason);
    }
}
