/*
 * Downloads content from a URL into a named cache entry and shares one handler among callers
 * asking for the same URL and cache name. createSharedHandler searches a process-wide weak map of
 * handlers; a reusable one is wrapped in a SharedUpdateHandlerDelegate, otherwise a new handler is
 * registered. performUpdate, which lets only one run through at a time, either uses a valid cache
 * entry or downloads through HttpUpdateHandlerLoader. On a forced-reload download failure it falls
 * back to the cache. Each success path ends in onLoadSuccess, which preprocesses media, then
 * notifies the success handler or dispatches LOAD_COMPLETE.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.validators.IHttpResponseValidator;
import com.evbetia.player.util.time.TimeProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Generic binary download manager that loads to specified cache entry
 */
public class HttpBinaryUpdateHandler<Model extends ModelElement<?>> extends UpdateHandlerBase<Model> {

    /**
     * Keys are held weakly, so a handler nobody else references drops out of the map. Every access
     * synchronizes on the map itself.
     */
    private static WeakHashMap<HttpBinaryUpdateHandler, CharSequence> downloadUrlRef = new WeakHashMap<HttpBinaryUpdateHandler, CharSequence>();

    private boolean forceCacheReload = false;

    /**
     * Set only after a successful download, not after a cache load.
     */
    long lastUpdateElapsedTime = 0;

    /**
     * Start time of the last load attempt; 0 means no attempt yet, which forces the next
     * performUpdate to load.
     */
    long lastLoadElapsedTime = 0;

    public static interface IOnLoadSuccessHandler<Model extends ModelElement<?>> {

        public void onLoadSuccess(HttpBinaryUpdateHandler<Model> handler, boolean isFromCache, boolean isFromCacheAfterFail) throws UpdateException;
    }

    IOnLoadSuccessHandler<Model> onLoadSuccessHandler = null;

    HttpUpdateHandlerLoader loader = new HttpUpdateHandlerLoader();
    final MediaPreprocessUpdateHandler.MediaPreprocessHandler mediaPreprocess = new MediaPreprocessUpdateHandler.MediaPreprocessHandler(getAppContext());

    /**
     * The URL's string form is stored, and an HttpSource URL also becomes the connection handler
     * given to the loader. The test flag forces reload for every handler.
     */
    public HttpBinaryUpdateHandler(Model model, CharSequence url, String cacheName, boolean forceCacheReload, IHttpResponseValidator responseValidator) {
        super(model, cacheName);
        this.url = url.toString();
        if (url instanceof HttpSource) {
            this.connHandler = (HttpSource) url;
        }
        this.responseValidator = responseValidator;

        this.forceCacheReload = forceCacheReload || AppContext.TEST_FORCE_CACHED_RELOAD;
    }

    private final String url;

    IHttpConnHandler connHandler;

    IHttpResponseValidator responseValidator;

    public String getUrl() {
        return url;
    }

    @Override
    public String getItemInfo() {
        return url;
    }

    /**
     * Returns true only when the entry exists and its signature checks out. On a failed signature
     * the modified timestamp is set to 0 and the entry is not used.
     */
    public boolean loadFromCache() {

        IContentCacheManager cacheManager = getAppContext().getCacheManager();

        if (cacheManager.isCached(getCacheName())) {
            if (!cacheManager.checkFileSignature(getCacheName())) {
                cacheManager.setModifiedTimestamp(getCacheName(), 0);
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    public void load() {
        performUpdate();


    }

    @Override
    public void performUpdate() {

        // A second concurrent call returns at once instead of waiting for the running update.
        if (!isInUpdate.compareAndSet(false, true)) {
            if (isLogDebug()) {
                logDebug("performUpdate  - an update is already running, skip");
            }
            return;
        }
        try {

            if (isLogDebug()) {
                logDebug("performUpdate starting on " + url);
            }

            // Loads when not yet complete, when never attempted, or when at most 1000 ms of the
            // interval remains. With interval 60000, last load at 10000 and now 69500: 60000 -
            // 69500 + 10000 = 500, so it reloads. At now 50000 the result is 20000, so it skips.
            if (!isLoadComplete || lastLoadElapsedTime == 0L || getUpdateInterval() - TimeProvider.elapsedRealtime() + lastLoadElapsedTime <= 1000L) {

                // Stamped before loading, so a failed attempt also records its time.
                lastLoadElapsedTime = TimeProvider.elapsedRealtime();

                IAppContext appContext = getAppContext();

                boolean isWorkingOffline = appContext.getSharedStore().isWorkingOffline();
                boolean useCacheIfAvailable = appContext.isOfflineIfCacheAvailable();

                if (useCacheIfAvailable && isLogDebug()) {
                    logDebug("using offline cache mode if available (" + url + ")");
                }

                setErrorText(null);

                // a forced reload while online and not in offline cache mode always downloads,
                // otherwise a valid cache entry is used
                boolean canLoadFromCache = !(forceCacheReload && !isWorkingOffline && !useCacheIfAvailable) && loadFromCache();

                if (!canLoadFromCache) {
                    try {

                        // skip reload if working offline
                        if (isWorkingOffline) {
                            // The early return still passes through the outer finally, which
                            // clears isInUpdate.
                            dispatchNoOfflineDataWarning(getUrl());
                            return;
                        }

                        // If onLoadError swallows an exception, loadData returns normally and the
                        // run goes on as a successful download.
                        loadData();

                        lastUpdateElapsedTime = TimeProvider.elapsedRealtime();

                        onLoadSuccess(false, false);

                    } catch (Exception ex) {

                        String msgPrefix = (getModel() != null ? "[" + getModel().getDisplayName() + "] " : "") + "error downloading content '" + url;

                        // Only forced reloads can fall back here. Without forcing,
                        // canLoadFromCache was already loadFromCache(), which had returned false.
                        if (forceCacheReload && loadFromCache()) {
                            dispatchWarning(msgPrefix + "', using cache", ex);
                            onLoadSuccess(true, true);
                        } else {
                            dispatchFailure(msgPrefix + "' and no cached data found", ex);
                        }

                    }
                } else {
                    if (isLogDebug()) {
                        logDebug("performUpdate  - available locally, no download needed");
                    }
                    onLoadSuccess(true, false);
                }

            } else {
                logDebug("performUpdate delta " + (TimeProvider.elapsedRealtime() - lastLoadElapsedTime) + " ms is in reload interval " + getUpdateInterval() + ", skip " + url);
                isInUpdate.set(false);
            }

        } catch (Exception ex) {
            // Catches errors outside the download branch, such as those from the cache checks.
            dispatchFailure("Unexpected error while updating binary content", ex);
        } finally {
            isInUpdate.set(false);
        }

    }

    public void loadData() throws Exception {

        try {

            loader.loadData(this, getUrl(), getCacheName(), connHandler, responseValidator);
        } catch (Exception ex) {
            if (!onLoadError(ex)) {
                throw ex;
            }
        }
    }

    /**
     * @return true if exception was processed
     */
    public boolean onLoadError(Exception error) {
        return false;
    }

    public void onLoadSuccess(boolean isFromCache, boolean isFromCacheAfterFail) {

        setErrorText(null);

        // When the total size is unknown (0 or less) but bytes were counted, the count becomes the
        // size so progress reads as full.
        if (getLoadSize() <= 0 && getLoadProgress() > 0) {
            setLoadSize(getLoadProgress());
        }

        setLoadPostProcessLabel("Process");
        dispatchProgress(getLoadProgress());

        try {
            // Preprocessing failures never stop the load. They become a warning, or are silent
            // once the handler is terminated.
            mediaPreprocess.preprocessMedia(getCacheName(), getTerminateSignal());
        } catch (Throwable t) {
            if (!isTerminated()) {
                dispatchWarning("Media preprocess error", t);
            }

        }
        setLoadPostProcessLabel(null);

        // A registered success handler replaces the LOAD_COMPLETE dispatch. Exceptions from either
        // are logged, not rethrown.
        IOnLoadSuccessHandler<Model> handler = getOnLoadSuccesshandler();

        if (handler != null) {
            try {
                handler.onLoadSuccess(this, isFromCache, isFromCacheAfterFail);
            } catch (Exception ex) {
                logError("error calling listener " + handler + " ", ex);
            }
        } else {
            try {
                // load complete state
                dispatchUpdate(ModelUpdateInfo.LOAD_COMPLETE);
            } catch (Exception ex) {
                logError("error dispatching LOAD_COMPLETE", ex);
            }
        }

        // Set only after the handler or LOAD_COMPLETE dispatch has returned.
        setLoadComplete(true);

    }

    /**
     * Synchronized so a handler set on one thread is seen by the thread running the load.
     */
    public synchronized IOnLoadSuccessHandler<Model> getOnLoadSuccesshandler() {
        return onLoadSuccessHandler;
    }

    public synchronized void setOnLoadSuccessHandler(IOnLoadSuccessHandler<Model> onLoadSuccessListener) {
        this.onLoadSuccessHandler = onLoadSuccessListener;
    }

    static public String createCacheName(String data) {
        // SHA-1 digest of the string, written as 40 lowercase hex characters.
        return new String(Hex.encodeHex(DigestUtils.sha(data)));
    }

    /**
     * Letters and digits are kept, and any other character becomes its hex code without padding.
     * For example "a/b" gives "a2fb", since '/' is 0x2f.
     */
    static public String createShortASCIICacheName(String data) {

        StringBuilder sb = new StringBuilder();

        for (int i = 0, len = data.length(); i < len; i++) {
            char ch = data.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                sb.append(ch);
            } else {
                sb.append(Integer.toString(ch, 16));
            }

        }
        return sb.toString();
    }

    /**
     * Convenience overloads default to no forced reload and no success handler.
     */
    public static <M extends ModelElement<?>> IUpdateHandler<M> createSharedHandler(M model, CharSequence url, String cacheName) {
        return createSharedHandler(model, url, cacheName, false, null, null);
    }

    public static <M extends ModelElement<?>> IUpdateHandler<M> createSharedHandler(M model, CharSequence url, String cacheName, IHttpResponseValidator responseValidator) {
        return createSharedHandler(model, url, cacheName, false, null, responseValidator);
    }

    public static <M extends ModelElement<?>> IUpdateHandler<M> createSharedHandler(M model, CharSequence url, String cacheName, boolean forceCacheReload) {
        return createSharedHandler(model, url, cacheName, forceCacheReload, null, null);
    }

    static public <M extends ModelElement<?>> IUpdateHandler<M> createSharedHandler(M model, CharSequence url, String cacheName, boolean forceCacheReload, IOnLoadSuccessHandler<M> loadSuccessHandler, IHttpResponseValidator responseValidator) {

        // A terminated model gets a NotifyUpdateHandler and nothing is registered.
        if (model.isTerminated()) {
            return new NotifyUpdateHandler<M>(model);
        }

        HttpBinaryUpdateHandler<M> ref = null;
        boolean hasReference = false;

        boolean isDebug = AppContext.logger().isDebug(HttpBinaryUpdateHandler.class);
        List<CharSequence> debugUrls = isDebug ? new ArrayList<CharSequence>() : null;

        Class<?> clz = HttpBinaryUpdateHandler.class;
        int refSize;

        synchronized (downloadUrlRef) {

            List<HttpBinaryUpdateHandler> removeList = new ArrayList<>();

            find_url:
            for (Iterator<Map.Entry<HttpBinaryUpdateHandler, CharSequence>> iterator = downloadUrlRef.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<HttpBinaryUpdateHandler, CharSequence> urlRefEntry = iterator.next();
                // The scan stops at the first entry with an equal URL. If that handler uses
                // another cache name, ref becomes null, so a new handler is registered alongside
                // it.
                if (url.equals(urlRefEntry.getValue())) {
                    ref = urlRefEntry.getKey();
                    if (ref != null && !StringUtils.equals(ref.getCacheName(), cacheName)) {
                        ref = null;
                    }
                    break find_url;
                }

                // Collects only the URLs scanned before a match, for the debug log.
                if (debugUrls != null) {
                    debugUrls.add(urlRefEntry.getValue());
                }

            }

            if (ref != null) {

                IContentCacheManager cacheManager = ref.getAppContext().getCacheManager();
                String refCacheName = ref.getCacheName();
                // The cached state is checked under the cache manager's read lock for that entry,
                // which is released in finally.
                cacheManager.lockRead(refCacheName);
                try {
                    // A handler that is still loading is reused even though its entry is not
                    // cached yet.
                    if (ref.hasError() || (ref.isLoadComplete() && !cacheManager.isCached(refCacheName))) {
                        // the referenced handler has errors or the cache was cleared,
                        // remove the reference and create a new handler
                        if (isDebug) {
                            AppContext.logger().debug(clz, "HttpBinaryUpdateHandler: handler is in error state or cache cleared, removing from references url " + url);
                        }
                        removeList.add(ref);
                        ref = null;
                    } else {
                        ref.markAccessed();
                    }
                } finally {
                    cacheManager.unlockRead(refCacheName);
                }

            }

            if (!removeList.isEmpty()) {
                for (HttpBinaryUpdateHandler<?> handlerToRemove : removeList) {
                    downloadUrlRef.remove(handlerToRemove);
                }
            }

            // Under the test flag a new handler is made even when a reusable one exists. Only new
            // handlers get loadSuccessHandler; a reused handler keeps its own, and the one passed
            // in is dropped.
            if (ref == null || AppContext.TEST_FORCE_CACHED_RELOAD) {
                HttpBinaryUpdateHandler<M> bHandler = new HttpBinaryUpdateHandler<M>(model, url, cacheName, forceCacheReload, responseValidator);
                ref = bHandler;
                if (loadSuccessHandler != null) {
                    ref.setOnLoadSuccessHandler(loadSuccessHandler);
                }
                downloadUrlRef.put(ref, url);
            } else {
                hasReference = true;
            }

            // Read inside the lock so the logging below can run outside it.
            refSize = downloadUrlRef.size();
        }

        if (isDebug) {
            AppContext.logger().debug(clz, "HttpBinaryUpdateHandler: holding " + refSize + " url handlers: ");
            if (debugUrls != null) {
                AppContext.logger().debug(clz, "HttpBinaryUpdateHandler: holding ref urls " + debugUrls);
            }
        }

        // The threshold only triggers a warning; no entries are removed.
        if (refSize > 1000) {
            AppContext.logger().warn(clz, "HttpBinaryUpdateHandler: has " + refSize + " url handlers, probably there is a leak");
        }

        if (hasReference) {
            if (isDebug) {
                AppContext.logger().debug(clz, "HttpBinaryUpdateHandler: found existing reference, creating shared delegate for  " + url);
            }

            // Both cache names are equal here, since a match requires equal names.
            return new SharedUpdateHandlerDelegate<M>(ref.getCacheName(), model, ref, cacheName);
        } else {
            AppContext.logger().debug(clz, "HttpBinaryUpdateHandler: no references exists, returning new handler for  " + url);
            return ref;
        }
    }

    /**
     * Terminates every handler still in the map, then empties it, so later lookups always create
     * new handlers.
     */
    public static void terminateReferences() {
        synchronized (downloadUrlRef) {

            for (Iterator<Map.Entry<HttpBinaryUpdateHandler, CharSequence>> iterator = downloadUrlRef.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<HttpBinaryUpdateHandler, CharSequence> urlRefEntry = iterator.next();

                HttpBinaryUpdateHandler handler = urlRefEntry.getKey();

                handler.terminate();

            }
            downloadUrlRef.clear();
        }
    }

    @Override
    public void markAccessed() {

        IContentCacheManager cacheManager = getCacheManager();

        // The result is discarded; the access is forwarded to the media preprocessor below.
        cacheManager.isCached(getCacheName());

        mediaPreprocess.markAccessed();

    }

    /**
     * Starts as the HttpSource URL, if any. Replacing it affects only later loads.
     */
    public IHttpConnHandler getConnInitializer() {
        return connHandler;
    }

    public void setConnInitializer(IHttpConnHandler connInitializer) {
        this.connHandler = connInitializer;
    }

    @Override
    public synchronized void deactivateUpdate() {
        super.deactivateUpdate();
    }

}
