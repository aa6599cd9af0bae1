/*
 * Drives a Twitter-backed social media group widget. init picks a search or user-timeline request,
 * derives the request URL and a per-widget cache file, and wires an HTTP update handler that signs
 * each connection with an OAuth Authorization header. Each successful load calls back into
 * updateTwitter, which re-parses the cached JSON only when its modification time changed and hands
 * the tweets to updateMediaWidgets. A load error with a non-OK HTTP status stretches the reload
 * interval to two minutes or one hour. The next load that is not a cache fallback restores the
 * configured interval.
 */
package com.evbetia.player.model.widget.twitter;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.OAuthParamBuilder;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpResultException;
import com.evbetia.player.model.update.IHttpConnHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMediaGroupWidgetModel;
import com.evbetia.player.util.time.TimeProvider;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

public class TwitterGroupWidgetModel extends SocialMediaGroupWidgetModel<TwitterGroupWidgetModel> {

    /**
     * Filled on the first getCachePrefix call and never rebuilt, so the prefix keeps whatever url
     * held at that moment.
     */
    private String _genCachePrefix;

    @Expose
    protected String query;
    @Expose
    protected TwitterTokenData tokenData;

    /**
     * url, oauthBuilder and cacheName are assigned only by a successful init and stay null before
     * it.
     */
    String url;
    OAuthParamBuilder oauthBuilder;
    String cacheName;

    TwitterApi twitterApi = new TwitterApi();
    /**
     * True while the handler runs on a stretched interval; onTwitterLoadError sets it and
     * updateTwitter clears it.
     */
    volatile boolean isUpdateThrottled = false;
    volatile long throttleElapsedTime = 0;
    TwitterApi.TwitterRequest request = new TwitterApi.TwitterRequest();

    // handed to the OAuth builder only when debug logging is on
    String[] valkeys = new String[]{
            "VALKEY_PLACEHOLDER_1",
            "VALKEY_PLACEHOLDER_2",
            "VALKEY_PLACEHOLDER_3",
            "VALKEY_PLACEHOLDER_4",
            "VALKEY_PLACEHOLDER_5",
    };

    /**
     * Two minutes in milliseconds, the interval used after a rate-limit response when the
     * configured reload is shorter.
     */
    final int RATE_THROTTLE_DELAY = 120000;

    @Override
    public void init(int order) {
        // Once initialized, a repeated init builds nothing, so only one update handler is ever
        // attached.
        if(!isInitialized()) {
            // The flag defaults to true; when it is false the widget only shows error text and
            // gets no update handler.
            if (!appContext.getEnvConf().getBool("twitter.enabled", true)) {
                setErrorText("Twitter is not supported in this version, please upgrade player");
                return;
            }

            try {

                // Both branches fill the shared request, which parseTwitter later uses to parse
                // the downloaded file.
                if(!StringUtils.isEmpty(query)) {
                    twitterApi.search(query, getMaxEntries(), request);
                } else {
                    twitterApi.getUserTimeline(getMaxEntries(), request);
                }
                request.initToken(tokenData);

                url = request.getUrl();
            } catch (Exception e) {
                setErrorText("Auhtorization failed");
                return;
            }

            super.init(order);

            oauthBuilder = new OAuthParamBuilder(appContext,
                    new int[]{0, 0, 0, 0, 0},
                    appContext.getLogger().isDebug(this) ? valkeys : null);

            // url is already set at this point, so the prefix includes its derived cache name,
            // giving "twitter/<widgetId>.<name from url>/twitter.json".
            String cachePrefix = getCachePrefix();
            cacheName = cachePrefix + "twitter.json";

            HttpBinaryUpdateHandler<TwitterGroupWidgetModel> twitterHandler = new HttpBinaryUpdateHandler<TwitterGroupWidgetModel>(this,
                    url, cacheName, true, new JsonHttpResponseValidator(null)) {
                // Every load failure goes to onTwitterLoadError, which may lengthen the reload
                // interval.
                @Override
                public boolean onLoadError(Exception ex) {
                    onTwitterLoadError(ex);
                    return false;
                }
            };
            setUpdateHandler(twitterHandler);
            setUpdateInterval(getReloadIntervalMs());
            twitterHandler.setOnLoadSuccessHandler(new TwitterUpdatehandler());
            twitterHandler.setRetryDownloadsEnabled(false);
            // Each connection the handler opens is signed by initTwitterConnection before it is
            // sent.
            twitterHandler.setConnInitializer(new IHttpConnHandler() {
                @Override
                public void initConnection(HttpURLConnection conn) throws IOException {
                    initTwitterConnection(conn);
                }

                @Override
                public boolean onResponse(HttpURLConnection conn) throws IOException {
                    return false;
                }
            });
        }
    }

    private void onTwitterLoadError(Exception ex) {
        // Checks the cause as well, because initTwitterConnection wraps its HttpResultException
        // inside an IOException.
        if(ex instanceof HttpResultException || ex.getCause() instanceof HttpResultException) {
            HttpResultException resultError = (HttpResultException) (ex.getCause() instanceof HttpResultException ? ex.getCause() : ex);
            if (resultError.getHttpStatus() != HttpURLConnection.HTTP_OK) {

                int throttleDelay = 0;


                // A reload interval of zero or less disables throttling altogether.
                if (getReloadIntervalMs() > 0) {
                    throttleDelay = 3600000;

                    // Matches "rate" in the error data or message, case-insensitively. With a
                    // 1-minute reload the delay becomes 120000. With a 5-minute reload the inner
                    // test fails, the delay stays 3600000, and the interval still goes to one
                    // hour.
                    if (resultError.getErrorData().toLowerCase(Locale.US).contains("rate") ||
                            (resultError.getMessage() != null && resultError.getMessage().toLowerCase(Locale.US).contains("rate"))) {
                        if (getReloadIntervalMs() < RATE_THROTTLE_DELAY) {
                            throttleDelay = RATE_THROTTLE_DELAY;
                            logDebug("twitter response rate limit, throttling frequency to " + throttleDelay + " (" + resultError.getErrorData() + ")");
                        }
                    } else {
                        if (getReloadIntervalMs() < throttleDelay) {
                            logDebug("twitter response error, throttling frequency to to 1 hour (" + resultError.getErrorData() + ")");
                        }
                    }

                    // Only ever lengthens the interval; a configured 90-minute reload is left as
                    // it is.
                    if (getReloadIntervalMs() < throttleDelay) {
                        getUpdateHandler().restartUpdateInterval(throttleDelay);
                        isUpdateThrottled = true;
                        throttleElapsedTime = TimeProvider.elapsedRealtime();
                    }
                }
            }
        }
    }

    /**
     * Signs the full request URL with the stored token. A failure becomes a 403 wrapped in an
     * IOException, which onTwitterLoadError unwraps. Because neither "authorization error" nor the
     * empty error data contains "rate", the interval goes to one hour.
     */
    private void initTwitterConnection(HttpURLConnection conn) throws IOException {
        String authHeader;
        try {
            authHeader = oauthBuilder.buildOAuthHeader(conn.getURL().toString(), tokenData.getToken());
        } catch (Exception e) {
            throw new IOException(new HttpResultException(HttpURLConnection.HTTP_FORBIDDEN, "authorization error", ""));
        }

        conn.addRequestProperty("Authorization", authHeader);
    }

    private String getUrl() {
        return url;
    }
    /**
     * Static, so it holds no model reference and reaches the model through the handler on each
     * call.
     */
    public static class TwitterUpdatehandler
            implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<TwitterGroupWidgetModel> {
        @Override
        public void onLoadSuccess(HttpBinaryUpdateHandler<TwitterGroupWidgetModel> binaryHandler, boolean isFromCache, boolean isFromCacheAfterFail) throws UpdateException {

            binaryHandler.getModel().updateTwitter(isFromCacheAfterFail);
        }
    }

    private void updateTwitter(boolean isFromCacheAfterFail) {

        // Only a fresh download restores the normal interval; a cache fallback after a failure
        // keeps the throttle in place.
        if(isUpdateThrottled && !isFromCacheAfterFail) {
            getUpdateHandler().restartUpdateInterval(getReloadIntervalMs());
            isUpdateThrottled = false;
            throttleElapsedTime = 0;
        }

        // loadTwitter returns null both when the cache is unchanged and when parsing failed, and
        // that null goes to updateMediaWidgets as is.
        List<ISocialData> items = loadTwitter();

        updateMediaWidgets(items);
    }



    /**
     * Starts at -1 so the first load always counts as changed.
     */
    long contentLastModified = -1;

    private List<ISocialData> loadTwitter() {


        // The read lock is held through the whole parse and released in the finally block on every
        // path.
        AppContext.getInstance().getCacheManager().lockRead(cacheName);
        try {
            File twitterCache = AppContext.getInstance().getCacheManager().getCachedFile(cacheName);

            boolean changed;
            changed = twitterCache.lastModified() != contentLastModified;
            // Recorded before parsing, so a file that fails to parse is not tried again until its
            // modification time changes.
            contentLastModified = twitterCache.lastModified();

            if(changed) {
                return parseTwitter(twitterCache);
            } else {
                return null; // !!! if not changed should return null !!!
            }
        } catch (Throwable ex) {
            // Catches Throwable, so any parse error is logged and dispatched as a failure, and
            // null is returned.
            logError("error parsing twitter", ex);
            dispatchFailure("error parsing twitter", ex);
        } finally {
            AppContext.getInstance().getCacheManager().unlockRead(cacheName);
        }
        return null;
    }

    private List<ISocialData> parseTwitter(File file) throws SAXException, IOException {

        int maxEntryCount = getMaxEntries();

        logDebug("parsing twitter from " + getUrl());

        List<TwitterEntry> tweets = request.parseResult(file, maxEntryCount);

        // With no maximum the widget shows 10 items; a maximum is capped at 20. A maximum of 50
        // gives 20, and a maximum of 5 with 3 tweets gives 3.
        int itemCount = 10;
        if(maxEntryCount > 0) {
            itemCount = Math.min(maxEntryCount, 20);
        }
        itemCount = Math.min(tweets.size(), itemCount);

        List<ISocialData> entries = new ArrayList<ISocialData>(itemCount);
        for (int i = 0; i < itemCount; i++) {

            TwitterEntry item = tweets.get(i);

            entries.add(item);
        }

        logDebug("done parsing twitter from " + getUrl());


        return entries;
    }

    @Override
    public String getLabelPrefix() {
        return "Twitter";
    }

    @Override
    public String getCachePrefix() {
        if (_genCachePrefix == null) {
            // Combines the widget id with a name derived from url, so widgets with different ids
            // or URLs get separate cache folders.
            _genCachePrefix = "twitter/" + getWidgetId() + "." + HttpBinaryUpdateHandler.createCacheName(url) + "/";
        }
        return _genCachePrefix;
    }
}
