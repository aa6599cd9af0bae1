/*
 * Represents a playlist item whose content is a JSON document, fetched over HTTP or reused from
 * the local cache, then parsed into a CompositeItemContent that holds a root widget tree. init
 * builds a ContentUpdateHandler bound to the item's cache key. preload calls init and then
 * runModelUpdate, which is the only route to the inherited update because runUpdate is overridden
 * to do nothing. The handler's loadData returns cached text when the content timestamp shows no
 * change, and onLoadSuccess passes the text to loadComplete. loadComplete parses the text, sets up
 * and preloads the new content, then publishes it to playerContent through dispatchUpdate.
 * Lifecycle, retry, loading-state and download-status calls are forwarded from the item to
 * playerContent.contentObject once it exists.
 */
package com.evbetia.player.model.item;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonValueHttpResponseValidator;
import com.evbetia.player.model.widget.base.GsonPlayerContentAdapter;
import com.evbetia.player.util.CollectionsUtil;
import com.evbetia.player.util.Pair;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CompositeItem extends PlaylistItem<CompositeItem> {

    static Gson contentGson;

    /**
     * Cache entry name, CACHE_PREFIX plus the creative key, set in init and used both as the
     * handler's cache name and for the download status.
     */
    String cacheKey;

    @Expose public Long contentModified;                // content modified timestamp

    public Map<String, String> contentParametersMapping;

    public static final String CACHE_PREFIX = "content.";

    /**
     * When contentModified equals this value, isCachedNotModified reports the content as modified,
     * so loadData downloads it again even if a valid cache exists.
     */
    public static final long FORCE_UPDATE_TS = -3;

    /**
     * Assigned in this class only inside the dispatchUpdate callback of loadComplete, and null
     * until the first successful parse; volatile so other threads see the published content.
     */
    @Expose public volatile CompositeItemContent playerContent;

    static {
        // Pretty printing only affects output; excluding non-@Expose fields keeps runtime fields
        // such as player and playlistKey of CompositeItemContent out of parsing.
        GsonBuilder builder = new GsonBuilder();
        builder.setPrettyPrinting();
        builder.excludeFieldsWithoutExposeAnnotation();
        builder.registerTypeAdapter(CompositeItemContent.class, new GsonPlayerContentAdapter());
        contentGson = builder.create();
    }

    /**
     * Set by loadComplete whether parsing succeeds or throws, so a failed parse still counts as
     * finished for isLoadComplete.
     */
    private volatile boolean parseFinished = false;
    /**
     * Three states: null means unknown and allows a retry, true means the last retry found
     * failures, false means none; resetFailedDownloads sets it back to null.
     */
    private volatile Boolean hasFailedDownloads = null;
    /**
     * Latches: once true, isCompletelyLoaded returns it without rechecking the content.
     */
    private boolean isCompletelyLoaded = false;

    @Override
    public void init(int order) {
        if (!isInitialized()) {
            super.init(order);
            if (isLogTrace()) logTrace("init(" + order + ") " + System.identityHashCode(this) + " " + getDisplayName() + " " + getLogCreativeKey());

            IAppContext appContext = AppContext.getInstance();
            // cacheKey must be assigned before the handler is built, since the same name is given
            // to ContentUpdateHandler as its cache name.
            cacheKey = cacheKey(getCreativeKey());

            setUpdateHandler(new ContentUpdateHandler(this, appContext.getContentUrl(getCreativeKey()), cacheKey));
        }
    }

    /**
     * For example, creative key abc.cnt gives content.abc.cnt.
     */
    public static String cacheKey(String creativeKey) {
        return CACHE_PREFIX + creativeKey;
    }

    @Override
    public void preload(int order) {
        if (!isInitialized()) {
            super.preload(order);
            if (isLogTrace()) logTrace("preload(" + order + ") " + getDisplayName() + " " + getCreativeKey());

            // The handler is created in init before runModelUpdate starts the inherited update
            // that uses it.
            init(order);
            runModelUpdate();
        }
    }

    @Override
    public void setContentParameters(Map<String, Object> parameters) {
        if (playerContent != null && parameters != null) {
            playerContent.contentObject.addCreativeParameters(parameters);
        }
    }

    @Override
    public String getSkipReason() {
        String skipReason = super.getSkipReason();
        if (skipReason == null && playerContent != null && !hasError()) {
            return playerContent.getCreativeSkipReason();
        } else {
            return skipReason;
        }
    }

    /**
     * The only path to the inherited runUpdate, since the override below does nothing.
     */
    public void runModelUpdate() {
        super.runUpdate();
    }

    @Override
    public void runUpdate() {
        // do nothing, the update is started through runModelUpdate()
    }

    @Override
    public void activateUpdate() {
        super.activateUpdate();
        // Before parsed content is published, only this item's own update is activated.
        if (playerContent != null && playerContent.contentObject != null) {
            playerContent.contentObject.activateUpdate();
        }
    }

    @Override
    public void activateUpdateIfExpired() {
        super.activateUpdate();
        if (playerContent != null && playerContent.contentObject != null) {
            playerContent.contentObject.activateUpdateIfExpired();
        }
    }

    @Override
    public void deactivateUpdate() {
        super.deactivateUpdate();
        if (playerContent != null && playerContent.contentObject != null) {
            playerContent.contentObject.deactivateUpdate();
        }
    }

    @Override
    public synchronized void terminate() {
        if (playerContent != null && playerContent.contentObject != null) {
            playerContent.contentObject.terminate();
        }

        super.terminate();
    }

    /**
     * Returns the parsed object even when the item is already terminated, in which case it is
     * neither set up nor published. Parse exceptions from fromJson propagate to the caller, but
     * the finally block still marks parsing as finished.
     */
    public CompositeItemContent loadComplete(String rawContent) throws UpdateException {
        logDebug("parsing composite content of size " + rawContent.length());
        CompositeItemContent newContent;
        try {
            newContent = contentGson.fromJson(rawContent, CompositeItemContent.class);
            if (!isTerminated()) {
                logDebug("done parsing composite content, initializing " + rawContent.length());

                // For example, item order 3 gives its content a base order of 300000.
                final int contentOrder = getOrder() * 100000;
                newContent.setup(this, getPlayer(), getPlaylistKey());
                // Setup, preload and init all happen before the content becomes visible through
                // playerContent, so readers of that field get a prepared tree.
                newContent.preload(contentOrder);
                newContent.init(contentOrder);

                // Set before the dispatch, so isLoadComplete can already be true when the
                // LOAD_COMPLETE update is handled.
                parseFinished = true;
                // playerContent changes only when the dispatched LOAD_COMPLETE update runs this
                // callback.
                dispatchUpdate(ModelUpdateInfo.LOAD_COMPLETE, new Runnable() {
                    @Override
                    public void run() {
                        playerContent = newContent;
                    }
                });
            }
        } finally {

            parseFinished = true;
        }

        return newContent;
    }

    @Override
    public boolean isLoadComplete() {
        return parseFinished && super.isLoadComplete();
    }

    @Override
    public boolean isLoadingElementsFinished() {

        // An item in error reports finished without looking at its content.
        if (hasError()) {
            return true;
        }

        // Not finished while parsing is pending or the content has not been published yet.
        if (!isLoadComplete() || playerContent == null || playerContent.contentObject == null) {
            return false;
        }

        // once the children have finished loading, the result is kept
        if (!isLoadingChildrenFinished) {
            isLoadingChildrenFinished = playerContent.contentObject.isLoadingElementsFinished();
        }

        return isLoadingChildrenFinished;
    }

    @Override
    public void resetFailedDownloads() {
        hasFailedDownloads = null;
        super.resetFailedDownloads();
        if (playerContent != null && playerContent.contentObject != null) {
            playerContent.contentObject.resetFailedDownloads();
        }
    }

    @Override
    public boolean retryFailedDownloads() {
        // Retries only while the state is unknown or the last attempt found failures; once false,
        // it returns false without retrying until resetFailedDownloads clears it.
        if (hasFailedDownloads == null || hasFailedDownloads) {
            // If the inherited retry reports failures, the children are not retried and the item
            // is marked failed.
            if (!super.retryFailedDownloads()) {
                if (playerContent != null && playerContent.contentObject != null) {
                    // The next statement keeps the cached loading-finished flag true only if it
                    // was true and no failures remain. For example, true with no failures stays
                    // true; any other case becomes false, so isLoadingElementsFinished asks the
                    // children again.
                    hasFailedDownloads = playerContent.contentObject.retryFailedDownloads();
                } else {
                    // no content yet, treat as failed
                    hasFailedDownloads = true;
                }

                // enforce recheck because there were changes in the failed state
                isLoadingChildrenFinished = !isLoadingChildrenFinished || hasFailedDownloads ? false : true;
            } else {
                hasFailedDownloads = true;
            }
        }

        return hasFailedDownloads;
    }

    @Override
    public boolean isCompletelyLoaded() {
        if (!isCompletelyLoaded) {
            // True only once this item and the content's widget tree both report completely
            // loaded; a false result is recomputed on the next call.
            isCompletelyLoaded = super.isCompletelyLoaded() && playerContent != null && playerContent.contentObject != null && playerContent.contentObject.isCompletelyLoaded();
        }
        return isCompletelyLoaded;
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> loadingList) {
        // This item is listed first, followed by the entries of its content.
        loadingList.add(new ModelLoadInfo(this));
        if (playerContent != null && playerContent.contentObject != null) {
            List<ModelLoadInfo> childrenLoadList = CollectionsUtil.newArrayList();
            playerContent.contentObject.getLoadingElements(childrenLoadList);
            loadingList.addAll(childrenLoadList);

            // assign an item index and display name to all elements
            // loaded inside this composite
            int i = 0;
            String itemLabel;

            if (creativeLabel != null) {
                itemLabel = creativeLabel;
            } else {
                itemLabel = "Item " + getOrder();
            }

            // Children are numbered from 1. For example, at order 2 with no creative label, a
            // child labelled Video becomes "Video (Item 2.1)".
            for (ModelLoadInfo loadInfo : childrenLoadList) {
                loadInfo.setLabel(loadInfo.getLabel() + " (" + itemLabel + "." + ++i + ")");
            }
        }
    }

    @Override
    public Type getType() {
        return Type.CONTENT;
    }

    @Override
    public String getDisplayName() {
        return "Composed (" + super.getDisplayName() + ")";
    }

    @Override
    public void markAccessed() {
        super.markAccessed();
        if (playerContent != null) {
            playerContent.markAccessed();
        }
    }

    @Override
    public void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot) {
        // Adds this item's content entry under cacheKey, then whatever entries the content
        // reports.
        ModelElement.addDownloadStatus(downloadStatusSnapshot, cacheKey, this);
        if (playerContent != null) {
            playerContent.getDownloadStatus(downloadStatusSnapshot);
        }
    }

    public String getCacheKey() {
        return cacheKey;
    }

    /**
     * Inner class so it can read the outer item's contentModified; it loads the content JSON for
     * one creative and hands the text to loadComplete.
     */
    public class ContentUpdateHandler extends HttpUpdateHandler<CompositeItem> {

        ILogger logger = CompositeItem.this.appContext.getLogger();

        public ContentUpdateHandler(CompositeItem model, String url, String cacheName) {
            super(model, url, cacheName);
            // The validator is given the playerContent field, the playerContent/key pair and this
            // item's creative key to compare against.
            setResponseValidator(new JsonValueHttpResponseValidator("playerContent", new Pair<String, String>("playerContent", "key"), model.getCreativeKey()));
        }

        @Override
        public String loadData() throws Exception {
            if (logger.isTrace(this)) logger.trace(this, "loadData " + getCacheName());

            // Progress is reset, and a cached file with a failed signature has its timestamps
            // zeroed, before the cache decision is made.
            setLoadProgress(0);
            verifyContentSignature();

            String cached = getCachedIfNotModified();
            if (cached == null) {
                // cache is missing or outdated, load content
                setNotModifiedSince(getContentModifiedTs());
                // contentModified is passed as the not-modified-since value for the HTTP request;
                // a null contentModified is sent as 0.
                return super.loadData();
            } else {
                return cached;
            }
        }

        /**
         * Returns the cached text only when isCachedNotModified holds and the cached string is not
         * blank. A blank cache logs a warning and returns null, so loadData downloads the content
         * again.
         */
        private String getCachedIfNotModified() {

            String cacheName = getCacheName();
            // check if cache is not modified and not forcing reload
            if (isCachedNotModified()) {
                // check if content exists
                String cached = getCacheManager().getCachedString(cacheName);
                if (!StringUtils.isBlank(cached)) {
                    if (logger.isDebug(this)) logDebug("playlist item content " + cacheName + " is not modified, skip update");
                    return cached;
                } else {
                    logWarning("playlist item content " + cacheName + " is not modified but cache is empty");
                }
            }
            return null;
        }

        private boolean isCachedNotModified() {
            String cacheName = getCacheName();
            IContentCacheManager cacheManager = getAppContext().getCacheManager();
            long oldContentModifiedTs = cacheManager.getModifiedContentTimestamp(cacheName);
            long newContentModifiedTs = getContentModifiedTs();
            boolean isCached = cacheManager.isCached(cacheName);

            // For a cached entry, a stored content timestamp of -1 is replaced by the entry's
            // general modified timestamp before comparing.
            if (isCached && oldContentModifiedTs == -1) {
                oldContentModifiedTs = cacheManager.getModifiedTimestamp(cacheName);
            }

            // For example, with old 1000, a new value of 1000 reuses the cache and 1001 reloads
            // it. A new value of 0 reuses any existing cache whose signature checks out.
            if (isCached && cacheManager.checkFileSignature(cacheName) && newContentModifiedTs != FORCE_UPDATE_TS &&
                    (newContentModifiedTs == 0 || newContentModifiedTs <= oldContentModifiedTs)) {
                return true;
            } else {
                if (logger.isTrace(this)) {
                    logger.trace(this, "playlist item content " + cacheName + "" +
                            "is modified: old modified=" + oldContentModifiedTs + " new modified=" + newContentModifiedTs);
                }
                // Any failing condition, such as no cache, a bad signature, the force value or a
                // newer timestamp, makes loadData download the content.
                return false;
            }
        }

        private void verifyContentSignature() {
            String cacheName = getCacheName();
            IContentCacheManager cacheManager = getAppContext().getCacheManager();
            // Both stored timestamps of a cached entry with a failed signature are set to 0.
            if (!cacheManager.checkFileSignature(cacheName) && cacheManager.isCached(cacheName)) {
                cacheManager.setModifiedTimestamp(cacheName, 0);
                cacheManager.setModifiedContentTimestamp(cacheName, 0);
            }
        }

        private long getContentModifiedTs() {
            // A missing contentModified counts as 0, which isCachedNotModified treats as
            // permission to reuse any cache whose signature checks out.
            return CompositeItem.this.contentModified == null ? 0 : CompositeItem.this.contentModified.longValue();
        }

        @Override
        public void onLoadSuccess(String rawContent) throws UpdateException {
            // The returned content is not used here; parse exceptions propagate to the handler's
            // caller.
            CompositeItem.this.loadComplete(rawContent);
        }
    }
}
