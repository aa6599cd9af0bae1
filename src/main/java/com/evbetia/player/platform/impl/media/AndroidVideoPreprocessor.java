/*
 * Prepares a still frame for each cached video so that video transitions can use it, and reports
 * how long a media file plays. processMedia stops early when the transition mode is OFF, when the
 * cache name is not a video name, or when the file is not in the cache. Otherwise it asks
 * FrameManager for a FrameLoader, reuses the frame image if it is already cached or extracts a new
 * one, and reports the frame's cache name to the caller through additionalCacheEntries.
 * getMediaDuration picks its source by file extension: video metadata through MediaMetadataProbe,
 * or the configured image play duration.
 */
package com.evbetia.player.platform.impl.media;

import android.graphics.Bitmap;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.IMediaProcessor;
import com.evbetia.player.platform.IOfflineSupport;
import com.evbetia.player.platform.impl.media.extractor.MediaMetadataProbe;
import com.evbetia.player.platform.impl.ui.view.video.VideoTransitionMode;
import com.evbetia.player.util.ObservableLatch;

import java.io.File;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

public class AndroidVideoPreprocessor extends Loggable implements IMediaProcessor {
    @Override
    public void processMedia(IAppContext appContext, ObservableLatch interruptedSignal, String cacheName, Set<String> additionalCacheEntries) {
        //do not use transitions and frame buffers
        if (((AndroidAppContext)appContext).getVideoTransitionMode().equals(VideoTransitionMode.OFF)) return;
        //check if cache name supports transitions
        if (!FrameManager.isFrameSupported(cacheName)) return;
        //check if file exists
        IContentCacheManager cacheMgr = appContext.getCacheManager();
        // getCachedFileIfExists returns null when the file is missing, so processMedia logs the
        // miss and returns without creating a loader.
        File filePath = cacheMgr.getCachedFileIfExists(cacheName);
        if (filePath == null) {
            appContext.getLogger().info(this, "processMedia: " + cacheName + " does not exist");
            return;
        }
        FrameManager frameManager = new FrameManager();
        FrameLoader frameLoader = frameManager.createFrameLoader(filePath, 0);
        if (frameLoader.cacheImageExists()) {
            // The caller learns of the frame image only through additionalCacheEntries, so the
            // frame's cache name is added whether it was already cached or newly extracted.
            additionalCacheEntries.add(frameLoader.getCacheName());
            if (isLogTrace()) logTrace("FrameLoader  preparing video frame: already cached " + cacheName);
        } else {
            if (isLogTrace()) logTrace("FrameLoader preparing video frame " + cacheName);
            try {
                // The interrupt signal is passed down so extraction can stop early. A false result
                // means no video frame was found, and nothing is added in that case.
                if (frameLoader.extractFrames(interruptedSignal)) {
                    Bitmap bm = frameLoader.getBitmap();
                    if (bm != null) {
                        additionalCacheEntries.add(frameLoader.getCacheName());
                    } else {
                        logInfo("FrameLoader can't prepare cached video frame, no image extracted " + cacheName);
                    }
                } else {
                    logTrace("file does not contain a video frame " + cacheName);
                }
            } catch (Throwable e) {
                // A failure seen after the interrupt signal is set counts as an abort and is only
                // traced. Any other failure is logged and also shown to the user as a system
                // message.
                if (!interruptedSignal.isSet()) {
                    logError("FrameLoader error preparing cached video frame " + cacheName, e);
                    appContext.displaySystemMessage(null, "Error extracting video data, video or transitions may work incorrectly " + cacheName, 0xffff0000);
                } else if (isLogTrace()) {
                    logTrace("FrameLoader media preprocess is aborted " + cacheName + " " + e);
                }
            }
        }
        // Every Throwable above is caught, so once the loader exists this release runs on every
        // path.
        frameLoader.release(true);
    }

    @Override
    public long getMediaDuration(File filePath, IAppContext appContext) {
        String fileExt = FilenameUtils.getExtension(filePath.toString());
        long duration = 0;
        // Video duration comes from the file's metadata, which Android reports in milliseconds. A
        // value of zero or less is only warned about and is still returned.
        if (MediaType.isVideoFileExtension(fileExt)) {//read file duration info
            duration = MediaMetadataProbe.getMediaDuration(filePath,(IAndroidAppContext)appContext);
            if (duration <= 0)
                appContext.getLogger().warn(this, "video duration is not supported for *." + fileExt + ": " + filePath);
        } else if (MediaType.isImageFileExtension(fileExt)) { //assign image play duration
            // Images get the imagePlayDuration setting, 10 unless configured. Any other extension
            // keeps the initial 0.
            duration = IOfflineSupport.OfflineSettings.getImagePlayDuration(appContext);
        } else appContext.getLogger().debug(this, "no duration available for file type " + filePath);
        return duration;
    }
}
