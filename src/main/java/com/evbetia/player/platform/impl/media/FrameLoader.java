/*
 * Produces and reloads a still image of a video at a fixed position, used as the cover before
 * playback. extractFrames decodes the frame with MediaMetadataRetriever, writes it as a JPEG
 * beside the video and keeps it as the current bitmap. loadCachedCover instead decodes that JPEG
 * from disk. Both share the bitmap field, which release drops, recycling it only when asked.
 */
package com.evbetia.player.platform.impl.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.platform.impl.media.extractor.MediaExtractorSource;
import com.evbetia.player.util.ObservableLatch;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Extracts one frame of a video file to a cached image beside the video, and loads that image
 * back as the cover shown before the video plays.
 */
public class FrameLoader {
    public final File videoFile;
    /** position of the frame in ms */
    public final long showAt;

    private Bitmap bitmap;

    public FrameLoader(File videoFile, long showAt) {
        this.videoFile = videoFile;
        this.showAt = showAt;
    }

    public long getTargetPosition() {
        return showAt;
    }

    /**
     * @return the cache entry name of the frame image, e.g. "abc.mp4.frame0.jpg"
     */
    public String getCacheName() {
        // For example, video "clip.mp4" with showAt 2500 gives "clip.mp4.frame2500.jpg", so frames
        // at different positions get distinct names.
        return videoFile.getName() + ".frame" + showAt + ".jpg";
    }

    public File getCacheImage() {
        return new File(videoFile.getParentFile(), getCacheName());
    }

    public boolean cacheImageExists() {
        return getCacheImage().exists();
    }

    /**
     * Extracts the frame at the target position and writes it to the cache image.
     *
     * @param interruptedSignal set when the work is to be given up
     * @return false when the file has no video frame
     */
    public boolean extractFrames(ObservableLatch interruptedSignal) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // try-with-resources closes the source before the finally block releases the retriever, on
        // every exit path.
        try (Closeable source = MediaExtractorSource.setSource(retriever, videoFile)) {
            String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            // A missing has-video value counts as no video.
            if (hasVideo == null || "no".equals(hasVideo)) {
                return false;
            }
            // The position is in ms, but the retriever takes microseconds, so 2500 ms becomes
            // 2,500,000. CLOSEST_SYNC returns the nearest sync frame, which can differ from the
            // exact time.
            Bitmap frame = retriever.getFrameAtTime(showAt * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) {
                // If there is no frame at that time, the method still returns true, but no cache
                // image is written and the bitmap is left as it was.
                return true;
            }
            // Checked after the slow decode; the frame is recycled before throwing so it is not
            // kept in memory.
            if (interruptedSignal != null && interruptedSignal.isSet()) {
                frame.recycle();
                throw new IOException("frame extraction interrupted for " + videoFile.getName());
            }
            writeCacheImage(frame);
            // The previous bitmap is recycled only after the new image is on disk, and then
            // replaced by the new frame.
            release(true);
            bitmap = frame;
            return true;
        } finally {
            retriever.release();
        }
    }

    private void writeCacheImage(Bitmap frame) throws IOException {
        File target = getCacheImage();
        // Encoding to a .tmp file and then renaming means a reader never sees a half-written cache
        // image.
        File tmp = new File(target.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            if (!frame.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("cannot encode frame of " + videoFile.getName());
            }
        }
        if (!tmp.renameTo(target)) {
            tmp.delete();
            throw new IOException("cannot write " + target);
        }
    }

    /**
     * Loads the cached frame image as the bitmap (null when it is missing or cannot be decoded).
     */
    public void loadCachedCover() {
        File image = getCacheImage();
        if (image.exists()) {
            Bitmap loaded = BitmapFactory.decodeFile(image.getPath());
            if (loaded == null) {
                AppContext.logger().warn(this, "cannot decode cached frame " + image);
            }
            bitmap = loaded;
        } else {
            bitmap = null;
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Drops the bitmap without recycling it (it may have been handed on)
     */
    public void release() {
        release(false);
    }

    /**
     * @param recycle true to recycle the bitmap as well
     */
    public void release(boolean recycle) {
        if (recycle && bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }
}
