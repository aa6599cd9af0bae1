/*
 * addFontFile writes each font at once and remembers its cache name. finishCollected then stamps
 * every remembered file and forgets them, so it must come after the adds.
 */
package com.evbetia.player.offline;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.util.time.TimeProvider;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies the fonts of a screen pack into the content cache under the font cache names
 * (sysfonts/... for stock fonts, cfont/... for custom ones); finishCollected marks them as fresh.
 */
class FontExportContent {
    private final IContentCacheManager cacheManager;
    private final List<String> collected = new ArrayList<String>();

    public FontExportContent(IAppContext appContext) {
        this.cacheManager = appContext.getCacheManager();
    }

    public void addFontFile(String dirPrefix, String path, InputStream in) throws IOException {
        // The two parts are joined as they are, so the prefix needs its own trailing separator.
        // Example: "cfont/" and "a.ttf" give "cfont/a.ttf".
        String cacheName = dirPrefix + path;
        File cachedFile = new File(cacheManager.getContentCacheDir(), cacheName);
        // Creates missing parent folders and overwrites an existing file.
        FileUtils.copyInputStreamToFile(in, cachedFile);
        collected.add(cacheName);
    }

    public void finishCollected() {
        // One timestamp for the whole batch, so all fonts of an export share the same modified
        // time.
        long now = TimeProvider.currentTimeMillis();
        for (String cacheName : collected) {
            cacheManager.setModifiedTimestamp(cacheName, now);
            cacheManager.setAccessTimestamp(cacheName);
        }
        collected.clear();
    }
}
