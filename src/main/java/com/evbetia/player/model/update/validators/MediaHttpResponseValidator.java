/*
 * Guards media downloads against wrong sizes, wrong types and running out of disk space. Before
 * connecting, it compares free space in the content cache directory with a size remembered from an
 * earlier attempt. After connecting, it requires a Content-Length, checks it against any expected
 * size, remembers it for the next attempt, and checks the content type against the file extension.
 */
package com.evbetia.player.model.update.validators;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.base.MediaType;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.commons.io.FilenameUtils;

public class MediaHttpResponseValidator extends HttpResponseValidatorBase {

    IAppContext appContext;
    IContentCacheManager cacheManager;
    Long dataSize;

    public MediaHttpResponseValidator(Long dataSize) {
        this.appContext = AppContext.getInstance();
        this.cacheManager = appContext.getCacheManager();
        // Null, zero and negative sizes all mean there is no expected size, so the equality check
        // after connect is skipped.
        if (dataSize != null && dataSize > 0) {
            this.dataSize = dataSize;
        } else {
            this.dataSize = null;
        }
    }

    @Override
    public void validateBeforeConnect(String cacheName, String sizeCacheName) throws IOException {
        if (cacheManager.isCached(sizeCacheName)) {
            try {
                long cachedSize = Long.parseLong(cacheManager.getCachedString(sizeCacheName));
                if (cacheManager.getContentCacheDir().getFreeSpace() < cachedSize) {
                    throw new IOException("not enough free space to download file " + cacheName + "; file size is fetched from size cache: " + cachedSize);
                }
            } catch (NumberFormatException e) {
                // An unparsable cached size is dropped, which lets the download go ahead and the
                // size be stored again after connect.
                cacheManager.remove(sizeCacheName);
            }
        }
    }

    @Override
    public void validateAfterConnect(HttpURLConnection connection, String cacheName, String sizeCacheName) throws IOException {
        long loadSize = connection.getContentLength();
        // getContentLength gives -1 when the length is unknown or too large for an int, and both
        // cases are rejected.
        if (loadSize == -1) {
            throw new IOException("'content-length' header is not present for remote file " + cacheName);
        }
        if (dataSize != null && loadSize != dataSize) {
            throw new IOException("content size is not equal to expected data size, fetched from playlist item info/media widget info: " + loadSize + " != " + dataSize);
        }
        // The size is stored before the free-space check, so a download refused here is refused by
        // validateBeforeConnect next time without connecting.
        cacheManager.store(sizeCacheName, Long.toString(loadSize));
        if (loadSize > cacheManager.getContentCacheDir().getFreeSpace()) {
            throw new IOException("not enough free space to download file " + cacheName);
        }
        String extension = FilenameUtils.getExtension(cacheName);
        String allowedType = null;
        if (MediaType.isImageFileExtension(extension)) {
            allowedType = "image/";
        }
        // This runs after the image check, so an extension that MediaType counts as both image and
        // video ends up requiring "video/".
        if (MediaType.isVideoFileExtension(extension)) {
            allowedType = "video/";
        }
        if (allowedType != null) {
            validateContentType(connection, allowedType);
        } else {
            AppContext.logger().debug(this, "cannot check content-type of " + cacheName + ": the extension is unknown");
        }
    }
}
