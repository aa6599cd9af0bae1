/*
 * Holds a file channel plus a lock over the whole file, so that separate processes can coordinate
 * reads and writes of one file. The static factories build an instance and call the instance lock
 * method. That method closes whatever was held, opens a channel with the given options, then takes
 * a shared lock for reads or an exclusive one for writes, either once or by polling until a
 * timeout. The channel and streams are handed out only while isValid holds, and close releases the
 * lock before the channel.
 */
package com.evbetia.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.ByteChannel;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;

public class InterprocessFileLock implements AutoCloseable {

    public File file;
    public RandomAccessFile accessFile;
    /**
     * Set by openChannel inside lock; lockChannel and getChannel cast it to FileChannel, so it
     * must hold one.
     */
    public ByteChannel fileChannel;
    public InputStream inputStream;
    public OutputStream outputStream;
    /**
     * Null means no lock is held; the timed lockChannel uses null as its signal to retry.
     */
    public FileLock fileLock;

    public InterprocessFileLock(File file) {
        this.file = file;
    }

    /**
     * A timeout of 0 makes exactly one attempt with no waiting.
     */
    public static InterprocessFileLock lockRead(File file) throws IOException {
        return lockRead(file, 0L);
    }

    public InterprocessFileLock lockRead() throws IOException {
        return lockRead(0L);
    }

    public static InterprocessFileLock lockRead(File file, long timeout) throws IOException {
        // READ alone fails when the file does not exist.
        return lock(file, true, timeout, StandardOpenOption.READ);
    }

    public InterprocessFileLock lockRead(long timeout) throws IOException {
        return lock(true, timeout, StandardOpenOption.READ);
    }

    public static InterprocessFileLock lockWrite(File file) throws IOException {
        return lockWrite(file, 0L);
    }

    public InterprocessFileLock lockWrite() throws IOException {
        return lockWrite(0L);
    }

    public static InterprocessFileLock lockWrite(File file, long timeout) throws IOException {
        // CREATE with WRITE makes the file if it is absent but does not truncate existing content.
        return lock(file, false, timeout, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    }

    public InterprocessFileLock lockWrite(long timeout) throws IOException {
        return lock(false, timeout, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    }

    /**
     * Closes the new instance on any failure so that a channel opened before the lock attempt
     * failed does not stay open; errors from that close are dropped so the original exception is
     * rethrown.
     */
    public static InterprocessFileLock lock(File file, boolean shared, long timeout, OpenOption... options) throws IOException {
        InterprocessFileLock result = new InterprocessFileLock(file);
        try {
            result.lock(shared, timeout, options);
            return result;
        } catch (Exception ex) {
            try {
                result.close();
            } catch (Exception e) {
            }
            throw ex;
        }
    }

    /**
     * Calling this again on a held instance first releases everything, ignoring close errors, so
     * each call starts from a fresh channel.
     */
    public InterprocessFileLock lock(boolean shared, long timeout, OpenOption... options) throws IOException {
        try {
            close();
        } catch (Exception e) {
        }
        fileChannel = openChannel(options);
        if (timeout == 0L) {
            lockChannel(shared);
        } else {
            lockChannel(shared, timeout);
        }
        // Reports as IOException a channel that is no longer open or a lock that is no longer
        // valid.
        if (!isValid()) throw new IOException("invalid lock");
        return this;
    }

    /**
     * Polls every 50 ms and counts only sleep time. waitTime starts at -50 so the first try runs
     * without sleeping and counts as 0. With timeout 120, tries run at 0, 50, 100 and 150 ms, the
     * loop exits because 150 is not below 120, and one final try follows. IOExceptions other than
     * overlap escape at once.
     */
    public void lockChannel(boolean shared, long timeout) throws IOException {
        long waitTime = -50L;
        do {
            if (waitTime >= 0) threadSleep(50L); // no sleep the first time
            waitTime += 50L;
            try {
                lockChannel(shared);
            } catch (OverlappingFileLockException e) {
                // A failed attempt leaves fileLock untouched, so an earlier lock object still
                // stored from a previous call is released and cleared here, keeping null as the
                // retry signal.
                if (fileLock != null) {
                    try {
                        fileLock.close();
                    } catch (Exception ex) {
                    }
                    fileLock = null;
                }
            }
        } while (fileLock == null && waitTime < timeout);
        if (fileLock == null) {
            // in case the timeout expired and the lock is not set,
            // try to lock one more time throwing exception if another lock exists
            lockChannel(shared);
        }
        if (fileLock == null) throw new OverlappingFileLockException();
    }

    /**
     * Either stores a non-null lock or throws; a conflicting lock always surfaces as
     * OverlappingFileLockException.
     */
    public void lockChannel(boolean shared) throws IOException {
        FileChannel channel = (FileChannel) fileChannel;
        fileLock = tryChannelLock(channel, shared);
    }

    public boolean isValid() {
        return fileChannel != null && fileChannel.isOpen() && fileLock != null && fileLock.isValid();
    }

    /**
     * Returns false rather than throwing when no lock is held.
     */
    public boolean isShared() {
        return fileLock != null ? fileLock.isShared() : false;
    }

    /**
     * Each call wraps the same channel in a new stream that is not stored in a field; closing that
     * stream also closes the channel.
     */
    public InputStream getInputStream() throws IOException {
        if (!isValid()) throw new IOException("invalid lock");
        return Channels.newInputStream(fileChannel);
    }

    public OutputStream getOutputStream() throws IOException {
        if (!isValid()) throw new IOException("invalid lock");
        return Channels.newOutputStream(fileChannel);
    }

    public FileChannel getChannel() throws IOException {
        if (!isValid()) throw new IOException("invalid lock");
        return (FileChannel) fileChannel;
    }

    @Override
    public void close() throws IOException {
        IOException closeError = null;
        closeError = closeResource(inputStream, closeError);
        closeError = closeResource(outputStream, closeError);
        if (fileChannel != null && fileChannel.isOpen()) {
            closeError = closeResource(fileLock, closeError);
            closeError = closeResource(fileChannel, closeError);
        }
        if (accessFile != null)
            closeError = closeResource(accessFile, closeError);

        if (closeError != null) throw closeError;
    }

    /**
     * Returns the newest error in place of lastError and wraps non-IO exceptions in IOException; a
     * null resource leaves lastError unchanged.
     */
    public IOException closeResource(AutoCloseable resource, IOException lastError) {
        IOException closeError = lastError;
        if (resource != null) {
            try {
                resource.close();
            } catch (IOException ex) {
                closeError = ex;
            } catch (Exception ex) {
                closeError = new IOException("error closing resource", ex);
            }
        }
        return closeError;
    }

    public FileChannel openChannel(OpenOption... options) throws IOException {
        return FileChannel.open(file.toPath(), options);
    }

    public FileLock tryChannelLock(FileChannel channel, boolean shared) throws IOException {
        FileLock lock = tryLock(channel, shared);
        if (lock == null) throw new OverlappingFileLockException();
        return lock;
    }

    public FileLock tryLock(FileChannel channel, boolean shared) throws IOException {
        // The range from 0 to Long.MAX_VALUE covers the whole file, even as it grows.
        FileLock lock = channel.tryLock(0L, Long.MAX_VALUE, shared);

        // ensure we really got shared lock
        if (lock != null && lock.isShared() != shared)
            throw new IOException("shared lock is requested but the system does not support it");
        return lock;
    }

    /**
     * Interruption is swallowed, so an interrupted thread keeps polling until the timeout runs
     * out.
     */
    public void threadSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
