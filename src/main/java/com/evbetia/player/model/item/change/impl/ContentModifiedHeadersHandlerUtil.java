package com.evbetia.player.model.item.change.impl;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.store.SimpleProperties;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.util.Objects;

import java.util.Collections;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Content last-modified header utilities
 */
class ContentModifiedHeadersHandlerUtil {
    /**
     * Holds only static helpers; the instance has no state.
     */
    public ContentModifiedHeadersHandlerUtil() {}

    /**
     * Append header content entry
     * @param headerContent content to write to
     * @param creativeKey creative key
     * @param lastModified last-modified
     */
    public static void appendHeaderContent(StringBuilder headerContent, String creativeKey, long lastModified ) {
        // Writes one entry as key=timestamp followed by a comma, the form parseModHeaders splits
        // back. For example "a=5,b=7," parses to {a=5, b=7}, because String.split drops the
        // trailing empty element.
        headerContent.append(creativeKey)
                .append("=")
                .append(lastModified)
                .append(",");
    }

    /**
     * Extract modified headers from response header
     * @param connection connection
     * @return parsed headers; null if no headers
     */
    public static Map<String,Long> parseModHeaders(HttpURLConnection connection,
                                                   IUpdateHandler<?> warningDispatcher ) {
        // The error header is only reported as a warning; parsing of the main header still
        // continues.
        String headerErr = connection.getHeaderField("Cr-Content-Last-Updated-Err");
        if (headerErr != null) {
            warningDispatcher.dispatchWarning(headerErr, new Exception("server error"));
        }
        String modHeader = connection.getHeaderField("Cr-Content-Last-Updated");
        // A missing or empty header yields null, not an empty map, so callers must check for null.
        if (StringUtils.isEmpty(modHeader)) {
            return null;
        }
        String [] headers = modHeader.split(",");
        // A value made only of commas, such as ",,", splits to an empty array and also yields
        // null.
        if (headers.length == 0) {
            return null;
        }
        Map<String,Long> creativeLastMod = new HashMap<>(headers.length);
        for (String header : headers) {
            // An entry without "=" makes keyEntry[1] throw, and a non-numeric value fails
            // parseLong. Both are caught per entry, so a bad entry only warns and the others are
            // kept. In "a=1=2" the part after the second "=" is ignored.
            String[] keyEntry = header.split("=");
            String key = keyEntry[0];
            try {
                Long lastMod = Long.parseLong(keyEntry[1]);
                creativeLastMod.put(key, lastMod);
            } catch (Exception ex) {
                warningDispatcher.dispatchWarning("invalid header timestamp value in '" + header + "'", ex);
            }
        }
        return creativeLastMod;
    }

    /**
     * Update modified map
     * @param existingMap existing last-modified values ; is updated
     * @param updateMap update values
     * @param isAddingNew if true then {@code updateMap} keys not included in {@code existingMap}
     *                    are added into it
     * @return true if {@code existingMap} was updated
     */
    public static boolean updateModified(Map<String,Long> existingMap,
                                         Map<String,Long> updateMap,
                                         boolean isAddingNew) {
        return updateModified(existingMap, updateMap, isAddingNew, null);
    }

    /**
     * Update modified map
     * @param existingMap existing last-modified values ; is updated
     * @param updateMap update values
     * @param isAddingNew if true then {@code updateMap} keys not included in {@code existingMap}
     *                    are added into it
     * @param overriddenLog contains overridden keys from {@code updateMap} with timestamps
     * @return true if {@code existingMap} was updated
     */
    public static boolean updateModified(Map<String,Long> existingMap,
                                         Map<String,Long> updateMap,
                                         boolean isAddingNew,
                                         @Nullable Map<String,String> overriddenLog) {
        // A key is overwritten only when its new timestamp is strictly greater, so equal or older
        // values never move it back. A missing key is added only when isAddingNew is true.
        // Example: existing {a=5} and update {a=5, b=3} stay unchanged and return false; with
        // isAddingNew true, b=3 is added and the call returns true.
        boolean isModified = false;
        for (Map.Entry<String, Long> updatedModified : updateMap.entrySet()) {
            String creativeKey = updatedModified.getKey();
            Long existingModifiedTs = existingMap.get(creativeKey);
            long headerModifiedTs = updatedModified.getValue();
            if (    (existingModifiedTs != null && headerModifiedTs > existingModifiedTs) ||
                    (existingModifiedTs == null && isAddingNew) ) {
                existingMap.put(creativeKey, headerModifiedTs);
                isModified = true;
                if (overriddenLog != null) {
                    // For a newly added key existingModifiedTs is null, so the entry reads like
                    // "null->3".
                    overriddenLog.put(creativeKey, existingModifiedTs + "->" + headerModifiedTs);
                }
            }
        }
        return isModified;
    }

    /**
     * Cache for modified field
     */
    public static class ModifiedCache {
        final ObjectLogger logger;
        final IAppContext appContext;
        final String cacheKey;
        /**
         * This map is the lock for every update and for serialising on save. It is only cleared
         * and refilled, never replaced, so the lock object stays the same.
         */
        private final Map<String,Long> modified;

        public ModifiedCache(IAppContext appContext, String cacheKey, ObjectLogger logger) {
            this.logger = logger;
            this.appContext = appContext;
            this.cacheKey = cacheKey;
            // Loaded once from the cache manager at construction; unreadable content gives an
            // empty or partial map.
            this.modified = loadModified();
        }

        /**
         * Update
         * @param updateMap update values
         * @param isAddingNew if true then {@code updateMap} keys not included cache
         *                    are added into it
         * @param overriddenLog contains overridden keys from {@code updateMap} with timestamps
         * @return true if the cache was updated
         */
        public boolean updateFrom(Map<String,Long> updateMap,
                                  boolean isAddingNew,
                                  @Nullable Map<String,String> overriddenLog ) {
            synchronized (modified) {
                return updateModified(modified, updateMap, isAddingNew, overriddenLog);
            }
        }

        /**
         * Update
         * @param updateMap update values
         * @param isAddingNew if true then {@code updateMap} keys not included cache
         *                    are added into it
         * @return true if the cache was updated
         */
        public boolean updateFrom(Map<String,Long> updateMap,
                                  boolean isAddingNew) {
            return updateFrom(updateMap, isAddingNew, null);
        }

        /**
         * Set {@code newModified} and save to cache if changed
         * @param newModified new modified information
         */
        public void setAndSave(Map<String,Long> newModified) {
            // An equal map skips the trace, the replacement and the save.
            if (!newModified.equals(modified)) {
                synchronized (modified) {
                    traceDiff(logger, modified, newModified);
                    modified.clear();
                    modified.putAll(newModified);
                }
                // Called outside the lock; the queued task takes the lock itself when it
                // serialises.
                saveModified();
            }
        }

        public boolean isEmpty() {
            return modified.isEmpty();
        }

        public Map<String, Long> getModified() {
            // A read-only view: callers see later changes but cannot modify the cache through it.
            return Collections.unmodifiableMap(modified);
        }

        /**
         * @param merge new modified information to merge with cached one
         * @return resulting map of merged cached and {@code merge}
         */
        public Map<String, Long> getMergedModified(Map<String,Long> merge) {
            // Works on a copy, so the cache is not changed or saved. Keys only in merge are added,
            // and shared keys take the larger timestamp.
            Map<String,Long> result = new HashMap<>(modified);
            updateModified(result, merge, true);
            return  result;
        }

        public long get(String key, long defaultValue) {
            Long val = modified.get(key);
            // Stored values of zero or less count as absent; a stored 0 with default 100 returns
            // 100.
            return val == null || val <= 0 ? defaultValue : val;
        }

        private Map<String, Long> loadModified() {
            String propContent = appContext.getCacheManager().getCachedString(cacheKey);
            Properties props = new Properties();
            if (propContent != null) {
                try {
                    // A load failure is ignored and does not stop construction.
                    props.load(new StringReader(propContent));
                } catch (Exception ex) {
                    // ignore any
                }
            }
            Map<String,Long> result = new HashMap<>(props.size());
            for (Map.Entry<Object, Object> propEntry : props.entrySet()) {
                try {
                    String key = (String)propEntry.getKey();
                    // Each value is parsed separately; a bad entry is logged and skipped.
                    long val = Long.parseLong("" + propEntry.getValue());
                    result.put(key, val);
                } catch (Exception ex) {
                    logger.warn("can't parse modified entry", ex);
                }
            }
            return result;
        }

        private void saveModified() {
            // Storing is handed to the update manager. The map is serialised under the same lock
            // as updates, so it cannot change while being written.
            appContext.getUpdateManager().execute(-1, ()-> {
                String propContent;
                synchronized (modified) {
                    propContent = SimpleProperties.storeToString(modified, logger);
                }
                appContext.getCacheManager().store(cacheKey, propContent);
            });
        }

        public static void traceDiff(ObjectLogger logger, Map<String,Long> preloadModified, Map<String,Long> newModified) {
            // All diff work is skipped unless trace logging is enabled.
            if (logger.isLogTrace()) {
                Set<String> removed = new HashSet<>();
                Set<String> added = new HashSet<>();
                Set<String> updated = new HashSet<>();
                for (Map.Entry<String,Long> preloadEntry : preloadModified.entrySet()) {
                    String preloadKey = preloadEntry.getKey();
                    if (!newModified.containsKey(preloadKey)) {
                        removed.add(preloadKey);
                    } else if (!Objects.equal(preloadEntry.getValue(), newModified.get(preloadKey))) {
                        updated.add(preloadKey + "(" + preloadEntry.getValue() + "->" + newModified.get(preloadKey));
                    }
                }
                for (Map.Entry<String,Long> creativeEntry : newModified.entrySet()) {
                    if (!preloadModified.containsKey(creativeEntry.getKey())) {
                        added.add(creativeEntry.getKey() + "(" + creativeEntry.getValue() + ")"); // creative only
                    }
                }
                if (!added.isEmpty() || !removed.isEmpty() || !updated.isEmpty()) {
                    logger.trace(String.format(Locale.getDefault(), "updatePreload: %d removed, %s added, %s updated; removed: %s, added: %s, updated: %s",
                            removed.size(), added.size(), updated.size(), removed, added, updated));
                }
            }
        }
    }
}
