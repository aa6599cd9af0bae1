/*
 * Keeps the latest download snapshot, stores its fields as JSON in the content cache under its
 * status name, and reloads them from there. init must run first because it sets the app context
 * and the cache manager that the other methods use. Access to the snapshot goes through
 * statusSync. Snapshots whose loading start is before a fixed cutoff are rejected by
 * setLastSnapshot, so the current one is kept instead.
 */
package com.evbetia.player.app.status.download;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.status.IStatus;
import com.evbetia.player.model.base.Loggable;

import java.util.HashMap;
import java.util.Map;

public class DownloadStatus extends Loggable implements IStatus {

    private DownloadStatusSnapshot lastSnapshot = null;

    IAppContext appContext;
    IContentCacheManager cacheManager = null;
    public final Object statusSync = new Object();

    /**
     * Any exception, such as a failed cache read, is logged and leaves the snapshot null.
     * getStatusMap then tries to load it again later.
     */
    public void init(IAppContext appContext) {
        try {
            this.appContext = appContext;
            cacheManager = appContext.getCacheManager();
            loadLastDownloadStatus();
        } catch (Exception e) {
            logError("Error while loading download status from cache", e);
        }
    }

    public void loadLastDownloadStatus() {
        Gson gson = new Gson();
        synchronized (statusSync) {
            if (cacheManager.isCached(getStatusName())) {
                HashMap<String, Object> statusMap = new HashMap<>();
                String statusStr = cacheManager.getCachedString(getStatusName());
                // Gson fills the raw map with Double values for JSON numbers. The snapshot
                // constructor therefore reads them through Number.
                statusMap = gson.fromJson(statusStr, statusMap.getClass());
                if (statusMap != null) {
                    setLastSnapshot(new DownloadStatusSnapshot(statusMap));
                }
            }
        }
    }

    public void saveDownloadStatus() {
        Gson gson = new Gson();
        synchronized (statusSync) {
            if (getLastSnapshot() != null) {
                Map<String, Object> statusMap = getLastSnapshot().getFields();
                // Nothing is written when there is no snapshot or when its map is empty.
                if (statusMap != null && !statusMap.isEmpty()) {
                    String statusStr = gson.toJson(statusMap);
                    cacheManager.store(getStatusName(), statusStr);
                }
            }
        }
    }

    @Override
    public Map<String, Object> getStatusMap() {
        Map<String, Object> statuses = new HashMap<>(3);
        // When working offline, an empty map is returned, so getPlayerStatusJson leaves the
        // download status out.
        if (!appContext.getSharedStore().isWorkingOffline())
            synchronized (statusSync) {
                if (getLastSnapshot() == null) {
                    loadLastDownloadStatus();
                }
                if (getLastSnapshot() != null) {
                    statuses = getLastSnapshot().getFields();
                } else {
                    logWarning("no last download status and also not loaded from cache");
                }
            }
        return statuses;
    }

    public void saveDownloadStatus(DownloadStatusSnapshot newSnapshot) {
        if (newSnapshot != null) {
            synchronized (statusSync) {
                // A snapshot with a later loading start replaces the current one. One with the
                // same or an earlier start has its fields copied into the current snapshot, which
                // takes on that start time. In both cases the result is persisted at once.
                if (getLastSnapshot() == null || newSnapshot.getLoadingStart() > getLastSnapshot().getLoadingStart()) {
                    setLastSnapshot(newSnapshot);
                } else {
                    getLastSnapshot().update(newSnapshot);
                }
                saveDownloadStatus();
            }
        }
    }

    @Override
    public String getStatusName() {
        return "downloadStatus";
    }

    public void markAccessed() {
        synchronized (statusSync) {
            cacheManager.isCached(getStatusName());

        }
    }

    public DownloadStatusSnapshot getLastSnapshot() {
        return lastSnapshot;
    }

    public void setLastSnapshot(DownloadStatusSnapshot lastSnapshot) {
        // A snapshot that fails validation is ignored without any log entry. Null passes
        // validation, so null clears the current snapshot.
        if (validateDownloadStatusSnapshot(lastSnapshot)) {
            this.lastSnapshot = lastSnapshot;
        }
    }

    private boolean validateDownloadStatusSnapshot(DownloadStatusSnapshot snapshot) {
        // 1409702400000L is 2014-09-03 00:00 UTC
        return (snapshot == null || snapshot.getLoadingStart() >= 1409702400000L);
    }
}
