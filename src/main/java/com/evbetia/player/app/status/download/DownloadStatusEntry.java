/*
 * Holds one cached item's name and whether its download finished. The constructor sets both fields
 * through update, which uses the setters.
 */
package com.evbetia.player.app.status.download;

public class DownloadStatusEntry {
    private String cacheName = null;
    private boolean downloadComplete = false;

    public DownloadStatusEntry(String cacheName, boolean downloadComplete) {
        update(cacheName, downloadComplete);
    }

    public void update(String cacheName, boolean downloadComplete) {
        setCacheName(cacheName);
        setDownloadComplete(downloadComplete);
    }

    public String getCacheName() {
        return cacheName;
    }

    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }

    public boolean isDownloadComplete() {
        return downloadComplete;
    }

    public void setDownloadComplete(boolean downloadComplete) {
        this.downloadComplete = downloadComplete;
    }
}
