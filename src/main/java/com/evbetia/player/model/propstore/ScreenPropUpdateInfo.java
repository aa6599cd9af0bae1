/*
 * Tracks the freshness state of one screen property: a committed UpdateInfo persisted through the
 * cache manager as properties text, and a pending one built from server headers. invalidate
 * compares new hash and timestamps with the committed snapshot and sets separate content and
 * update dirty flags. commit promotes the pending snapshot and writes it out, while
 * rollbackEmptyUpdate discards a pending snapshot without a hash. The class has no locking of its
 * own; ScreenPropService synchronizes on the instance.
 */
package com.evbetia.player.model.propstore;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.Strings;

import java.util.Properties;

public class ScreenPropUpdateInfo extends Loggable {
    /**
     * Last committed snapshot, mirrored in the cache; never null after construction.
     */
    private UpdateInfo updateInfo;
    /**
     * Pending snapshot; reset to updateInfo by commit with nothing dirty and by rollback.
     */
    private UpdateInfo invalidatedInfo;
    private String error;

    /**
     * Both are recomputed by readFromCache from whether the cache gave a hash and a non-negative
     * updated.
     */
    private boolean isUpdateDirty = true;
    private boolean isContentDirty = true;

    final String cacheName;
    final IAppContext appContext;

    final boolean isTraceUnchanged = false;


    /**
     * Immutable snapshot where updated -1 means unknown; the copy constructors replace either the
     * timing fields or the hash and keep the rest from another snapshot.
     */
    public static class UpdateInfo {
        final String contentHash;
        final long updated;
        final String updateSrc;
        final Long updateSrcTime;

        public UpdateInfo() {
            contentHash = null;
            updated = -1;
            updateSrcTime = 0L;
            updateSrc = null;
        }

        public UpdateInfo(String contentHash, long updated, Long updateSrcTime, String updateSrc) {
            this.contentHash = contentHash;
            this.updated = updated;
            this.updateSrcTime = updateSrcTime;
            this.updateSrc = updateSrc;
        }

        public UpdateInfo(long updated, Long updateSrcTime, String updateSrc, UpdateInfo upd) {
            this.contentHash = upd.contentHash;
            this.updated = updated;
            this.updateSrcTime = updateSrcTime;
            this.updateSrc = updateSrc;
        }

        public UpdateInfo(String contentHash, UpdateInfo upd) {
            this.contentHash = contentHash;
            this.updated = upd.updated;
            this.updateSrcTime = upd.updateSrcTime;
            this.updateSrc = upd.updateSrc;
        }
    }

    public ScreenPropUpdateInfo(IAppContext appContext, String cacheName) {
        super();
        this.appContext = appContext;
        // ".updinf" is appended so this entry stays apart from the downloaded content cached under
        // the same prefix.
        this.cacheName = cacheName + ".updinf";
        readFromCache();
    }

    /**
     * A missing or "null" value yields null, and without updated the source time is ignored, so
     * only the hash can invalidate. Example: updatedVal "abc" gives updated -1 plus a stored
     * error, which counts as a change only if the committed value differs.
     */
    public void invalidate(String contentHash, String updatedVal, String updateSrcTimeVal, String updateSrcVal) {
        Long updated = null;
        Long updateSrcTime = null;

        if (updatedVal != null) {
            try {
                updated = fromString(updatedVal);

                if (updateSrcTimeVal != null)
                    try {
                        updateSrcTime = fromString(updateSrcTimeVal);
                    } catch (NumberFormatException ex) {
                        updateSrcTime = null;
                        setError("Error parsing property source date '" + updateSrcTimeVal + "'", ex);
                    }
                else
                    updateSrcTime = null;
            } catch (NumberFormatException ex) {
                updated = -1L;
                setError("Error parsing property update date '" + updatedVal + "'", ex);
            }
        }

        invalidate(contentHash, updated, updateSrcTime, updateSrcVal);
    }

    private Long fromString(String string) {
        if (string != null && !"null".equals(string)) {
            return Long.valueOf(string);
        } else {
            return null;
        }
    }

    public void invalidate(String contentHash, Long updated, Long updateSrcTime, String updateSrcVal) {
        boolean isLogTrace = isLogTrace();

        // Hashes are compared after Strings.unquote on both sides, and against the committed
        // snapshot rather than the pending one.
        if ((contentHash != null) && !Strings.unquote(contentHash).equals(Strings.unquote(updateInfo.contentHash))) {
            logInfo("invalidate property content: changed " + updateInfo.contentHash + "->" + contentHash);
            isContentDirty = true;
            invalidatedInfo = new UpdateInfo(contentHash, invalidatedInfo);
        } else if (isLogTrace && isTraceUnchanged) {
            logTrace("invalidate property content: not changed " + updateInfo.contentHash);
        }

        // Example: committed updated 100, header 200: update becomes dirty and the pending
        // snapshot takes 200 with the given source fields while keeping its hash.
        if ((updated != null) && !updated.equals(updateInfo.updated)) {
            logInfo("invalidate property update info: changed " + updateInfo.updated + "->" + updated);
            isUpdateDirty = true;
            invalidatedInfo = new UpdateInfo(updated, updateSrcTime, updateSrcVal, invalidatedInfo);
        } else if (isLogTrace && isTraceUnchanged) {
            logTrace("invalidate property update info: not changed " + updateInfo.updated);
        }
    }

    /**
     * Promotes and persists only when something is dirty; otherwise pending data is discarded by
     * resetting it to the committed snapshot.
     */
    public void commit() {
        if (isContentDirty || isUpdateDirty) {
            updateInfo = invalidatedInfo;
            isContentDirty = false;
            isUpdateDirty = false;

            writeToCache();

        } else {
            invalidatedInfo = updateInfo;
        }
    }

    /**
     * Acts only when the pending snapshot has no hash; it then drops the whole pending snapshot
     * and clears both flags.
     */
    public void rollbackEmptyUpdate() {
        if (invalidatedInfo.contentHash == null && (isContentDirty || isUpdateDirty)) {
            invalidatedInfo = updateInfo;
            isContentDirty = false;
            isUpdateDirty = false;
        }
    }

    private void writeToCache() {
        UpdateInfo updateInfo = this.updateInfo;
        Properties info = new Properties();

        if (updateInfo.contentHash != null)
            info.put("contentHash", updateInfo.contentHash);

        // Source fields are stored only together with a non-negative updated.
        if (updateInfo.updated >= 0) {
            info.setProperty("updated", Long.toString(updateInfo.updated));
            if (updateInfo.updateSrcTime != null)
                info.setProperty("updateSrcTime", Long.toString(updateInfo.updateSrcTime));

            if (updateInfo.updateSrc != null)
                info.put("updateSrc", updateInfo.updateSrc);
        }

        final String cacheContent = Strings.propertyToString(info);

        if (isLogTrace()) {
            logTrace("storing update info to cache: " + cacheContent.replace(System.lineSeparator(), ", "));
        }

        appContext.getCacheManager().store(cacheName, cacheContent, true);
    }

    private void readFromCache() {
        boolean isLogTrace = isLogTrace();
        final String cacheContent = appContext.getCacheManager().getCachedString(cacheName, true);

        if (cacheContent != null) {
            try {
                if (!isLogTrace)
                    logInfo("loaded property update info from cache");
                else
                    logTrace("loaded property update info from cache: " + cacheContent.replace(System.lineSeparator(), ", "));

                Properties info = Strings.propertyFromString(cacheContent);

                String contentHash = info.getProperty("contentHash");
                String updatedStr = info.getProperty("updated");
                long updated = updatedStr != null ? Long.parseLong(updatedStr) : -1L;

                Long updateSrcTime = null;
                String updateSrc = null;
                // Source fields are read only for updated above 0, so a stored 0 loads without
                // them; a missing or bad source time stays null.
                if (updated > 0) {
                    try {
                        updateSrcTime = Long.parseLong(info.getProperty("updateSrcTime"));
                    } catch (Exception ex) {
                        // source time is optional
                    }

                    updateSrc = info.getProperty("updateSrc");
                }

                updateInfo = new UpdateInfo(contentHash, updated, updateSrcTime, updateSrc);
            } catch (Exception ex) {
                setError("error reading update info from cache", ex);
            }
        }

        if (updateInfo == null)
            updateInfo = new UpdateInfo();

        // No hash makes content dirty and a negative updated makes update dirty, so with an empty
        // cache the first update downloads.
        invalidatedInfo = updateInfo;
        isContentDirty = updateInfo.contentHash == null;
        isUpdateDirty = updateInfo.updated < 0;
    }

    /**
     * Always logs, with a new Exception when none is given; the stored text is the message
     * followed by the exception's toString.
     */
    public void setError(String error, Exception ex) {
        logError(error, ex != null ? ex : new Exception());

        if (error != null)
            this.error = error + (ex != null ? ex : "");
    }

    public String getError() {
        return error;
    }

    /**
     * Returns and clears the stored text, so each error is handed out once.
     */
    public String resetError() {
        String err = error;

        error = null;

        return err;
    }

    public UpdateInfo getUpdated() {
        return updateInfo;
    }

    public UpdateInfo getInvalidated() {
        return invalidatedInfo;
    }

    public boolean isUpdateDirty() {
        return isUpdateDirty;
    }

    public boolean isContentDirty() {
        return isContentDirty;
    }

    public String getCacheName() {
        return cacheName;
    }
}
