/*
 * Lists the download phases, each with a lowercase name used in the stored status map. getByName
 * turns such a name back into a constant and returns null when no name matches.
 */
package com.evbetia.player.app.status.download;

public enum DownloadState {
    DOWNLOADING("downloading"), RETRYING("retrying"), COMPLETE("complete");
    String name;

    DownloadState(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static DownloadState getByName(String name) {
        for (DownloadState value : values()) {
            if (value.getName().equals(name)) {
                return value;
            }
        }
        return null;
    }
}
