/*
 * Keeps one named, keyed screen property in a ValueTree in step with the player backend's property
 * store. It exposes that tree through the shared screen-property map and the remote event
 * properties store. The service is active only when both name and key are non-blank. A
 * ScreenPropUpdateInfo, loaded from the cache under a prefix built from screen, name and key, then
 * holds the committed and pending hash and timestamps. Response headers feed invalidate on that
 * info, and performUpdate downloads only for a dirty hash or just rewrites metadata for a changed
 * timestamp, all under the update info's monitor.
 */
package com.evbetia.player.model.propstore;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.script.ValueTree;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.IHttpConnHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.util.Strings;

import java.net.HttpURLConnection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ScreenPropService extends ModelElement<ScreenPropService> {

    /**
     * Request headers added by addScreenHeaders to other connections, plus the standard
     * If-None-Match used by this service's own download.
     */
    static final String REQUEST_HEADER_PROP_NAME = "Prop-Name";
    static final String REQUEST_HEADER_PROP_KEY = "Prop-Key";
    static final String REQUEST_HEADER_PROP_IF_NONE_MATCH = "Prop-If-None-Match";
    static final String REQUEST_HEADER_PROP_IF_UPDATED_SINCE = "Prop-If-Updated-Since";
    final static String REQUEST_HEADER_IF_NONE_MATCH = "If-None-Match";

    /**
     * Response headers read back: the Prop- ones by processScreenHeaders, ETag together with the
     * last-updated group by PropConnectionHandler.
     */
    static final String HEADER_PROP_ERROR = "Prop-Error";
    static final String HEADER_PROP_ETAG = "Prop-Etag";
    static final String HEADER_PROP_LAST_UPDATED = "Prop-Last-Updated";
    static final String HEADER_PROP_LAST_UPDATED_SRC = "Prop-Update-Src";
    static final String HEADER_PROP_LAST_UPDATED_SRC_TIME = "Prop-Update-Src-Ts";
    final static String HEADER_ETAG = "ETag";

    /**
     * Tree the downloaded JSON goes into; it gets data plus dataHash, modified, updated, updateSrc
     * and updateSrcTime children, and shows the key as its display value.
     */
    private final ValueTree properties;

    private final String screenKey;
    private final String propName;
    private final String propKey;
    private final RemoteEventPropertiesStore remoteEventPropertiesStore;
    /**
     * True only when both name and key are non-blank; when false, cachePrefix, updateInfo and
     * updateHandler are null and the update and header methods return early.
     */
    private final boolean isActive;
    private final String cachePrefix;
    private final ScreenPropUpdateInfo updateInfo;
    private final PropStoreUpdateHandler updateHandler;

    /**
     * The tree is put into screenProperties whenever a name is given, even without a key, so
     * scripts find a tree plus a warning rather than no entry.
     */
    public ScreenPropService(IAppContext appContext, String screenKey, String propName, String propKey, final Map<String, ValueTree> screenProperties) {
        super(appContext);

        properties = new ValueTree() {
            @Override
            public String getDisplayValue() {
                return propKey;
            }
        };

        this.screenKey = screenKey;
        this.propName = propName;
        this.propKey = propKey;
        remoteEventPropertiesStore = appContext.getRemoteEventPropertiesStore();

        boolean hasPropName = !StringUtils.isBlank(propName);
        boolean hasPropKey = !StringUtils.isBlank(propKey);
        isActive = hasPropName && hasPropKey;

        if (hasPropName && !hasPropKey) {
            setErrorText("Warning: no property key for " + propName);
        }

        if (hasPropName) {
            screenProperties.put(propName, properties);
        }

        // Example: screenKey "S1" gives the prefix "propstr.S1.<short name>.<short key>."; update
        // info is cached under the prefix plus ".updinf", downloaded content under the prefix plus
        // "prop".
        if (isActive) {
            // create cache name
            cachePrefix = "propstr." + screenKey + "." +
                    HttpBinaryUpdateHandler.createShortASCIICacheName(propName) + "." +
                    HttpBinaryUpdateHandler.createShortASCIICacheName(propKey) + ".";

            // create update info resolver
            updateInfo = new ScreenPropUpdateInfo(appContext, cachePrefix);

            // reset last error, consider if this is of warning level?
            String updateInfoError = updateInfo.resetError();
            // An error from reading the cached update info becomes this element's error text.
            if (updateInfoError != null)
                setErrorText(updateInfoError);


            // compose check for updates url
            String serverUrl = appContext.getServerUrl("PlayerBackend/services/propstore/get");
            // The URL only names screen, name and key; freshness is negotiated through the headers
            // added in PropConnectionHandler.initConnection.
            String updateUrl = serverUrl + "?screenKey=" + screenKey + "&name=" + propName + "&key=" + propKey;

            // create handler
            updateHandler = createHandler(cachePrefix + "prop", updateUrl);
            setUpdateHandler(updateHandler);
        } else {
            updateHandler = null;
            cachePrefix = null;
            updateInfo = null;
        }
    }

    @Override
    public String getDisplayName() {
        // Inactive services show as a generic "Parameters" entry, active ones as name[key].
        return isActive ? propName + "[" + propKey + "]" : "Parameters";
    }

    /**
     * Please do not invoke this method from other classes,
     * it should not be public
     */
    public void performUpdate() {

        if (!isActive) return;

        // sequential update, maybe not optimal
        synchronized (updateInfo) {

            // CANCELLABLE PART
            try {
                // Holding updateInfo's monitor keeps header processing from other threads from
                // changing the pending info mid-update; after the handler runs, the tree is
                // republished to the remote event store and the AdditionalPropsManager values are
                // re-sent.
                updateHandler.performUpdate();
                remoteEventPropertiesStore.clearCache();
                remoteEventPropertiesStore.setScreenProperties(properties);
                addAdditionalPropsAfterInit();
            } catch (Exception ex) {
                // Any failure, including one from the store calls, is logged and becomes the error
                // text only if none is set yet.
                setError(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Factory the constructor uses to build the handler for the content cache name and URL.
     */
    public PropStoreUpdateHandler createHandler(String cacheName, String url) {
        return new PropStoreUpdateHandler(this, url, cacheName);
    }

    /**
     * Validation runs before the write lock is taken, so a rejected payload leaves the tree
     * untouched; update info is committed while the lock is still held, and the change commit
     * follows after release.
     */
    private void setData(JsonObject propertyData) throws Exception {
        validateContent(propertyData);

        properties.lockWrite();
        try {
            properties.setJson(propertyData.get("data"));
            properties.setJson(propertyData, "dataHash");
            properties.setJson(propertyData, "modified");
            commitUpdateInfo();
        } finally {
            properties.unlockWrite();
        }
        // commit changes in a separate locking operation to minimize lock
        properties.commitChanges();

        logInfo("property data has changed " + properties.getChild("dataHash").getStringValue());
    }

    private void commitUpdateInfo() {
        // Read before commit because commit clears the flag; the value decides below whether the
        // updated children are rewritten.
        boolean isUpdateChanged = updateInfo.isUpdateDirty();

        updateInfo.commit();
        // double-check data hash and update meta-data (in case if local cache was broken)
        String dataHash = properties.getChild("dataHash").getStringValue();
        // If the stored dataHash disagrees with the just-committed hash, for instance a cached
        // download that does not match the cached update info, the hash from the data is
        // invalidated in so content is marked dirty again.
        if (dataHash != null && !dataHash.equals(updateInfo.getUpdated().contentHash)) {
            logWarning("property content: loaded data hash differs from update info hash, overriding");
            updateInfo.invalidate(dataHash, (Long) null, (Long) null, (String) null);
        } else if (dataHash == null) {
            logWarning("loaded data hash is null");
        }

        // need to fix following peculiar pattern to reduce lock time - same for cases other than first update
        properties.lockRead();
        try {
            // Metadata children are written when update info was dirty or when the tree has no
            // updated child yet, as right after the first content load.
            isUpdateChanged = !properties.hasChild("updated") || isUpdateChanged;
        } finally {
            properties.unlockRead();
        }

        if (isUpdateChanged) {
            ScreenPropUpdateInfo.UpdateInfo info = updateInfo.getUpdated();
            logInfo("property update info has changed " + updateInfo.getUpdated().updated);

            properties.lockWrite();
            try {
                properties.createChild("updated").setValue(info.updated);
                properties.createChild("updateSrc").setValue(info.updateSrc);
                properties.createChild("updateSrcTime").setValue(info.updateSrcTime);
            } finally {
                properties.unlockWrite();
            }
        }
    }

    /**
     * Returns "/not set/" for a missing field (get yields null) or one that is not a single
     * primitive value, so the checks below fail with a readable message instead of a
     * NullPointerException.
     */
    private String getStr(JsonObject json, String fieldName) {
        try {
            return json.get(fieldName).getAsString();
        } catch (Exception e) {
            return "/not set/";
        }
    }

    /**
     * A payload needs status "ok", name and key equal to this service's, a dataHash of at least 16
     * characters and a data member. Example: {"status":"error","error":"x"} fails with "Error
     * updating properties: error x".
     */
    private void validateContent(JsonObject data) throws Exception {
        String status = getStr(data, "status");

        if (!"ok".equals(status)) {
            StringBuilder errMsg = new StringBuilder("Error updating properties: ").append(status);

            if (data.has("error"))
                errMsg.append(" ").append(getStr(data, "error"));

            throw (new Exception(errMsg.toString()));
        }


        if (!propName.equals(getStr(data, "name")))
            throw (new Exception("property name mismatch, expected " + propName + " got " + getStr(data, "name")));

        if (!propKey.equals(getStr(data, "key")))
            throw (new Exception("property key mismatch, expected " + propKey + " got " + getStr(data, "key")));

        String dataHash = getStr(data, "dataHash");

        if (StringUtils.isEmpty(dataHash) || dataHash.length() < 16)
            throw (new Exception("no valid data signature received: " + dataHash));

        if (!data.has("data"))
            throw (new Exception("no data in property content"));
    }

    /**
     * A non-empty map held by AdditionalPropsManager is passed to the remote event store as a
     * received remote event.
     */
    private void addAdditionalPropsAfterInit() {
        final Map<String, Object> propsMap = AdditionalPropsManager.getInstance().getPropsMap();

        if (propsMap != null && !propsMap.isEmpty()) {
            remoteEventPropertiesStore.onRemoteEventReceived(propsMap);
        }
    }

    /**
     * Adds conditional property headers to a connection owned elsewhere; nothing is added until a
     * content hash has been committed, and the since header is left out while updated is still -1.
     */
    public void addScreenHeaders(HttpURLConnection connection) {
        if (!isActive) return;

        // support quick change on update
        synchronized (updateInfo) {
            String contentHash;
            long updated;

            if (updateInfo.getUpdated().contentHash == null) return;

            connection.addRequestProperty(REQUEST_HEADER_PROP_NAME, propName);
            connection.addRequestProperty(REQUEST_HEADER_PROP_KEY, propKey);

            contentHash = updateInfo.getUpdated().contentHash;
            if (contentHash != null)
                connection.addRequestProperty(REQUEST_HEADER_PROP_IF_NONE_MATCH, contentHash);

            updated = updateInfo.getUpdated().updated;
            if (updated >= 0)
                connection.addRequestProperty(REQUEST_HEADER_PROP_IF_UPDATED_SINCE, Long.toString(updated));
        }
    }

    /**
     * Reads property headers from another connection's response; without Prop-Error, the ETag and
     * timestamps become a pending invalidation, with source time and source taken only when a
     * last-updated value exists.
     */
    public void processScreenHeaders(final HttpURLConnection connection) {
        if (!isActive) return;

        synchronized (updateInfo) {
            String error = connection.getHeaderField(HEADER_PROP_ERROR);

            if (error == null) {

                String updatedVal = connection.getHeaderField(HEADER_PROP_LAST_UPDATED);
                updateInfo.invalidate(
                        Strings.unquote(connection.getHeaderField(HEADER_PROP_ETAG)),
                        updatedVal,
                        updatedVal != null ? connection.getHeaderField(HEADER_PROP_LAST_UPDATED_SRC_TIME) : null,
                        updatedVal != null ? connection.getHeaderField(HEADER_PROP_LAST_UPDATED_SRC) : null
                );

            } else {
                // Only the first error sticks, since setError keeps an already set error text.
                setErrorText("Error updating property " + propName + "[" + propKey + "]\n, server error: " + error);
            }
        }
    }

    /**
     * Handler for this property's content URL: parses downloads into the tree and decides each
     * cycle whether to download, only refresh metadata, or load from cache.
     */
    public class PropStoreUpdateHandler extends HttpUpdateHandler<ScreenPropService> {
        PropConnectionHandler propConnHandler = new PropConnectionHandler();

        public PropStoreUpdateHandler(ScreenPropService model, String url, String cacheName) {
            super(model, url, cacheName);
            setConnHandler(propConnHandler);
        }

        @Override
        public void onLoadSuccess(String rawContent) throws UpdateException {
            JsonObject resultData = null;

            try {
                // Errors on the tree are re-enabled for this attempt and suppressed again after a
                // failure.
                properties.setSupressErrors(false);
                resultData = new JsonParser().parse(rawContent).getAsJsonObject();
                ScreenPropService.this.setData(resultData);
            } catch (Exception ex) {
                dispatchFailure("Screen property " + ScreenPropService.this.getDisplayName() + " processing has failed", ex);
                // If the server answered with status "error" and the pending info has no content
                // hash, the pending invalidation is dropped so the committed state is kept instead
                // of an empty one.
                properties.setSupressErrors(true);
                // check if we have downloaded negative result - empty data hash and error state
                if (resultData != null && updateInfo.getInvalidated() != null &&
                        updateInfo.getInvalidated().contentHash == null &&
                        resultData.has("status") && "error".equals(resultData.get("status").getAsString())) {
                    // this is a negative result of the request, roll back to avoid empty content
                    updateInfo.rollbackEmptyUpdate();
                }
            }
        }

        @Override
        public void performUpdate() {
            if (!isActive)
                return;

            // Captured before init so the cache-load branch below still knows this is the first
            // cycle.
            boolean isInitialized = ScreenPropService.this.isInitialized();

            if (!isInitialized) {
                ScreenPropService.this.init(0);
            }

            boolean isContentChanged = updateInfo.isContentDirty();
            boolean isUpdatedChanged = updateInfo.isUpdateDirty();


            // Example: a new ETag marks content dirty and the base handler downloads; if only
            // Prop-Last-Updated moved, the metadata children are rewritten without a download.
            if (isContentChanged || isUpdatedChanged) {
                if (isContentChanged) {
                    logInfo("property content has changed");
                    super.performUpdate();
                } else {
                    logInfo("property update info has changed");
                    ScreenPropService.this.commitUpdateInfo();
                }
                properties.commitChanges();
            } else if (!isInitialized) {
                ScreenPropService.this.init(0);
                logInfo("property content: loading from cache");
                setOfflineIfCacheAvailable(true);
                super.performUpdate();
                properties.commitChanges();
                setOfflineIfCacheAvailable(false);
            }
        }
    };

    /**
     * Hooks into the HTTP exchange: initConnection sends the committed hash and timestamp as
     * conditions, onResponse turns response headers into a pending invalidation.
     */
    public class PropConnectionHandler implements IHttpConnHandler {
        @Override
        public boolean onResponse(HttpURLConnection connection) {
            boolean retry = false;

            String updatedVal = connection.getHeaderField(HEADER_PROP_LAST_UPDATED);

            String contentHash = ScreenPropService.stripEtag(connection.getHeaderField(HEADER_ETAG));
            String updateSrcTimeVal = null;
            String updateSrc = null;

            if (updatedVal != null) {
                updateSrcTimeVal = connection.getHeaderField(HEADER_PROP_LAST_UPDATED_SRC_TIME);
                updateSrc = connection.getHeaderField(HEADER_PROP_LAST_UPDATED_SRC);
            }

            // change invalidation info
            if (updatedVal != null || contentHash != null) {
                synchronized (updateInfo) {
                    updateInfo.invalidate(contentHash, updatedVal, updateSrcTimeVal, updateSrc);
                }
            }

            // Always false, so no response triggers a retry from here.
            return retry;
        }

        @Override
        public void initConnection(HttpURLConnection connection) {
            synchronized (updateInfo) {
                String contentHash = updateInfo.getUpdated().contentHash;
                long updated = updateInfo.getUpdated().updated;

                // Nothing is sent before a hash or a positive timestamp is known; with a hash but
                // updated -1, the since header carries "-1".
                if (contentHash == null && updated <= 0) return;


                if (contentHash != null)
                    connection.addRequestProperty(REQUEST_HEADER_IF_NONE_MATCH, Strings.quote(contentHash));

                connection.addRequestProperty(REQUEST_HEADER_PROP_IF_UPDATED_SINCE, Long.toString(updated));
            }
        }
    };

    /**
     * Trims, drops a weak-validator "W/" prefix and passes the rest to Strings.unquote; null stays
     * null.
     */
    public static String stripEtag(String etag) {
        if (etag != null){
            etag = StringUtils.trim(etag);
            if (etag.startsWith("W/"))
                return Strings.unquote(etag.substring(2));
            return Strings.unquote(etag);
        }
        return null;
    }

    /**
     * Returns the current error text, or null when blank, and clears it, bypassing setError's
     * first-error-wins rule.
     */
    public String resetError() {
        String err = getErrorText();
        super.setErrorText(null);
        return !StringUtils.isBlank(err) ? err : null;
    }

    /**
     * Drains an error left from earlier as a warning, runs the update on the calling thread, then
     * drains again; a drained text is dispatched only when hasError() is false.
     */
    public void update() {
        if (!isActive()) return;

        String propError = resetError();
        if (propError != null && !hasError())
            dispatchWarning(propError, null);

        // do this without thread switch
        performUpdate();

        // reset changed error info

        propError = resetError();
        if (propError != null && !hasError())
            dispatchWarning(propError, null);
    }

    @Override
    public void setErrorText(String errorText) {
        this.setError(errorText, null);
    }

    /**
     * The first non-blank error wins and later texts are only logged; without an exception, a new
     * Exception is logged to give a stack trace.
     */
    public void setError(String errorText, Exception ex) {
        if (getErrorText() == null || StringUtils.isBlank(getErrorText())) {
            super.setErrorText(errorText);
        }

        if (errorText != null)
            logError(errorText, ex != null ? ex : new Exception());
    }

    public String getScreenKey() {
        return screenKey;
    }

    public String getPropName() {
        return propName;
    }

    public String getPropKey() {
        return propKey;
    }

    public boolean isActive() {
        return isActive;
    }

}
