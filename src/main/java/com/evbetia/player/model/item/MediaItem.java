/*
 * Base for playlist items backed by a single downloaded media file, cached under media. plus the
 * media key. init chooses the update handler once. If the cached file exists, no forced reload is
 * requested and its signature checks out, only a local preprocess handler is used; otherwise a
 * shared HTTP binary handler downloads the file and validates it against dataSize. preload runs
 * init and then the inherited runUpdate directly. The runUpdate and activation overrides do
 * nothing once loading has completed.
 */
package com.evbetia.player.model.item;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.MediaPreprocessUpdateHandler;
import com.evbetia.player.model.update.validators.MediaHttpResponseValidator;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public abstract class MediaItem<Model extends PlaylistItem<Model>> extends PlaylistItem<Model> implements IMediaFile {

    public static final String CACHE_PREFIX = "media.";

    /**
     * Set in init only when no handler is set yet; getMedia and getDownloadStatus read it.
     */
    String cacheName;

    @Expose public Long dataSize;        // if defined, needs to be equal to the downloaded content size

    @Override
    public void init(int order) {
        if (!isInitialized()) {
            super.init(order);

            // If a handler is already set, none is created and cacheName keeps its current value.
            if (getUpdateHandler() == null) {
                cacheName = CACHE_PREFIX + getMediaKey();

                // getMedia reads cacheName, so cacheName must be assigned first. The signature is
                // checked only for a file that exists and is not being force-reloaded.
                boolean isFileNotAvailable = getMedia() == null || forceLoadHandler();
                boolean isInvalidFileSignature = !isFileNotAvailable && !appContext.getCacheManager().checkFileSignature(cacheName);

                if (!isFileNotAvailable && !isInvalidFileSignature) {
                    // local file exists, just do preprocess
                    if (AppContext.logger().isTrace(this)) logTrace("media exists, using local for " + getMediaKey());
                    setUpdateHandler(new MediaPreprocessUpdateHandler<Model>((Model) this, cacheName));
                } else {

                    if (isInvalidFileSignature) {
                        logTrace("media exists, but the signature is incorrect, rejecting: " + getMediaKey());
                    }

                    // A null or non-positive dataSize only logs a warning; the validator still
                    // receives the value as it is.
                    if (dataSize == null || dataSize <= 0) {
                        // this is a noncritical warning
                        logWarning("media size is not received from the server, the size check is off");
                    }

                    // no file or not processed, start loading
                    IUpdateHandler<Model> handler = HttpBinaryUpdateHandler.createSharedHandler(
                            (Model) this,
                            AppContext.getInstance().getCreativeUrl(getMediaKey()),
                            cacheName, new MediaHttpResponseValidator(dataSize));

                    // The handler comes from createSharedHandler with the creative URL for the
                    // media key and a MediaHttpResponseValidator built from dataSize.
                    setUpdateHandler(handler);
                }
            }
        }
    }

    @Override
    public void preload(int order) {
        if (!isInitialized()) {
            super.preload(order);

            init(order);
            // Calls the inherited runUpdate directly, so this class's isLoadComplete check is not
            // applied here.
            super.runUpdate();
        }
    }

    public boolean forceLoadHandler() {
        // Returns the test flag; when it is true, init ignores an existing cached file and
        // downloads it again.
        return AppContext.TEST_FORCE_CACHED_RELOAD;
    }

    @Override
    public void runUpdate() {
        // Once loading is complete, later update and activation requests are ignored.
        if (!isLoadComplete()) {
            super.runUpdate();
        }
    }

    @Override
    public void activateUpdate() {
        if (!isLoadComplete()) {
            super.activateUpdate();
        }
    }

    @Override
    public void activateUpdateIfExpired() {
        if (!isLoadComplete()) {
            super.activateUpdateIfExpired();
        }
    }

    @Override
    public File getMedia() {
        // A null result means no cached file exists, which init treats as unavailable.
        return AppContext.getInstance().getCacheManager().getCachedFileIfExists(cacheName);
    }

    // media items perform no update here
    public void performUpdate() {
    }

    @Override
    public String getDisplayName() {
        // For example, media key clip.mp4 gives "mp4 (" followed by the inherited name and ")".
        return FilenameUtils.getExtension(getMediaKey()) + " (" + super.getDisplayName() + ")";
    }

    @Override
    public void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot) {
        ModelElement.addDownloadStatus(downloadStatusSnapshot, cacheName, this);
    }
}
