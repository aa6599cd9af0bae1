/*
 * Opens a file through a FileInputStream and hands its descriptor to a MediaExtractor or
 * MediaMetadataRetriever, returning the holder as a Closeable. The caller owns that Closeable, and
 * closing it releases the descriptor the extractor was given.
 */
package com.evbetia.player.platform.impl.media.extractor;

import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

class MediaExtractorSourceFileFactory implements MediaExtractorSource.MediaExtractorSourceFactory {
    public MediaExtractorSourceFileFactory() {}

    @Override
    public Closeable setSource(MediaExtractor extractor, File source) throws IOException {
        // Opening the stream here throws IOException if the file cannot be read.
        MediaFileDescriptorSource fileDescriptorSource = new MediaFileDescriptorSource(source);
        extractor.setDataSource(fileDescriptorSource.fd);
        return fileDescriptorSource;
    }

    @Override
    public Closeable setSource(MediaMetadataRetriever extractor, File source) throws IOException {
        MediaFileDescriptorSource fileDescriptorSource = new MediaFileDescriptorSource(source);
        extractor.setDataSource(fileDescriptorSource.fd);
        return fileDescriptorSource;
    }

    /**
     * Keeps the stream and its descriptor together so the stream stays referenced while the
     * descriptor is in use.
     */
    public static class MediaFileDescriptorSource implements Closeable {
        public final FileInputStream inputStream;
        public final FileDescriptor fd;

        public MediaFileDescriptorSource(File source) throws IOException {
            inputStream = new FileInputStream(source);
            fd = inputStream.getFD();
            // An invalid descriptor is reported as IOException, the same error as a failed open.
            if (!fd.valid()) {
                throw new IOException("descriptor is not valid for " + source);
            }
        }

        @Override
        public void close() throws IOException {
            // Closing the stream also closes fd, the descriptor the extractor or retriever was
            // given.
            inputStream.close();
        }
    }
}
