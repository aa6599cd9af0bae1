/*
 * The constructor fingerprints the files once. isUpdateNeeded compares that fingerprint with the
 * one stored under cacheName plus INFO_SUFFIX, and saveUpdateInfo stores it so the next comparison
 * can match.
 */
package com.evbetia.player.offline;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;

import java.io.File;
import java.util.List;

/**
 * Tells whether the import files changed since the last import: their names, sizes and modification
 * times are kept in the content cache beside the generated screen.
 */
class OfflineModifyInfo {
    static final String INFO_SUFFIX = ".importInfo";

    private final IContentCacheManager cacheManager;
    private final String cacheName;
    private final String info;

    public OfflineModifyInfo(IAppContext appContext, List<File> contentFiles, String cacheName) {
        this.cacheManager = appContext.getCacheManager();
        this.cacheName = cacheName;
        StringBuilder sb = new StringBuilder();
        for (File file : contentFiles) {
            // Writes one line per file, in list order, as path;length;lastModified, so reordering
            // the list also counts as a change. Example: /x/a.jpg of 1200 bytes starts its line
            // with "/x/a.jpg;1200;".
            sb.append(file.getAbsolutePath()).append(';')
                    .append(file.length()).append(';')
                    .append(file.lastModified()).append('\n');
        }
        this.info = sb.toString();
    }

    /** True when there is no imported screen yet or the files differ from the last import. */
    public boolean isUpdateNeeded() {
        if (cacheManager.getCachedFileIfExists(cacheName) == null) {
            return true;
        }
        // Compared as whole text, so any changed file or a different file count triggers an
        // update.
        return !info.equals(cacheManager.getCachedString(cacheName + INFO_SUFFIX));
    }

    public void saveUpdateInfo() {
        cacheManager.store(cacheName + INFO_SUFFIX, info);
    }
}
