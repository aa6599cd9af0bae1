/*
 * Downloads a video from a templated URL into the cache and serves it as an IVideoFile. init
 * evaluates the URL template once, and on that first result and on every later template change
 * setVideoExpandedUrl normalises the URL, derives a cache name, moves a file cached under the
 * older extensionless name and installs a fresh HttpBinaryUpdateHandler. getMedia then reads the
 * file back by that cache name.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.IVideoFile;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.util.FileExtensionExtractorKt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;

public class WebVideoWidgetModel extends WidgetModel<WebVideoWidgetModel> implements IVideoFile {
    @Expose
    private String videoUrl;
    @Expose
    private float start;
    @Expose
    private float end;
    @Expose
    private Float soundVolume;
    @Expose
    private boolean isLoopEnabled = true;
    @Expose
    private Integer refreshInterval;
    @Expose
    private boolean useVideoTimeForCreativeDuration;

    private String videoExpandedUrl;

    private final List<TemplateEngine.ITemplate> templates = new ArrayList<>();
    private String cacheName;

    @Override
    public void init(int order) {
        super.init(order);
        // Only an init that finds no handler evaluates the template; setVideoExpandedUrl installs
        // one, so later init calls skip this step.
        if (getUpdateHandler() == null) {
            setVideoExpandedUrl(evaluateTemplate(videoUrl, getTemplateChangeListener(), templates));
        }
    }

    @Override
    public float getSoundVolume() {
        // Divides the stored value by 100, e.g. 50 becomes 0.5; a null or NaN value yields -1
        // instead.
        return soundVolume == null || Float.isNaN(soundVolume)
                ? -1
                : soundVolume / 100;
    }

    @Override
    public float getStart() {
        return start;
    }

    @Override
    public float getEnd() {
        return end;
    }

    @Override
    public boolean isLoopEnabled() {
        // Looping is forced off whenever the video's own length sets the creative duration.
        return useVideoTimeForCreativeDuration
                ? false
                : isLoopEnabled;
    }

    @Override
    public File getMedia() {
        return getCacheName() != null
                ? AppContext.getInstance().getCacheManager().getCachedFileIfExists(getCacheName())
                : null;
    }

    private void setVideoExpandedUrl(String videoUrl) {
        // Validate.notNull throws a NullPointerException if the template yields null; an unchanged
        // URL returns early and keeps the current handler and cache name.
        Validate.notNull(videoUrl);
        if (videoUrl.equals(this.videoExpandedUrl)) {
            return;
        }
        if (!videoUrl.startsWith("http")) {
            videoUrl = "http://" + videoUrl;
        }
        videoExpandedUrl = videoUrl;
        // Stops updates of the current handler before it is replaced; the template listener
        // switches updates back on after this method returns.
        this.deactivateUpdate();

        // The cache name is webVideo, a separator, the name createCacheName derives from the URL,
        // a dot and the URL's file extension.
        cacheName = "webVideo" + File.separator + HttpBinaryUpdateHandler.createCacheName(videoUrl) + "." + FileExtensionExtractorKt.getFileExtension(videoUrl);
        // Must follow the cacheName assignment, because the rename target is looked up by the new
        // name.
        renameOldCacheFile(videoUrl);
        HttpBinaryUpdateHandler<WebVideoWidgetModel> videoHandler = new HttpBinaryUpdateHandler<>(this, videoUrl, cacheName, true, null);
        videoHandler.setInterruptOnDeactivate(false);
        int refreshMs = WebImageWidgetModel.getMediaRefreshInterval(refreshInterval, this);
        // A refresh interval of zero or less leaves the handler's own default interval in place.
        if (refreshMs > 0) {
            videoHandler.setUpdateInterval(refreshMs);
        }
        setUpdateHandler(videoHandler);
    }

    private void renameOldCacheFile(String videoUrl) {
        final String oldCacheName = "webVideo" + File.separator + HttpBinaryUpdateHandler.createCacheName(videoUrl);

        File oldCacheFile = appContext.getCacheManager().getCachedFileIfExists(oldCacheName);
        File newFile = appContext.getCacheManager().getCachedFile(cacheName);

        if (oldCacheFile != null && oldCacheFile.exists()) {
            oldCacheFile.renameTo(newFile);
        }
    }

    private String getCacheName() {
        return cacheName;
    }

    private TemplateEngine.ITemplateListener getTemplateChangeListener() {
        return new TemplateChangeListener() {
            @Override
            public void onContentChange(CharSequence content) {
                WebVideoWidgetModel.this.setVideoExpandedUrl(content.toString());
                // setVideoExpandedUrl deactivated updates, so they are switched back on here once
                // the new handler is installed.
                WebVideoWidgetModel.this.activateUpdate();
            }
        };
    }

    public boolean useVideoTimeForCreativeDuration() {
        return useVideoTimeForCreativeDuration;
    }
}
