/*
 * Shows an RSS feed as rolling text entries. init builds, once, an HTTP binary update handler for
 * the template-evaluated feed URL, which reloads at the configured interval with download retries
 * turned off. On each successful load, RssUpdatehandler calls updateRss. updateRss reads the file
 * cached under cacheName while holding a read lock and parses up to the entry limit into
 * TextEntryData. It dispatches a content update only when the new entry list differs from the
 * previous one.
 */
package com.evbetia.player.model.widget.rss;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.update.AddAuthorizationTokenHandlerKt;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.model.widget.base.rollingtext.TextEntryData;
import com.evbetia.player.util.CollectionsUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.xml.sax.SAXException;

public class RssScrollWidgetModel extends RollingTextWidgetModel<RssScrollWidgetModel> {

    @Expose
    private RssFormatData rssFormat = new RssFormatData();
    @Expose
    private TokenData rssTokenData;

    /**
     * Evaluated feed URL and its cache key. Both are set in init and read by loadRss and the log
     * messages, so they stay unset until init has built the handler.
     */
    String url;
    String cacheName = null;

    @Expose
    private List<TextEntryData> textEntries = CollectionsUtil.newArrayList();

    RssDateParser dateParser = new RssDateParser();

    public RssScrollWidgetModel() {
    }

    public synchronized List<TextEntryData> getEntries() {
        return textEntries;
    }

    /**
     * Compares with the list's equals, so a reload that produces equal entries leaves the content
     * untouched and returns false, which updateRss logs as not changed instead of dispatching.
     */
    private boolean setEntries(List<TextEntryData> textEntries) {
        if (!ObjectUtils.equals(getEntries(), textEntries)) {
            this.textEntries = textEntries;
            prepareContent(textEntries, true);
            return true;
        }
        return false;
    }

    @Override
    public void init(int preloadStage) {
        super.init(preloadStage);

        // Setup is skipped when a handler already exists, so repeated init calls keep the first
        // handler and its cache name.
        if (getUpdateHandler() == null) {
            url = rssFormat.url;
            url = evaluateTemplate(url, null, null).toString();
            // The cache name is the evaluated URL's cache name with an "rss." prefix, and loadRss
            // later locks and reads that same name.
            cacheName = "rss." + HttpBinaryUpdateHandler.createCacheName(url);

            HttpBinaryUpdateHandler<RssScrollWidgetModel> rssHandler =
                    new HttpBinaryUpdateHandler<>(this, url, cacheName, true, null);

            AddAuthorizationTokenHandlerKt.addAuthorizationToken(rssHandler, rssTokenData);
            setUpdateHandler(rssHandler);
            setUpdateInterval(getReloadIntervalMs());
            rssHandler.setRetryDownloadsEnabled(false);
            rssHandler.setOnLoadSuccessHandler(new RssUpdatehandler());
        }
    }

    public static class RssUpdatehandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<RssScrollWidgetModel> {
        @Override
        public void onLoadSuccess(HttpBinaryUpdateHandler<RssScrollWidgetModel> binaryHandler,
                                  boolean isFromCache, boolean isFromCacheAfterFail) throws UpdateException {
            binaryHandler.getModel().updateRss();
        }
    }

    /**
     * Example: a reloadInterval of 15 gives 15 * 60 * 1000 = 900000 ms.
     */
    private int getReloadIntervalMs() {
        // rssFormat.reloadInterval is in minutes
        return rssFormat.reloadInterval * 60 * 1000;
    }

    private void updateRss() {
        List<TextEntryData> entries = loadRss();
        // Null means loading failed and was already reported, so the previous entries stay in
        // place.
        if (entries == null) {
            return;
        }
        if (setEntries(entries)) {
            dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
        } else if (isLogDebug()) {
            logDebug("rss '" + url + "' not changed");
        }
    }

    private List<TextEntryData> loadRss() {
        // The read lock is paired with unlockRead in finally, so it is released after both
        // successful and failed parsing.
        AppContext.getInstance().getCacheManager().lockRead(cacheName);
        try {
            return parseRss(AppContext.getInstance().getCacheManager().getCachedFile(cacheName));
        } catch (Throwable ex) {
            logError("error parsing rss", ex);
            dispatchFailure("error parsing rss", ex);
            return null;
        } finally {
            AppContext.getInstance().getCacheManager().unlockRead(cacheName);
        }
    }

    private List<TextEntryData> parseRss(File file) throws SAXException, IOException {
        List<TextEntryData> entries = new ArrayList<>();

        InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
        try {
            logDebug("parsing rss from " + rssFormat.url);
            // A non-positive maxEntryCount falls back to 10. The limit is passed to the reader and
            // then clamped to the items actually returned, so a limit of 10 with a 4-item feed
            // yields 4 entries.
            int itemCount = (rssFormat.maxEntryCount > 0) ? rssFormat.maxEntryCount : 10;
            RssFeed feed = RssReader.read(inputStream, itemCount, dateParser);
            List<RssItem> items = feed.getRssItems();
            itemCount = Math.min(feed.getRssItems().size(), itemCount);

            for (int i = 0; i < itemCount; i++) {
                RssItem item = items.get(i);
                TextEntryData entry = new TextEntryData();

                entry.id = item.getId();
                entry.date = item.getPubDate();
                entry.title = rssFormat.formatRssTitle(item);
                entry.text = rssFormat.formatRssText(item);
                entries.add(entry);
            }
            if (isLogDebug()) {
                logDebug("done parsing rss from " + rssFormat.url);
            }
        } finally {
            inputStream.close();
        }

        return entries;
    }
}
