/*
 * Holds a playlist's ordered items, read from Gson-exposed fields, and passes each lifecycle step
 * (setup, init, preload, update, deactivate, terminate, download status) to every item in list
 * order. Reads go through getPlaylistItems, which hands out a cached unmodifiable view, or an
 * empty list when no items were parsed. mergeFromOld matches a newly parsed playlist against the
 * previous one by item id, keeps unchanged old item instances and terminates the replaced or
 * removed ones. It then drops the cached view. Load completion combines the model's own state with
 * every item's state, and the children part is cached until a retry restarts loading.
 */
package com.evbetia.player.model;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

public class PlaylistItemsModel extends ModelElement<PlaylistItemsModel> {
  @Expose
  private List<PlaylistItem<?>> playlistItems;
  /**
   * Lazily created wrapper over playlistItems; mergeFromOld resets it to null after editing the
   * list in place.
   */
  private List<PlaylistItem<?>> immutablePlaylistItems;
  @Expose
  private String playlistKey;
  @Expose
  private int channelTime = 0; //in minute
  /**
   * Shared delegate for the reset, retry and completeness checks over the item list.
   */
  IUpdateHandler.ListDownloadRetry chidlrenRetry = new IUpdateHandler.ListDownloadRetry();

  public PlaylistItemsModel() {
    setUpdateHandler(new NotifyUpdateHandler<>(this));
  }

  /**
   * Converts stored minutes to milliseconds, for example 5 × 60 × 1000 = 300000.
   */
  public long getChannelTime() {
    return channelTime * 60 * 1000;
  }

  public void setupPlaylist(ScreenModel screenModel) {
    for (PlaylistItem<?> item : getPlaylistItems()) {
      item.setup(screenModel, playlistKey);
    }
  }

  /**
   * An empty playlist gets an error text but init still completes. Items get consecutive screen
   * numbers starting from this model's number, so screen 3 gives items 3, 4 and 5.
   */
  @Override
  public void init(int screenNumber) {
    super.init(screenNumber);
    if (getPlaylistItems().size() == 0) {
      setErrorText("no items to display");
    }
    int i = 0;
    for (PlaylistItem<?> item : getPlaylistItems()) {
      item.init(screenNumber + i++);
    }
  }

  @Override
  public void activateUpdate() {
    super.activateUpdate();
  }

  /**
   * Children are deactivated before the model itself; terminate uses the same child-first order,
   * while runUpdate updates the model first.
   */
  @Override
  public void deactivateUpdate() {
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

  /**
   * Items are numbered from 0 here, unlike init, which offsets them by screenNumber.
   */
  @Override
  public void preload(int screenNumber) {
    super.preload(screenNumber);
    int i = 0;
    for (PlaylistItem<?> item : getPlaylistItems()) {
      item.preload(i++);
    }
  }

  /**
   * Stays false until the model's own load completes. The item scan stops at the first unfinished
   * item, and once all are finished the flag makes later calls skip the scan.
   */
  @Override
  public boolean isLoadingElementsFinished() {
    boolean result = isLoadComplete();
    if (result && !isLoadingChildrenFinished) {
      result = true;
      for (PlaylistItem<?> item : getPlaylistItems()) {
        if (!item.isLoadingElementsFinished()) {
          result = false;
          break;
        }
      }
      isLoadingChildrenFinished = result;
    }
    return result;
  }

  @Override
  public void resetFailedDownloads() {
    chidlrenRetry.resetFailedDownloads(getPlaylistItems());
  }

  @Override
  public boolean retryFailedDownloads() {
    // A successful retry clears the children-finished flag so the next isLoadingElementsFinished
    // scans the items again.
    if (chidlrenRetry.retryFailedDownloads(getPlaylistItems())) {
      isLoadingChildrenFinished = false;
      return true;
    }
    return false;
  }

  @Override
  public boolean isCompletelyLoaded() {
    return super.isCompletelyLoaded() && chidlrenRetry.isLoadChildrenComplete(getPlaylistItems());
  }

  @Override
  public void getLoadingElements(List<ModelLoadInfo> resultList) {
    for (PlaylistItem<?> item : getPlaylistItems()) {
      item.getLoadingElements(resultList);
    }
  }

  /**
   * Never returns null. Callers cannot modify the list through this view, but mergeFromOld changes
   * playlistItems directly.
   */
  public List<PlaylistItem<?>> getPlaylistItems() {
    if (playlistItems != null) {
      if (immutablePlaylistItems == null) {
        immutablePlaylistItems = Collections.unmodifiableList(playlistItems);
      }
      return immutablePlaylistItems;
    }
    else {
      return Collections.emptyList();
    }
  }

  public String getPlaylistKey() {
    return playlistKey;
  }

  /**
   * For example, old [A, B, C] and new [A, B', D], where B' is modified, give [old A, B', D], and
   * old B and C are terminated. Ids are map keys, so with duplicate ids the last item wins.
   */
  public void mergeFromOld(PlaylistItemsModel oldPlaylist) {
    if (oldPlaylist != null && oldPlaylist.playlistItems != null) {
      Map<String, PlaylistItem<?>> newItems = new HashMap<>(getPlaylistItems().size());
      Map<String, PlaylistItem<?>> oldItems = new HashMap<>(oldPlaylist.playlistItems.size());
      // Ids present in both lists but modified; used only to log "changed" instead of "added".
      Set<String> notice = new HashSet<>();
      for (PlaylistItem<?> item : getPlaylistItems()) {
        newItems.put(item.getItemId(), item);
      }
      for (PlaylistItem<?> oldItem : oldPlaylist.playlistItems) {
        PlaylistItem<?> item = newItems.get(oldItem.getItemId());
        if (item != null) {
          if (!item.modified(oldItem)) {
            oldItems.put(oldItem.getItemId(), oldItem);
          }
          else {
            if (!item.contentModified(oldItem) && !AppContext.TEST_FORCE_RELOAD_SCREEN) {
              oldItem.deactivateUpdate();
              oldItem.terminate();
            }
            else {
              oldItem.deactivateUpdate();
              oldItem.terminate();
            }

            notice.add(item.getItemId());
          }
        }
        else {
          if (isLogDebug()) {
            logDebug("PLAYLIST item removed " + oldItem.getType() + " " + oldItem.getLogCreativeKey());
          }
          oldItem.deactivateUpdate();
          oldItem.terminate();
        }
      }
      // Old instances are put back by index into the backing list, so the new list's order is
      // kept.
      for (int i = 0; i < getPlaylistItems().size(); i++) {
        PlaylistItem<?> item = playlistItems.get(i);
        PlaylistItem<?> oldItem = oldItems.get(item.getItemId());
        if (oldItem != null) {
          playlistItems.set(i, oldItem);
          if (isLogDebug()) {
            logDebug("PLAYLIST item unchanged " + oldItem.getType() + " " + oldItem.getLogCreativeKey());
          }
        }
        else {
          if (isLogDebug()) {
            if (notice.contains(item.getItemId())) {
              logDebug("PLAYLIST item changed " + item.getType() + " " + item.getLogCreativeKey());
            }
            else {
              logDebug("PLAYLIST item added " + item.getType() + " " + item.getLogCreativeKey());
            }
          }
        }
      }
    }
    else {
      if (isLogDebug()) {
        for (int i = 0; i < playlistItems.size(); i++) {
          logDebug("PLAYLIST created " + playlistItems.get(i).getType() + " " + playlistItems.get(i).getLogCreativeKey());
        }
      }
    }
    immutablePlaylistItems = null;
  }

  @SuppressWarnings("SimplifiableIfStatement")
  public boolean modified(PlaylistItemsModel oldModel) {
    if (this == oldModel) {
      return false;
    }
    if (oldModel == null ||
      !ObjectUtils.equals(playlistKey, oldModel.playlistKey) || channelTime != oldModel.channelTime) {
      return true;
    }
    if (playlistItems.size() != oldModel.playlistItems.size()) {
      return true;
    }
    for (int i = 0; i < playlistItems.size(); i++) {
      PlaylistItem<?> item = playlistItems.get(i);
      PlaylistItem<?> oldItem = oldModel.playlistItems.get(i);
      if (item.modified(oldItem)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot) {
    for (PlaylistItem<?> item : getPlaylistItems()) {
      item.getDownloadStatus(downloadStatusSnapshot);
    }
  }
}
