/*
 * Feeds a rolling text widget from Twitter. init builds a search or user-timeline request from
 * twitterData, names a cache file after the request URL, and attaches an HTTP update handler that
 * adds an OAuth Authorization header to each connection. After each successful load, updateTwitter
 * re-parses the cached JSON only when its modification time changed. It turns tweets allowed by
 * the social audit into TextEntryData, replaces the entry list when it differs, and dispatches
 * UPDATE_CONTENT. Non-OK HTTP errors stretch the reload interval the same way as the group widget,
 * and the next load that is not a cache fallback undoes this.
 */
package com.evbetia.player.model.widget.twitter;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.OAuthParamBuilder;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpResultException;
import com.evbetia.player.model.update.IHttpConnHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.widget.base.SocialAudit;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.model.widget.base.rollingtext.TextEntryData;
import com.evbetia.player.util.CollectionsUtil;
import com.evbetia.player.util.time.TimeProvider;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

public class TwitterScrollWidgetModel extends RollingTextWidgetModel<TwitterScrollWidgetModel> {
    @Expose
    private TwitterData twitterData = new TwitterData();

    String url;
    OAuthParamBuilder oauthBuilder;
    TwitterApi twitterApi = new TwitterApi();
    String cacheName = null;
    volatile boolean isUpdateThrottled = false;
    volatile long throttleElapsedTime = 0;
    @Expose
    private List<TextEntryData> textEntries = CollectionsUtil.newArrayList();

    TwitterApi.TwitterRequest request = new TwitterApi.TwitterRequest();

    // handed to the OAuth builder only when debug logging is on
    String[] valkeys = new String[] {
            "VALKEY_PLACEHOLDER_1",
            "VALKEY_PLACEHOLDER_2",
            "VALKEY_PLACEHOLDER_3",
            "VALKEY_PLACEHOLDER_4",
            "VALKEY_PLACEHOLDER_5",
    };

    final int RATE_THROTTLE_DELAY = 120000;

    @Override
    public TextFormatData.IContentFormatter getEntryTextFormatter() {
        return twitterData.messageFormat;
    }

    public synchronized  List<TextEntryData> getEntries() {
        return textEntries;
    }

    /**
     * Compares with List equality, element by element. It returns true only when the list was
     * replaced and prepared, and that result decides whether updateTwitter dispatches.
     */
    private boolean setEntries(List<TextEntryData> entries) {
        boolean result;

        if(!ObjectUtils.equals(getEntries(), entries)) {
            result = true;

            textEntries = entries;
            prepareContent(entries, true);
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public void init(int order) {
        // super.init runs first here. The null handler check is what keeps a repeated init from
        // building a second handler.
        super.init(order);
        if(getUpdateHandler() == null) {

            if(!appContext.getEnvConf().getBool("twitter.enabled", true)) {
                setErrorText("Twitter is not supported in this version, please upgrade player");
                return;
            }

            // There is no try block here, so a failure while building the request or token
            // propagates out of init.
            if(!StringUtils.isEmpty(twitterData.query)) {
                twitterApi.search(twitterData.query, twitterData.maxEntryCount, request);
            } else {
                twitterApi.getUserTimeline(twitterData.maxEntryCount, request);
            }
            request.initToken(twitterData.getTokenData());

            url = request.getUrl();

            oauthBuilder = new OAuthParamBuilder(appContext,
                    new int[]{0, 0, 0, 0, 0},
                    appContext.getLogger().isDebug(this) ? valkeys : null);


            // The name depends only on url, so widgets with the same request share one cache file.
            cacheName = "twitter." + HttpBinaryUpdateHandler.createCacheName(url);

            HttpBinaryUpdateHandler<TwitterScrollWidgetModel> twitterHandler = new HttpBinaryUpdateHandler<TwitterScrollWidgetModel>(this,
                    url, cacheName, true, new JsonHttpResponseValidator(null)) {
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
        // Unwraps a cause as well, because initTwitterConnection wraps its HttpResultException
        // inside an IOException.
        if(ex instanceof HttpResultException || ex.getCause() instanceof HttpResultException) {
            HttpResultException resultError = (HttpResultException) (ex.getCause() instanceof HttpResultException ? ex.getCause() : ex);
            if (resultError.getHttpStatus() != HttpURLConnection.HTTP_OK) {

                int throttleDelay = 0;


                // A reload interval of zero or less means no throttling.
                if (getReloadIntervalMs() > 0) {
                    throttleDelay = 3600000;

                    // A rate-limit response with a 1-minute reload gives 120000. With a 5-minute
                    // reload the inner test fails and the one-hour delay stands.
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

                    // Only lengthens the interval. throttleElapsedTime records when the throttle
                    // began.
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
     * Signs the full URL with twitterData's token. A failure surfaces as a wrapped 403, which
     * onTwitterLoadError throttles to one hour.
     */
    private void initTwitterConnection(HttpURLConnection conn) throws IOException {
        String authHeader;
        try {
            authHeader = oauthBuilder.buildOAuthHeader(conn.getURL().toString(), twitterData.getTokenData().getToken());
        } catch (Exception e) {
            throw new IOException(new HttpResultException(HttpURLConnection.HTTP_FORBIDDEN, "authorization error", ""));
        }

        conn.addRequestProperty("Authorization", authHeader);
    }

    /**
     * Converts minutes to milliseconds, so 5 gives 300000.
     */
    private int getReloadIntervalMs() {
        return twitterData.reloadInterval * 60 * 1000;
    }

    private String getUrl() {
        return url;
    }
    /**
     * Static, so it keeps no model reference and reaches the model through the handler.
     */
    public static class TwitterUpdatehandler
            implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<TwitterScrollWidgetModel> {
        @Override
        public void onLoadSuccess(HttpBinaryUpdateHandler<TwitterScrollWidgetModel> binaryHandler, boolean isFromCache, boolean isFromCacheAfterFail) throws UpdateException {

            binaryHandler.getModel().updateTwitter(isFromCacheAfterFail);
        }
    }

    private void updateTwitter(boolean isFromCacheAfterFail) {

        // A cache fallback after a failed download keeps the throttle; only a fresh load restores
        // the configured interval.
        if(isUpdateThrottled && !isFromCacheAfterFail) {
            getUpdateHandler().restartUpdateInterval(getReloadIntervalMs());
            isUpdateThrottled = false;
            throttleElapsedTime = 0;
        }

        List<TextEntryData> entries = loadTwitter();
        // A null result, meaning unchanged cache or parse failure, or an equal list leads only to
        // the debug log.
        if(entries != null && setEntries(entries)) {
            dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
        } else {
            if(isLogDebug()) {
                logDebug("twitter '" + getUrl() + "' not changed");
            }
        }
    }



    /**
     * Starts at -1 so the first load always parses.
     */
    long contentLastModified = -1;

    private List<TextEntryData> loadTwitter() {


        AppContext.getInstance().getCacheManager().lockRead(cacheName);
        try {
            File twitterCache = AppContext.getInstance().getCacheManager().getCachedFile(cacheName);

            boolean changed;
            changed = twitterCache.lastModified() != contentLastModified;
            // Stored before parsing, so a file that fails to parse is skipped until it changes
            // again.
            contentLastModified = twitterCache.lastModified();

            if(changed) {
                return parseTwitter(twitterCache);
            } else {
                return null; // !!! if not changed should return null !!!
            }
        } catch (Throwable ex) {
            logError("error parsing twitter", ex);
            dispatchFailure("error parsing twitter", ex);
        } finally {
            AppContext.getInstance().getCacheManager().unlockRead(cacheName);
        }
        return null;
    }

    private List<TextEntryData> parseTwitter(File file) throws SAXException, IOException {

        logDebug("parsing twitter from " + getUrl());

        List<TwitterEntry> tweets = request.parseResult(file, twitterData.maxEntryCount);

        // With no maximum, 10 items are used; a maximum is capped at 20. A maximum of 30 with 12
        // tweets gives 12.
        int itemCount = 10;
        if(twitterData.maxEntryCount > 0) {
            itemCount = Math.min(twitterData.maxEntryCount ,20);
        }
        itemCount = Math.min(tweets.size(), itemCount);

        List<TextEntryData> entries = new ArrayList<TextEntryData>(itemCount);
        for (int i = 0; i < itemCount; i++) {

            TwitterEntry item = tweets.get(i);

            // Each rejected tweet raises itemCount by one while tweets remain, so a later tweet
            // takes its place. With a maximum of 5, 8 tweets and the first two rejected, indices 0
            // to 6 are examined and 5 entries are kept.
            if(!SocialAudit.isAllowedToPlay(item, getRoot().getSocialAuditType())) {
                if(itemCount < tweets.size()) {
                    itemCount++;
                }
                continue;
            }

            TextEntryData entry = new TextEntryData();
            entry.id = item.getId();
            // getDate returns a boxed millisecond value; a null date throws here and aborts the
            // whole parse.
            entry.date = new Date(item.getDate().longValue());
            entry.title = twitterData.formatTwitteTitle(item);
            entry.text = twitterData.formatTwitterText(item);
            entry.id = item.getId();

            entries.add(entry);
        }

        logDebug("done parsing twitter from " + getUrl());


        return entries;
    }
}
