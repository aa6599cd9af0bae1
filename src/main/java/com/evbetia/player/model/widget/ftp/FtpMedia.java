/*
 * A widget model for one remote image or video file that must be fetched into the local content
 * cache before it is shown. On the first init it checks the cache. If the cached copy is at least
 * as new as the entry and has the same length, it is used directly. Otherwise an
 * FtpBinaryUpdateHandler downloads the file. Either way, onMediaAvailable is called once the file
 * exists, so subclasses can react to it. The update methods stop working once loading is complete.
 */
package com.evbetia.player.model.widget.ftp;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.base.IVideoFile;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.MediaPreprocessUpdateHandler;
import com.evbetia.player.model.widget.base.IWebMedia;
import com.evbetia.player.model.widget.base.WidgetModel;

import java.io.File;
import java.util.Collections;
import java.util.List;

public abstract class FtpMedia extends WidgetModel<FtpMedia> implements IMediaFile, IWebMedia, IVideoFile {

    protected final String displayLabel;
    protected final String cachePrefix;
    protected final String cacheName;
    final           IFtpService ftpService;
    final           FtpEntry ftpEntry;
    final           FtpConnectionInfo ftpConnInfo;

    public FtpMedia(String displayLabel, String cachePrefix, FtpConnectionInfo ftpConnInfo, FtpEntry ftpEntry, IFtpService ftpService) {
        this.ftpConnInfo = ftpConnInfo;
        this.ftpEntry = ftpEntry;
        this.ftpService = ftpService;
        // The label shown to the user is the remote file name.
        this.displayLabel = ftpEntry.name;
        this.cachePrefix = cachePrefix;
        // The prefix keeps files of different owners apart, e.g. "p_" + "clip_100_5.mp4".
        this.cacheName = cachePrefix + ftpEntry.cacheName;
    }

    @Override
    public void init(int parentLoadIndex) {
        // Makes init run only once, so a second call does not create another handler or fire
        // onMediaAvailable again.
        if (isInitialized()) {
            return;
        }
        super.init(parentLoadIndex);
        if(getUpdateHandler() == null)
        {
            File media = getMedia();
            // Reuses the cache only when its modified timestamp is not older than the entry's and
            // its byte length equals the entry size; a partial or stale file leads to a download.
            if(media != null
                    && getCacheManager().getModifiedTimestamp(this.cacheName) >= ftpEntry.timestamp
                    && media.length() == ftpEntry.size) {
                IUpdateHandler<FtpMedia> updateHandler = new MediaPreprocessUpdateHandler<>(this, this.cacheName);
                setUpdateHandler(updateHandler);
                if(isLogTrace()) logTrace("media exists, using local for " + ftpConnInfo.toString() + "/" + ftpEntry.name);
                // In this branch the file is already present, so the hook fires right away during
                // init.
                onMediaAvailable(media);
            } else {
                // forceCacheReload is false; the anonymous subclass fires onMediaAvailable after a
                // successful load, but only if the cache now holds the file.
                setUpdateHandler(new FtpBinaryUpdateHandler(this, getCacheName(), false) {
                    @Override
                    public void onLoadSuccess(boolean modified, boolean oldCache) {
                        super.onLoadSuccess(modified, oldCache);
                        if(FtpMedia.this.getMedia() != null) {
                            FtpMedia.this.onMediaAvailable(FtpMedia.this.getMedia());
                        }
                    }
                });
            }
        }
    }

    /**
     * A hook called with the cached file from init or after a download; it does nothing by
     * default.
     */
    @SuppressWarnings("EmptyMethod")
    public void onMediaAvailable(File file) {
        /*override if needed*/
    }

    @Override
    public void runUpdate() {
        // The same guard appears in all three update methods, so a fully loaded file is never
        // fetched again.
        if(!isLoadComplete()) {
            super.runUpdate();
        }
    }

    @Override
    public void activateUpdate() {
        if(!isLoadComplete()) {
            super.activateUpdate();
        }
    }

    @Override
    public void activateUpdateIfExpired() {
        if(!isLoadComplete()) {
            super.activateUpdateIfExpired();
        }
    }

    public String getCacheName() {
        return cacheName;
    }

    @Override
    public File getMedia() {
        // Returns null when there is no cache name or the cache has no file under it yet.
        return getCacheName() != null ? getCacheManager().getCachedFileIfExists(getCacheName()) : null;
    }

    public IContentCacheManager getCacheManager() {
        return AppContext.getInstance().getCacheManager();
    }

    @Override
    public String getDisplayName() {
        return displayLabel;
    }

    public String getDisplayLabel() {
        return displayLabel;
    }

    public String getCachePrefix() {
        return cachePrefix;
    }

    public String getId() {
        return ftpEntry.id;
    }

    @Override
    public CharSequence getUrl() {
        // The URL is the entry id, which holds size and timestamp, so it changes whenever the
        // remote file does.
        return ftpEntry.id;
    }

    @Override
    public List<String> getCacheNames() {
        return Collections.singletonList(cacheName);
    }

    /**
     * Image defaults: silent, start and end at 0, and looping on.
     */
    @Override
    public float getSoundVolume() {
        return 0;
    }

    @Override
    public float getStart() {
        return 0;
    }

    @Override
    public float getEnd() {
        return 0;
    }

    @Override
    public boolean isLoopEnabled() {
        return true;
    }

    public static class FtpImage extends FtpMedia {
        public FtpImage(String displayLabel, String cachePrefix, FtpConnectionInfo ftpConnInfo, FtpEntry ftpEntry, IFtpService ftpService) {
            super(displayLabel, cachePrefix, ftpConnInfo, ftpEntry, ftpService);
        }

        @Override
        public MediaType getMediaType() {
            return MediaType.image;
        }
    }

    public static class FtpVideo extends FtpMedia implements IVideoFile {
        /**
         * These initial values are always overwritten by the constructor.
         */
        float soundVolume = 0.9f;
        boolean isLoopEnabled = true;

        public FtpVideo(String displayLabel, String cachePrefix, FtpConnectionInfo ftpConnInfo, FtpEntry ftpEntry, IFtpService ftpService, float soundVolume, boolean isLoopEnabled) {
            super(displayLabel, cachePrefix, ftpConnInfo, ftpEntry, ftpService);
            this.isLoopEnabled = isLoopEnabled;
            this.soundVolume = soundVolume;

        }

        @Override
        public float getSoundVolume() {
            return soundVolume;
        }

        @Override
        public float getStart() {
            return 0;
        }

        @Override
        public float getEnd() {
            return 0;
        }

        @Override
        public boolean isLoopEnabled() {
            return isLoopEnabled;
        }

        @Override
        public void onMediaAvailable(File file) {
            super.onMediaAvailable(file);
            // Only files with the extension "mp4", in any case, get a measured duration; other
            // videos keep their timeline duration.
            if(ftpEntry.ext.toLowerCase().equals("mp4")) {
                long duration = appContext.getMediaPreprocessor().getMediaDuration(file, appContext);
                if(duration > 0) {
                    // Subtracts 200 before scaling, e.g. 10200 gives (10200 - 200) / 1000 = 10.0;
                    // a duration of 0 or less leaves it unset.
                    setTimelineDuration((duration - 200) / 1000f);
                }
            }
        }

        @Override
        public MediaType getMediaType() {
            return MediaType.video;
        }
    }
}
