/*
 * Feeds RSS or Atom entries into a social media group widget. init attaches an HTTP download
 * handler that stores the feed under a cache name derived from the url, adds an authorization
 * token, and reloads at the model's reload interval. After each successful load, RssUpdateHandler
 * calls updateRss. updateRss reads the cached file under a read lock, parses it with RssReader and
 * passes the resulting RssEntry list to updateMediaWidgets. RssEntry adapts one RssItem to the
 * ISocialData shape the base widget consumes.
 */
package com.evbetia.player.model.widget.rss;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.AddAuthorizationTokenHandlerKt;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMediaGroupWidgetModel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

public class RssGroupWidgetModel extends SocialMediaGroupWidgetModel<RssGroupWidgetModel> {
    @Expose
    private String url;
    @Expose
    private TokenData tokenData;

    /**
     * Built once by getCachePrefix from the widget id and url, then reused on every later call.
     */
    private String _genCachePrefix;


    /**
     * Set in init and given to the download handler, so both sides work on the same cached file;
     * loadRss relies on init having run first.
     */
    String cacheName = null;

    @Override
    public void init(int order) {
        super.init(order);

        RssGroupWidgetModel mod = this;
        // A handler already in place means setup has been done, so no second handler or cache name
        // is created.
        if (mod.getUpdateHandler() == null) {
            mod.cacheName = "groupRss." + HttpBinaryUpdateHandler.createCacheName(mod.url);
            HttpBinaryUpdateHandler<RssGroupWidgetModel> rssHandler = new HttpBinaryUpdateHandler<RssGroupWidgetModel>(this, mod.url, mod.cacheName, true, null);
            AddAuthorizationTokenHandlerKt.addAuthorizationToken(rssHandler, mod.tokenData);
            mod.setUpdateHandler(rssHandler);
            mod.setUpdateInterval(mod.getReloadIntervalMs());
            // This callback is what drives parsing; without it the downloaded file would never be
            // read.
            rssHandler.setOnLoadSuccessHandler(new RssUpdateHandler());
        }
    }

    /**
     * One parser per model, so its move-to-front format order adapts to this feed's date layout.
     */
    RssDateParser dateParser = new RssDateParser();


    private void updateRss() {
        List<ISocialData> rssData = loadRss();
        updateMediaWidgets(rssData);
    }

    private List<ISocialData> loadRss() {
        final IContentCacheManager cacheManager = AppContext.getInstance().getCacheManager();
        // The read lock is held while the cached file is parsed, and finally releases it on
        // success and on failure alike.
        cacheManager.lockRead(cacheName);
        try {
            return parseRss(cacheManager.getCachedFile(cacheName));
        } catch (Throwable ex) {
            // On any failure the error is logged and reported, and loadRss returns null, which
            // updateRss passes on in place of a list.
            logError("error parsing rss", ex);
            dispatchFailure("error parsing rss", ex);
            return null;
        } finally {
            cacheManager.unlockRead(cacheName);
        }
    }

    private List<ISocialData> parseRss(File file) throws SAXException, IOException {
        List<ISocialData> entries = new ArrayList<ISocialData>();
        InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
        try {
            logDebug("parsing group rss from " + url);
            // A limit of zero or below means no limit; the same count is given to the reader so it
            // can stop parsing early.
            int itemCount = maxEntries > 0 ? maxEntries : Integer.MAX_VALUE;
            RssFeed feed = RssReader.read(inputStream, itemCount,dateParser);
            List<RssItem> items = feed.getRssItems();
            // The feed may hold fewer items than asked for; with a limit of 10 and 4 parsed items,
            // 4 entries are built.
            itemCount = Math.min(feed.getRssItems().size(), itemCount);
            for (int i = 0; i < itemCount; i++) {
                entries.add(new RssEntry(items.get(i)));
            }
        } finally {
            inputStream.close();
        }
        return entries;
    }

    @Override
    public String getLabelPrefix() {
        return "RssGroup";
    }

    @Override
    public String getCachePrefix() {
        if (_genCachePrefix == null) {
            _genCachePrefix = "rssGroup/" + getWidgetId() + "." + HttpBinaryUpdateHandler.createCacheName(url) + "/";
        }
        return _genCachePrefix;
    }

    public static class RssEntry implements ISocialData {
        private RssItem rssItem;

        private RssEntry(RssItem rssItem) {
            this.rssItem = rssItem;
        }

        @Override
        public MediaType getMediaType() {
            // Image wins over video, and video over plain text; a blank url counts as absent.
            return !StringUtils.isBlank(rssItem.getImageUrl()) ? MediaType.image
                    : !StringUtils.isBlank(rssItem.getVideoUrl()) ? MediaType.video
                    : MediaType.text;
        }

        /**
         * Ignored, because the type is always derived from the item's urls.
         */
        @Override
        public void setMediaType(MediaType mediaType) {
        }

        @Override
        public String getId() {
            return HttpBinaryUpdateHandler.createCacheName(rssItem.getId());
        }

        @Override
        public String getUserId() {
            return null;
        }

        @Override
        public CharSequence getContentUrl() {
            MediaType mediaType = getMediaType();
            // Text entries have no content url.
            return mediaType.isImage() ? rssItem.getImageUrl() : mediaType.isVideo() ? rssItem.getVideoUrl() : null;
        }

        @Override
        public CharSequence getUserPicUrl() {
            return null;
        }

        @Override
        public CharSequence getStaticImageUrl() {
            // Feed-level image, the same for every entry of one feed.
            return rssItem.getFeed().getImageUrl();
        }

        @Override
        public String getUserName() {
            return null;
        }

        @Override
        public int getLikeCount() {
            return 0;
        }

        @Override
        public int getCommentCount() {
            return 0;
        }

        @Override
        public Long getDate() {
            // Items without a publish date report the current time instead of null.
            return (rssItem.getPubDate() == null ? new Date() : rssItem.getPubDate()).getTime();
        }

        @Override
        public String getText() {
            return rssItem.getContent();
        }

        @Override
        public String getTextTitle() {
            return rssItem.getTitle();
        }

        @Override
        public List<CharSequence> getImageSources() {
            return Collections.emptyList();
        }

        @Override
        public void assignSocialData(ISocialData other) {
            // Only another RssEntry can replace the wrapped item; any other type leaves this entry
            // unchanged.
            if (other instanceof RssEntry)
                rssItem = ((RssEntry) other).rssItem;
        }
    }

    public static class RssUpdateHandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<RssGroupWidgetModel> {
        private RssUpdateHandler() {
        }

        @Override
        public void onLoadSuccess(HttpBinaryUpdateHandler<RssGroupWidgetModel> binaryHandler, boolean isFromCache, boolean fromCacheAfterFail) throws UpdateException {
            RssGroupWidgetModel model = binaryHandler.getModel();
            model.updateRss();
        }
    }
}
