/*
 * Feeds files to Android media extractors through a MediaDataSource that serves up to the first
 * 256 KiB from memory and everything else from a RandomAccessFile. Each setSource opens such a
 * source, gives it to the extractor and returns it as the Closeable. If the extractor rejects it,
 * the source is closed and the exception is rethrown. Reads stop once the thread that opened the
 * source, or the thread doing the read, is interrupted, so an interrupted preparation makes the
 * extractor give up.
 */
package com.evbetia.player.platform.impl.media.extractor;

import android.annotation.SuppressLint;
import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

/**
 * The MediaDataSource class and the setDataSource overloads that take it require API level 23.
 */
@SuppressLint("NewApi")
class MediaExtractorSourceDataFactory implements MediaExtractorSource.MediaExtractorSourceFactory {

    @Override
    public Closeable setSource(MediaExtractor extractor, File sourceFile) throws IOException {
        MediaFileDataSource mediaFDS = new MediaFileDataSource(sourceFile);
        try {
            extractor.setDataSource(mediaFDS);
        } catch (IOException | RuntimeException e) {
            mediaFDS.close();
            throw e;
        }
        return mediaFDS;
    }

    /**
     * Only RuntimeException is caught here, since this retriever overload declares no checked
     * exception.
     */
    public Closeable setSource(MediaMetadataRetriever extractor, File sourceFile) throws IOException {
        MediaFileDataSource mediaFDS = new MediaFileDataSource(sourceFile);
        try {
            extractor.setDataSource(mediaFDS);
        } catch (RuntimeException e) {
            mediaFDS.close();
            throw e;
        }
        return mediaFDS;
    }

    /* File based data source: the start of the file is kept in memory,
     * reads fail once the creating thread has been interrupted
     */
    public static class MediaFileDataSource extends MediaDataSource {
        public static final int START_BUF_MAX_SIZE = 1024 * 256;
        public final File file;
        public final long fileSize;
        public final RandomAccessFile accessFile;
        public final int startBufferLen;
        public final byte[] startBuffer;
        public final WeakReference<Thread> creatorThreadRef;
        public boolean wasInterrupted = false;
        public int interruptedReadCount = 0;

        /**
         * The start buffer is filled right away, so a file under 256 KiB ends up entirely in
         * memory. For example, a 100 000-byte file gives a 100 000-byte buffer, while a 1 MB file
         * gives 262 144 bytes. The creating thread is held weakly.
         */
        public MediaFileDataSource(File file) throws IOException {
            this.file = file;
            this.accessFile = new RandomAccessFile(file, "r");
            this.fileSize = accessFile.length();
            this.startBufferLen = (int) Math.min(START_BUF_MAX_SIZE, fileSize);
            this.startBuffer = new byte[startBufferLen];
            accessFile.seek(0);
            readFullBuffer(accessFile, startBuffer);
            creatorThreadRef = new WeakReference<>(Thread.currentThread());
        }

        /**
         * Keeps reading until the buffer is full or a read returns 0 or less, then throws if it
         * came up short. A zero-length buffer passes because total 0 equals length 0.
         */
        public static void readFullBuffer(RandomAccessFile accessFile, byte[] buffer) throws IOException {
            int bufLen = buffer.length;
            int rd = accessFile.read(buffer), total = rd;
            while (total < bufLen && rd > 0) {
                if ((rd = accessFile.read(buffer, total, bufLen - total)) > 0) total += rd;
            }
            if (total != bufLen) throw new IOException("can not read full buffer " + accessFile + " read=" + total + " expected" + bufLen);
        }

        /** returns -1 if reading was interrupted or at end of file **/
        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
            // wasInterrupted is sticky. Once the creating thread is interrupted or gone, or close
            // has cleared the reference, every later read fails. An interrupt on the current
            // thread fails only that read.
            Thread creatorThread =  creatorThreadRef.get();
            wasInterrupted |= creatorThread == null || creatorThread.isInterrupted();
            if (!wasInterrupted && !Thread.currentThread().isInterrupted()) {
                // Memory serves a read only when the whole range fits in the buffer. For example,
                // position 262 000 with size 1 000 ends at 263 000, which is past 262 144, so it
                // is read from the file instead.
                if (size + position <=startBufferLen) {
                    System.arraycopy(startBuffer, (int)position, buffer, offset, size);
                    return size;
                } else {
                    accessFile.seek(position);
                    return accessFile.read(buffer, offset, size);
                }
            } else if (interruptedReadCount++ < 16) return -1;
            throw new IOException(getClass().getSimpleName() + ": read thread was interrupted");
        }

        @Override
        public long getSize() throws IOException {
            return fileSize;
        }

        @Override
        public void close() throws IOException {
            // Clearing the thread reference also makes any later readAt behave as interrupted.
            accessFile.close();
            creatorThreadRef.clear();
        }
    }
}
