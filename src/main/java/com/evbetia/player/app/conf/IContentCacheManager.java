/*
 * Declares the content cache contract, which takes the app context at init and at shutdown. Keyed
 * entries are stored as files or strings, with per-key timestamps, signature checks and named
 * locks alongside them. Cleaning can run on the current directory or any given one, against a
 * timestamp, and shouldCleanupCache and getAvailableMB report inputs for that decision.
 */
package com.evbetia.player.app.conf;

import java.io.File;
import java.io.IOException;

/**
 * The content cache: files and strings stored under cache keys, with md5 signature files,
 * modification and access timestamps, per-key read/write locks and cleaning of old entries.
 */
public interface IContentCacheManager {

    void init(IAppContext appContext);

    void shutdown(IAppContext appContext);

    /**
     * The shorter store and getCachedString overloads leave out the signature flag; the value they
     * imply is left to the implementation.
     */
    boolean store(String key, String content);

    boolean store(String key, String content, boolean createSignature);

    String getCachedString(String key);

    String getCachedString(String key, boolean validateSignature);

    boolean isCached(String key);

    File getCachedFile(String key);

    File getCachedFileIfExists(String key);

    boolean checkFileSignature(String key);

    boolean remove(String key);

    File getContentCacheDir();

    void cleanCacheDir(long checkTimestamp);

    boolean shouldCleanupCache();

    void cleanCacheDir(File cacheDir, long checkTimestamp, boolean checkConfSettings);

    long getAvailableMB();

    boolean clearCacheDir();

    void setModifiedTimestamp(String key, long value);

    long getModifiedTimestamp(String key);

    long getModifiedContentTimestamp(String key);

    void setModifiedContentTimestamp(String key, long value);

    /**
     * Read and write locks are separate lock and unlock calls keyed by name. A caller pairs each
     * lock with the unlock of the same kind and name, in a finally block, so a failure does not
     * leave the lock held.
     */
    void lockRead(String name);

    void lockWrite(String name);

    void unlockRead(String name);

    void unlockWrite(String name);

    void setAccessTimestamp(String key);

    void setAccessTimestamp(File file);

    boolean isAborted();

    boolean isMetaFile(String fileName);

    long getAccessTimestamp(String key);

    void createSignatureFile(String cacheName, File file) throws IOException;

    void moveCacheDir(File newCacheDir) throws IOException;

    File getLocalFont(String key);
}
