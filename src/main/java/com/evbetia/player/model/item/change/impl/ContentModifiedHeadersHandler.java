/*
 * Keeps two timestamp sets for one screen: activeModified, filled by addCreative for
 * header-tracked creatives, and preloadModified, a cache stored under a name derived from the
 * screen key. requestScreenHeaders writes timestamps into a request header, and
 * processScreenHeaders reads response timestamps back. Until the first response is processed
 * (isLoaded), requests send preload and active values merged, and responses update the preload
 * cache. hasChanges marks timestamps not yet committed; commitChanges then saves the active set
 * into the cache and tells the caller whether to dispatch.
 */
package com.evbetia.player.model.item.change.impl;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.util.CollectionsUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Tracks content creative timestamps sent with screen request headers and updated from response headers;
 * preloads timestamps from the cached version until the first response is processed
 */
class ContentModifiedHeadersHandler {
    static final String REQUEST_HEADER_CONTENT_IF_UPDATED_SINCE = "Cr-Content-If-Updated-Since";
    static final String HEADER_CONTENT_LAST_UPDATED = "Cr-Content-Last-Updated";
    static final String HEADER_CONTENT_LAST_UPDATED_ERROR = "Cr-Content-Last-Updated-Err";
    static final String PRELOAD_CACHE_SUFFIX = ".cntmod.vprop";


    /**
     * False until processScreenHeaders has run once; selects whether requests and responses use
     * the preload cache.
     */
    boolean isLoaded = false;
    /**
     * Starts true so the first commitChanges after a response saves and reports changes.
     */
    boolean hasChanges = true;

    final ScreenPlayerModel player;
    final ObjectLogger logger;
    final ContentModifiedHeadersHandlerUtil.ModifiedCache preloadModified;
    final Map<String,Long> activeModified;

    public ContentModifiedHeadersHandler(ScreenPlayerModel player, String screenKey, ILogger log, boolean isVerboseTrace) {
        this.player = player;
        this.logger = ObjectLogger.create(log, this, isVerboseTrace);
        this.preloadModified =  new ContentModifiedHeadersHandlerUtil.ModifiedCache(player.getAppContext(), getCacheName(screenKey), logger);
        this.activeModified = new HashMap<>();
        if (logger.isLogTrace()) {
            logger.trace("content modified preload: " + CollectionsUtil.getLogLine(preloadModified.getModified()));
        }
    }

    private static String getCacheName(String screenKey) {
        // Example: screen key s1 gives screen.s1.cntmod.vprop.
        return "screen." + screenKey + PRELOAD_CACHE_SUFFIX;
    }

    public static boolean hasCachedModified(IAppContext appContext, String screenKey) {
        File file = appContext.getCacheManager().getCachedFileIfExists(getCacheName(screenKey));
        // A file of two bytes or fewer is treated as holding no timestamps.
        return file != null && file.length() > 2;
    }

    public long getModified(String contentCreativeKey, long defValue) {
        // A null here means the key is not actively tracked, so the preload value or defValue
        // answers.
        Long result = activeModified.get(contentCreativeKey);
        if (result == null) {
            return preloadModified.get(contentCreativeKey, defValue);
        }
        return result;
    } // getModified timestamp of content creative

    public synchronized void addCreative(String key, long modified) {
        Long existingMod = activeModified.get(key);
        // Timestamps only move forward. Example: tracked 100, adding 90 keeps 100 without setting
        // hasChanges; adding 120 stores 120.
        if (existingMod == null || existingMod < modified) {
            hasChanges = true;
            activeModified.put(key, modified);
            if (logger.isLogTrace()) {
                String logMsg = "addCreative " + key + ":" + modified;
                if (existingMod != null) {
                    logMsg += " update existing ts from " + existingMod;
                }
                logger.trace(logMsg);
            }
        } // if update is newer
    }

    public void removeCreative(String key) {
        Long removed = activeModified.remove(key);
        // hasChanges is set only when the key was actually tracked.
        if (removed != null) {
            hasChanges = true;
            if (logger.isLogTrace()) {
                logger.trace("remove " + key);
            }
        }
    }

    public synchronized void requestScreenHeaders(HttpURLConnection connection) {
        // Before the first response the header also carries preloaded timestamps for creatives not
        // yet re-added.
        final Map<String, Long> headerCreatives = isLoaded ? activeModified : preloadModified.getMergedModified(activeModified);

        if (!headerCreatives.isEmpty()) {
            final StringBuilder headerContent = new StringBuilder();
            for (Map.Entry<String, Long> modifiedEntry : headerCreatives.entrySet()) {
                ContentModifiedHeadersHandlerUtil.appendHeaderContent(headerContent, modifiedEntry.getKey(), modifiedEntry.getValue());
            }
            // Trims the final character appended after the last entry; reached only for a
            // non-empty map, so the builder is never empty here.
            headerContent.setLength(headerContent.length() - 1);

            String headerContentStr = headerContent.toString();
            connection.addRequestProperty(REQUEST_HEADER_CONTENT_IF_UPDATED_SINCE, headerContentStr);
            if (logger.isLogTrace()) {
                logger.trace("requestScreenHeaders " + headerContentStr);
            }
        } else if (!isLoaded) {
            logger.trace("requestScreenHeaders: no timestamps requested ");
        } // if exists content timestamps
    } // requestScreenHeaders

    public synchronized void processScreenHeaders(HttpURLConnection connection) {
        final Map<String, Long> creativesHeaderMod = ContentModifiedHeadersHandlerUtil.parseModHeaders(connection, player);

        if (creativesHeaderMod == null || creativesHeaderMod.isEmpty()) {
            if (logger.isLogTrace() && ((isLoaded && !activeModified.isEmpty()) || (!isLoaded && !preloadModified.isEmpty()))) {
                logger.trace("processScreenHeaders: no creative changes by header response");
            }
            // A missing or empty response still completes loading, so no preload values are sent
            // afterwards.
            isLoaded = true; // a response was received, next requests send active timestamps only
            return; // no timestamps in response
        }

        if (logger.isLogTrace()) {
            logger.trace("processScreenHeaders " + " response timestamps: " + CollectionsUtil.getLogLine(creativesHeaderMod));
        }

        final Map<String, String> overriddenLog = logger.isLogTrace() ? new HashMap<>() : null;
        // After loading, response values merge into the active set and any earlier pending flag is
        // kept; before loading they go into the preload cache and always count as a change.
        if (isLoaded) {
            hasChanges = ContentModifiedHeadersHandlerUtil.updateModified(activeModified, creativesHeaderMod, false, overriddenLog) || hasChanges;
        } else {
            preloadModified.updateFrom(creativesHeaderMod, true, overriddenLog);
            hasChanges = true;
        }

        isLoaded = true;
        if (logger.isLogTrace()) {
            logger.trace("processScreenHeaders: updated timestamps: " + CollectionsUtil.getLogLine(overriddenLog)
                    + "; active timestamps: " + CollectionsUtil.getLogLine(activeModified) + ";"
            );
        }
    } // processScreenHeaders

    /**
     * Saves and clears the flag only once a response has been processed; before that it returns
     * hasChanges unchanged, so a pending change is reported again. Saving is skipped when both
     * sets are empty.
     */
    public boolean commitChanges() {
        if (isLoaded && hasChanges) {
            if (!activeModified.isEmpty() || !preloadModified.isEmpty()) {
                preloadModified.setAndSave(activeModified);
            }
            hasChanges = false;
            return true;
        }
        return hasChanges;
    }

    /**
     * Active values are kept in the preload cache before the active set is emptied; hasChanges is
     * set so the next commit after a response saves again.
     */
    public void syncPreloadAndClearActive() {
        preloadModified.updateFrom(activeModified, true);
        activeModified.clear();
        hasChanges = true;

        if (logger.isLogTrace()) {
            logger.trace("syncPreloadAndClearActive  preload timestamps: "
                    + CollectionsUtil.getLogLine(preloadModified.getModified())
            );
        }
    }
}
