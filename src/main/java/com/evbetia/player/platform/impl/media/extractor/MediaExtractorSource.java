/*
 * Static entry point that attaches a file to a MediaExtractor or MediaMetadataRetriever through
 * one shared factory. The caller gets back a Closeable and must close it once finished with the
 * extractor.
 */
package com.evbetia.player.platform.impl.media.extractor;

import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class MediaExtractorSource {

    public interface MediaExtractorSourceFactory {

        Closeable setSource(MediaExtractor extractor, File sourceFile) throws IOException;

        Closeable setSource(MediaMetadataRetriever extractor, File sourceFile) throws IOException;
    }

    /**
     * A single factory instance, created when the class loads, serves every call.
     */
    public static final MediaExtractorSourceFactory sourceFactory = new MediaExtractorSourceDataFactory();

    public static Closeable setSource(MediaExtractor extractor, File sourceFile) throws IOException {
        return sourceFactory.setSource(extractor, sourceFile);
    }

    public static Closeable setSource(MediaMetadataRetriever extractor, File sourceFile) throws IOException {
        return sourceFactory.setSource(extractor, sourceFile);
    }

}
