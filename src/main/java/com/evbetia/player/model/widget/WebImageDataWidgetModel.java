/*
 * Image widget whose picture is embedded in a data URL. init checks the prefix and image subtype
 * and derives a cache file name from the whole URL. The handler it installs then decodes the
 * Base64 payload into that cache file, marks the load complete and turns off further updates.
 * getMedia returns that file once the first update has succeeded.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.Validate;

public class WebImageDataWidgetModel extends WidgetModel<WebImageDataWidgetModel> implements IMediaFile {
    @Expose public String imageUrl;
    
    String cacheName;
    String dataPrefix;
    private File media;
    
    /**
     * Group 1 is the full prefix including the comma and group 2 is the subtype;
     * data:image/png;base64, gives png.
     */
    final static Pattern dataPattern = Pattern.compile("(data:image/([^;]+);base64,).*");
    
    @Override
    public void init(int order) {
        super.init(order);
        if (getUpdateHandler() == null) {
            // Setup runs only when no handler exists, and any failed Validate check throws out of
            // init.
            Validate.notBlank(imageUrl, "empty image data url");
            Validate.isTrue(imageUrl.startsWith("data:"), "invalid data url");
            // The pattern ends in .*, so only the prefix has to survive the shortening.
            Matcher m = dataPattern.matcher(Strings.ellipsis(imageUrl, 40));
            Validate.isTrue(m.matches(), "invalid image data url");
            dataPrefix = m.group(1);
            String ext = m.group(2);
            Validate.isTrue(MediaType.imageExt.contains(ext), "unrecognized extension " + ext);
            // The name is derived from the whole URL, payload included, and takes the subtype as
            // its extension, for example data-name.png under webImage.
            cacheName = "webImage" + File.separator + "data-" + HttpBinaryUpdateHandler.createCacheName(imageUrl) + "." + ext;
            setUpdateHandler(new NotifyUpdateHandler<WebImageDataWidgetModel>(this, cacheName, true, false) {
                @Override
                public void performUpdate() {
                    try {
                        prepareImageData();
                        this.setLoadComplete(true);
                        dispatchUpdate(ModelUpdateInfo.LOAD_COMPLETE);
                    } catch (Exception ex) {
                        dispatchFailure("error loading inline image data", ex);
                    } finally {
                        // Updates are turned off whether decoding succeeded or failed, so this
                        // handler does not retry.
                        this.enableUpdateSupport(false);
                    }
                }
            });
        }
    }
    
    private void prepareImageData() throws IOException {
        IContentCacheManager cacheManager = appContext.getCacheManager();
        File imageFile = cacheManager.getCachedFile(cacheName);
        // An existing cache file is reused without decoding, and imageUrl is then kept.
        if (!imageFile.exists()) {
            // Writes to a .tmp file and renames it afterwards, so the final name appears only
            // after a full write; on any error the tmp file is deleted and an IOException is
            // raised.
            File imageTmpFile = cacheManager.getCachedFile(cacheName + ".tmp");
            try {
                // The payload is everything after the matched prefix, such as after
                // data:image/png;base64,.
                FileUtils.writeByteArrayToFile(imageTmpFile, Strings.base64Decode(imageUrl.substring(dataPrefix.length())));
                if (!imageTmpFile.renameTo(imageFile)) {
                    throw new IOException("can't rename file");
                }
            } catch (Exception ex) {
                imageTmpFile.delete();
                throw new IOException("error saving inline image data", ex);
            }
            // The large payload string is released once it is stored on disk.
            imageUrl = null;
        }
        this.media = imageFile;
    }

    @Override
    public File getMedia() {
        return media;
    }
}
