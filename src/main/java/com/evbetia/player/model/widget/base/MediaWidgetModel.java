/*
 * Base for widgets that show one media file identified by mediaKey. Init names a cache entry from
 * the key and picks an update handler. If the file is not cached yet, or a subclass forces it, the
 * handler is an HTTP download checked against dataSize, or a never-completing notifier with an
 * error text when the key is unusable. If the file is already cached, a preprocess handler is used
 * instead. Update calls are skipped once loading has completed.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.base.IMediaElement;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.MediaPreprocessUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.update.validators.MediaHttpResponseValidator;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class MediaWidgetModel<Model extends MediaWidgetModel<Model>> extends WidgetModel<Model> implements IMediaElement, IMediaFile
{
    @Expose
    public int dataSize;
    @Expose
    public String mediaKey;
    @Expose
    public String mediaType;
    @Expose
    public String horizontalAlign;
    @Expose
    public String verticalAlign;

    /**
     * Cache entry name, "media." followed by the key; getMedia looks the file up by this name.
     */
    String cacheName;

    @Override
    public String getMediaKey()
    {
        return mediaKey;
    }
    @Override
    public void init(int itemIndex)
    {
        if (isInitialized())
            return;
        super.init(itemIndex);
        // The cache name is set only when no handler exists yet, and always before
        // initUpdateHandler runs.
        if (getUpdateHandler() == null)
        {
            cacheName = "media." + getMediaKey();
            initUpdateHandler();
        }
    }

    public void initUpdateHandler()
    {
        // A missing cached file means it still has to be downloaded; an existing one only needs
        // preprocessing.
        if(getMedia() == null || forceLoadHandler())
        {
            String key = getMediaKey();
            IUpdateHandler handler;
            // keys of three characters or fewer are treated as invalid
            if(StringUtils.isBlank(key) || key.length() <= 3)
            {
                // Reports itself as never completely loaded, so the widget keeps showing the error
                // text rather than treating the media as ready.
                NotifyUpdateHandler<Model> notifyHandler = new NotifyUpdateHandler<Model>((Model) this) {
                    @Override
                    public boolean isCompletelyLoaded() {
                        return false;
                    }
                };
                handler = notifyHandler;
                if(StringUtils.isBlank(key))
                    notifyHandler.setErrorText("Media deleted");
                else
                    notifyHandler.setErrorText("Media bad key");
                
                logError(getDisplayName(), new Exception("Invalid media key"));
            }
            else
                handler = HttpBinaryUpdateHandler.createSharedHandler(this, AppContext.getInstance().getCreativeUrl(key), cacheName,
                        new MediaHttpResponseValidator(Long.valueOf(dataSize)));
            setUpdateHandler(handler);
        }
        else
        {
            setUpdateHandler(new MediaPreprocessUpdateHandler<Model>((Model) this, cacheName));
        }
    }
    
    public boolean forceLoadHandler()
    {
        return false;
    }
    
    @Override
    public void runUpdate()
    {
        // Once loading has completed, update requests are ignored; the same check guards the two
        // activation methods below.
        if (!isLoadComplete())
            super.runUpdate();
    }

    @Override
    public void activateUpdate()
    {
        if (!isLoadComplete())
            super.activateUpdate();
    }

    @Override
    public void activateUpdateIfExpired()
    {
        if (!isLoadComplete())
            super.activateUpdateIfExpired();
    }
    
    @Override
    public File getMedia()
    {
        File cachedFile = AppContext.getInstance().getCacheManager().getCachedFileIfExists(cacheName);
        return cachedFile;
    }

    @Override
    public long getDataSize()
    {
        return dataSize;
    }

    public void performUpdate() {}

    @Override
    public String getDisplayName()
    {
        // Uses the key's file extension, so "clip.mp4" gives "mp4"; with no extension it uses the
        // class name without "WidgetModel" in lower case, so a class named ImageWidgetModel gives
        // "image".
        String itemName = "";
        if(getMediaKey() != null)
            itemName = FilenameUtils.getExtension(getMediaKey());
        if(StringUtils.isBlank(itemName))
            itemName =  getClass().getSimpleName().replace("WidgetModel", "").toLowerCase();
        return itemName;
    }

    public String getHorizontalAlign()
    {
        return horizontalAlign;
    }

    public String getVerticalAlign()
    {
        return verticalAlign;
    }

    @Override
    public void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot) {
        ModelElement.addDownloadStatus(downloadStatusSnapshot, mediaKey, this);
    }
}
