/*
 * Describes one download run: its start, retry and end times, the downloaded and total file
 * counts, the state, and a list of per-file entries. A snapshot is built either fresh from a start
 * time and state, or from a map read back from the cache. getFields produces the map that
 * DownloadStatus stores and reports. Because that map has no entries, a reloaded snapshot has an
 * empty entry list. add and update are synchronized on the snapshot.
 */
package com.evbetia.player.app.status.download;

import com.evbetia.player.model.base.Loggable;

import java.util.HashMap;
import java.util.LinkedList;

public class DownloadStatusSnapshot extends Loggable {

    private LinkedList<DownloadStatusEntry> downloadStatuses = new LinkedList<>();
    private long loadingStart = -1;
    private long retryStart = -1;
    private long loadingEnd = -1;
    private long downloadedFiles = 0;
    private long totalFiles = 0;
    private DownloadState downloadState;

    public DownloadStatusSnapshot(long loadingStart, DownloadState downloadState) {
        this.downloadState = downloadState;
        this.loadingStart = loadingStart;
    }

    public DownloadStatusSnapshot(HashMap<String, Object> statusMap) {
        // A missing key gives -1, and that includes both counts, which a fresh snapshot starts at
        // 0. Numbers are read through Number because JSON gives Double, for example 3.0 becomes 3.
        // An unknown state name becomes null, and getFields then leaves it out.
        loadingStart = statusMap.containsKey("loadingStart") ? ((Number) statusMap.get("loadingStart")).longValue() : -1;
        retryStart = statusMap.containsKey("retryStart") ? ((Number) statusMap.get("retryStart")).longValue() : -1;
        loadingEnd = statusMap.containsKey("loadingEnd") ? ((Number) statusMap.get("loadingEnd")).longValue() : -1;
        downloadedFiles = statusMap.containsKey("downloadedFiles") ? ((Number) statusMap.get("downloadedFiles")).longValue() : -1;
        totalFiles = statusMap.containsKey("totalFiles") ? ((Number) statusMap.get("totalFiles")).longValue() : -1;
        downloadState = statusMap.containsKey("downloadState") ? DownloadState.getByName(statusMap.get("downloadState").toString()) : null;
    }

    public synchronized void add(String cacheName, boolean downloadComplete) {
        // A null name is skipped and does not change either count.
        if (cacheName == null) {
            logWarning("Cannot update downloadStatus. cacheName=null");
            return;
        }
        DownloadStatusEntry entry = new DownloadStatusEntry(cacheName, downloadComplete);
        // Each accepted entry raises the total, and only completed entries raise the downloaded
        // count. For example, three adds with two complete give a total of 3 and a downloaded
        // count of 2.
        totalFiles++;
        if (entry.isDownloadComplete()) {
            downloadedFiles++;
        }

        downloadStatuses.add(entry);
    }

    public long getLoadingStart() {
        return loadingStart;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    public HashMap<String, Object> getFields() {
        HashMap<String, Object> statusMap = new HashMap<String, Object>();
        statusMap.put("loadingStart", loadingStart);
        statusMap.put("retryStart", retryStart);
        statusMap.put("loadingEnd", loadingEnd);
        if (downloadState != null) {
            statusMap.put("downloadState", downloadState.getName());
        }
        statusMap.put("downloadedFiles", downloadedFiles);
        statusMap.put("totalFiles", totalFiles);

        return statusMap;
    }

    public synchronized void update(DownloadStatusSnapshot newSnapshot) {
        downloadStatuses.clear();
        // The same entry objects are added to this list, so both snapshots share them.
        downloadStatuses.addAll(newSnapshot.downloadStatuses);
        loadingStart = newSnapshot.loadingStart;
        retryStart = newSnapshot.retryStart;
        loadingEnd = newSnapshot.loadingEnd;
        downloadedFiles = newSnapshot.downloadedFiles;
        totalFiles = newSnapshot.totalFiles;
        downloadState = newSnapshot.downloadState;
    }

    public long getRetryStart() {
        return retryStart;
    }

    public void setRetryStart(long retryStart) {
        this.retryStart = retryStart;
    }

    public long getLoadingEnd() {
        return loadingEnd;
    }

    public void setLoadingEnd(long loadingEnd) {
        this.loadingEnd = loadingEnd;
    }

    /**
     * The long fields are boxed in the getters and unboxed in the setters. Passing null to either
     * setter therefore throws NullPointerException.
     */
    public Long getDownloadedFiles() {
        return downloadedFiles;
    }

    public void setDownloadedFiles(Long downloadedFiles) {
        this.downloadedFiles = downloadedFiles;
    }

    public Long getTotalFiles() {
        return totalFiles;
    }

    public void setTotalFiles(Long totalFiles) {
        this.totalFiles = totalFiles;
    }
}
