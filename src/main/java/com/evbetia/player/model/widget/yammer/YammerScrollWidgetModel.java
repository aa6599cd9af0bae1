/*
 * Turns a Yammer message feed into rolling-text entries for a widget. init builds an HTTP update
 * handler that downloads the feed into a named cache file. Each successful load runs
 * YammerUpdatehandler, which calls updateYammer to re-parse the cached file only when its
 * modification time has changed. HTTP errors go through onYammerLoadError, which can stretch the
 * reload interval. The next fresh download restores the configured interval. The throttle flags
 * are volatile because the error and success callbacks both read and write them.
 */
package com.evbetia.player.model.widget.yammer;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpResultException;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.widget.base.ISocialData;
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
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ObjectUtils;
import org.xml.sax.SAXException;

public class YammerScrollWidgetModel extends RollingTextWidgetModel<YammerScrollWidgetModel> {

    /**
     * Messages source built by yammerApi in init; its string form is the download URL and the
     * basis of cacheName.
     */
    CharSequence source;
    @Expose
    YammerData yammerData = new YammerData();
    /**
     * Current entries; setEntries replaces the whole list rather than mutating it, so equality
     * with the previous list decides whether a content update is dispatched.
     */
    List<TextEntryData> textEntries = CollectionsUtil.newArrayList();

    YammerApi yammerApi;

    /**
     * Stays null until init creates a handler; loadYammer locks and reads the cache under this
     * name.
     */
    String cacheName = null;

    /**
     * Set when onYammerLoadError has lengthened the update interval, and cleared by updateYammer
     * once a fresh download succeeds.
     */
    volatile boolean isUpdateThrottled = false;
    volatile long throttleElapsedTime = 0L;

    /**
     * Two minutes in milliseconds (2 × 60 × 1000 = 120000), the back-off used for rate-limit
     * errors when the reload interval is shorter than this.
     */
    final int RATE_THROTTLE_DELAY = 2 * 60 * 1000;

    /**
     * Modification time of the cache file at the last parse; -1 makes the first load always count
     * as changed.
     */
    long contentLastModified = -1;

    @Override
    public TextFormatData.IContentFormatter getEntryTextFormatter(){
        return yammerData.messageFormat;
    }

    public synchronized List<TextEntryData> getEntries() {
        return textEntries;
    }

    /**
     * Returns true only when the new list differs from the current one by ObjectUtils.equals, in
     * which case the entries are also passed to prepareContent.
     */
    private boolean setEntries(List<TextEntryData> entries) {
        if (!ObjectUtils.equals(getEntries(), entries)) {
            textEntries = entries;
            prepareContent(entries, true);

            return true;
        }

        return false;
    }

    @Override
    public void init(int order){
        super.init(order);

        // A handler that is already set is kept, so repeated init calls do not rebuild the API
        // client or the download.
        if(getUpdateHandler() == null){

            // The "yammer.enabled" flag defaults to true; when false, only error text is set and
            // no handler exists, so no updates run.
            if (!appContext.getEnvConf().getBool("yammer.enabled", true)) {

                setErrorText("Yammer is not supported in this version, please upgrade player");

            } else {

                yammerApi = new YammerApi(appContext, getRoot().getKey(), yammerData.getTokenData());

                source = yammerApi.getMessagesSource(yammerData.type, yammerData.maxEntryCount);
                String url = source.toString();

                // Deriving the cache name from the URL means that widgets with the same type and
                // entry count resolve to the same cache name.
                cacheName = "yammer." + HttpBinaryUpdateHandler.createCacheName(url);

                HttpBinaryUpdateHandler<YammerScrollWidgetModel> yammerHandler = new HttpBinaryUpdateHandler<YammerScrollWidgetModel>(this, source, cacheName, true, new JsonHttpResponseValidator(null)){
                    @Override
                    public boolean onLoadError(Exception ex) {
                        onYammerLoadError(ex);
                        return false;
                    }
                };

                setUpdateHandler(yammerHandler);

                setUpdateInterval(getReloadIntervalMs());

                yammerHandler.setOnLoadSuccessHandler(new YammerUpdatehandler());
                // Failed downloads are not retried by the handler; recovery relies on the next
                // interval, possibly lengthened by onYammerLoadError.
                yammerHandler.setRetryDownloadsEnabled(false);
            }
        }
    }

    /**
     * Finds the HttpResultException either directly or as the cause, and throttles only when the
     * status is not 200 and reloading is enabled (interval above 0). Example with a 1-minute
     * interval and a "rate" error: the delay becomes 120000 ms. With a 5-minute interval and a
     * "rate" error, the delay stays at one hour, because 300000 is not under 120000. Since 300000
     * is under 3600000, the interval is then restarted at one hour.
     */
    private void onYammerLoadError(Exception ex) {
        HttpResultException resultError = null;

        if (ex instanceof HttpResultException) {
            resultError = (HttpResultException) ex;
        } else if (ex.getCause() instanceof HttpResultException) {
            resultError = (HttpResultException) ex.getCause();
        }

        if (resultError != null) {
            if (resultError.getHttpStatus() != HttpURLConnection.HTTP_OK) {
                if (getReloadIntervalMs() > 0) {
                    int throttleDelay = (int) TimeUnit.HOURS.toMillis(1);

                    if (resultError.getErrorData().toLowerCase(Locale.US).contains("rate") ||
                            resultError.getMessage() != null && resultError.getMessage().toLowerCase(Locale.US).contains("rate")) {
                        if (getReloadIntervalMs() < RATE_THROTTLE_DELAY) {
                            throttleDelay = RATE_THROTTLE_DELAY;
                            logDebug("yammer response rate limit, throttling frequency to " + throttleDelay + " (" + resultError.getErrorData() + ")");
                        }
                    } else {
                        if (getReloadIntervalMs() < throttleDelay) {
                            logDebug("yammer response error, throttling frequency to to " + "1 hour" + " (" + resultError.getErrorData() + ")");
                        }
                    }

                    // Throttling only ever lengthens the interval; a configured interval already
                    // at or above the chosen delay is left untouched.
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
     * reloadInterval is in minutes, so 5 becomes 300000 ms.
     */
    private int getReloadIntervalMs() {
        return yammerData.reloadInterval * 60 * 1000;
    }

    private CharSequence getUrl() {
        return source;
    }

    /**
     * A cache load after a failed download does not end throttling; only a real download puts the
     * normal interval back.
     */
    private void updateYammer(boolean isFromCacheAfterFail) {
        if (isUpdateThrottled && !isFromCacheAfterFail) {
            getUpdateHandler().restartUpdateInterval(getReloadIntervalMs());
            isUpdateThrottled = false;
            throttleElapsedTime = 0L;
        }

        List<TextEntryData> entries = loadYammer();

        // A null result means the file was unchanged or parsing failed; both end in the "not
        // changed" log.
        if (entries != null && setEntries(entries)) {
            dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
        } else {
            if (isLogDebug()) {
                logDebug("yammer '" + getUrl() + "' not changed");
            }
        }
    }

    /**
     * Holds the cache read lock for the whole check and parse, and releases it in finally even on
     * error. The file's lastModified is stored before parsing, so a file that fails to parse is
     * not retried until it changes again. Errors are logged and dispatched as a failure, and the
     * method returns null.
     */
    private List<TextEntryData> loadYammer() {
        AppContext.getInstance().getCacheManager().lockRead(cacheName);

        try {
            File yammerCache = AppContext.getInstance().getCacheManager().getCachedFile(cacheName);
            boolean changed = yammerCache.lastModified() != contentLastModified;
            contentLastModified = yammerCache.lastModified();

            if (!changed) {
                return null;
            }

            return parseYammer(yammerCache);
        } catch (Throwable ex) {
            logError("error parsing yammer", ex);
            //	here designed to ignore this kind of error
            dispatchFailure("error parsing yammer", ex);
        } finally {
            AppContext.getInstance().getCacheManager().unlockRead(cacheName);
        }

        return null;
    }

    private List<TextEntryData> parseYammer(File file) throws SAXException, IOException {
        logDebug("parsing yammer from " + getUrl());

        List<YammerMessage> yamMesages = yammerApi.parseMessages(
                file,
                yammerData.maxEntryCount);

        int itemCount;

        // Example: maxEntryCount 50 gives 20 and 0 gives 10, and the result is then capped by the
        // number of parsed messages.
        if (yammerData.maxEntryCount > 0) {
            itemCount = Math.min(yammerData.maxEntryCount, 20);
        } else {
            itemCount = 10;
        }

        itemCount = Math.min(yamMesages.size(), itemCount);

        // The unplayable-message filter receives the capped count, and its result alone decides
        // how many entries are built.
        List<ISocialData> messages = SocialAudit.removeUnplayable(yamMesages, itemCount, getRoot().getSocialAuditType());

        List<TextEntryData> entries = new ArrayList<>(messages.size());

        for (int i = 0; i < messages.size(); i++) {
            YammerMessage item = (YammerMessage)messages.get(i);

            TextEntryData entry = new TextEntryData();

            entry.id = item.getId();
            // The message date is turned into a Date only when present; otherwise the entry has no
            // date.
            entry.date = item.getDate() != null ? new Date(item.getDate()) : null;

            entry.title = yammerData.formatYammerTitle(item);
            entry.text = yammerData.formatYammerText(item);
            entry.id = item.getId();

            entries.add(entry);
        }

        logDebug("done parsing yammer from " + getUrl());

        return entries;
    }

    /**
     * Static so that it carries no widget reference; the target model comes from the handler on
     * every call, and the isFromCache flag is not used.
     */
    public static class YammerUpdatehandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<YammerScrollWidgetModel> {
        @Override
        public void onLoadSuccess(HttpBinaryUpdateHandler<YammerScrollWidgetModel> binaryHandler, boolean isFromCache, boolean isFromCacheAfterFail) throws UpdateException {
            binaryHandler.getModel().updateYammer(isFromCacheAfterFail);
        }
    }
}
