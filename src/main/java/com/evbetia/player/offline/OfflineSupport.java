/*
 * Connects the offline generator to the platform's IOfflineSupport. The screen key is always the
 * generator's fixed key, and loading imports from the configured directory, returning that key or
 * null.
 */
package com.evbetia.player.offline;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.platform.IOfflineSupport;

import java.io.IOException;

public class OfflineSupport implements IOfflineSupport {
    @Override
    public String getOfflineScreenKey(IAppContext appContext) {
        return OfflineScreenModelGenerator.OFFLINE_SCREEN_KEY;
    }

    @Override
    public String loadOfflinePlaylist(IAppContext appContext) throws IOException {
        return OfflineScreenModelGenerator.loadOfflineScreen(OfflineSettings.getImportDirectory(appContext), appContext);
    }
}
