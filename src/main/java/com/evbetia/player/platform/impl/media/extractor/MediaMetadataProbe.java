/*
 * Reads file metadata with MediaMetadataRetriever, fed through MediaExtractorSource, to tell
 * whether a file has a picture track and how long it plays. Both methods close the data source and
 * release the retriever before returning or throwing.
 */
package com.evbetia.player.platform.impl.media.extractor;

import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.evbetia.player.app.conf.IAndroidAppContext;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class MediaMetadataProbe {

    /**
     * Returns true for video, or for an image on API 28 and later, and false for audio only. It
     * throws IOException when none of these is reported, and FileNotFoundException when the file
     * cannot be read.
     */
    public static boolean hasVideoTrack(File sourceFile, IAndroidAppContext androidAppContext) throws IOException {
        if (!sourceFile.canRead()) throw new FileNotFoundException("Unable to read " + sourceFile);
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

        try (Closeable fd = MediaExtractorSource.setSource(mediaMetadataRetriever, sourceFile)) {
                String hasVideo = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                // A missing, blank or "no" value counts as absent. Any other value counts as
                // present.
                boolean noData = hasVideo == null || StringUtils.isBlank(hasVideo) || "no".equals(hasVideo);
                if (noData && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)) {
                    hasVideo = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_IMAGE);
                    noData = hasVideo == null || StringUtils.isBlank(hasVideo) || "no".equals(hasVideo);
                }
                if (noData) {//check if audio exists
                    hasVideo = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
                    if (hasVideo == null || StringUtils.isBlank(hasVideo) || "no".equals(hasVideo)) {
                        throw new IOException("corrupted file or unsupported video format");
                    } else return false;
                }
                return true;
        } finally {
            mediaMetadataRetriever.release();
        }
    }

    /**
     * Returns the duration in milliseconds as Android reports it. Any failure returns 0, including
     * a missing value, since parsing null throws and is caught.
     */
    public static long getMediaDuration(File mediaFile, IAndroidAppContext androidAppContext) {
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try (Closeable fd = MediaExtractorSource.setSource(mediaMetadataRetriever, mediaFile)) {
                String timeStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                return Long.parseLong(timeStr);
            } finally {
                mediaMetadataRetriever.release();
            }
        } catch (Exception e) {
            androidAppContext.getLogger().debug(MediaMetadataProbe.class, "error extracting duration from " + mediaFile, e);
            return 0;
        }
    }
}
