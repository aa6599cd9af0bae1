package com.evbetia.player.app.conf;

import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.FileInfo;
import com.evbetia.player.util.LockPool;
import com.evbetia.player.util.Pair;
import com.evbetia.player.util.time.TimeProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;

/**
 *
 * ContentCacheManagerLegacy cleaning policy:
 *
 * cleaning is requested when free disk space is less than appContext.getSharedStore().getMinFreeCache()
 *    or when files were not accessed longer than getMaxFileAge() days;
 * files are deleted while free disk space is less than getMaxFreeCache()
 *    or when they are older than getMaxFileAge() days
 */
public class ContentCacheManagerLegacy
    extends Loggable
    implements IContentCacheManager {

    /* ACCESSED_SUFFIX - meta file to store last access date of primary cache file */
    public static final String ACCESSED_SUFFIX = ".accessed";
    public static final String MD5_SUFFIX = ".md5";
    public static final String MD5B_SUFFIX = ".md5b";                 // partial md5 calculation
    public static final String MODIFIED_SUFFIX = ".modified";
    public static final String PART_SUFFIX = ".part";
    public static final String TMP_SUFFIX = ".tmp";
    public static final String SIZE_SUFFIX = ".size";
    public static final String MODIFIED_CNT_SUFFIX = ".cnt_modified";
    public static final String NOMEDIA = ".nomedia";
    /**
     * Maximum file size for the full MD5 signature calculation.
     * If file size is larger, then partial MD5 signature is calculated
     */
    protected static final int FULL_MD5_MAX_FILE_SIZE = 300 * 1024;

    /**
     * A name ending in any of these suffixes is treated as a meta file by isMetaFile.
     */
    public static final String[] META_SUFFIXES = new String[] {
        MODIFIED_SUFFIX,
        ACCESSED_SUFFIX,
        PART_SUFFIX,
        TMP_SUFFIX,
        MD5_SUFFIX,
        MD5B_SUFFIX,
        SIZE_SUFFIX,
        MODIFIED_CNT_SUFFIX
    };

    IAppContext appContext;


    /**
     * <code>cacheLockPool</code> - additional locking on file during read/write;
     * in fact for esurance write/read will lock also clearLock.readLock()
     */
    LockPool cacheLockPool = new LockPool();
    /**
     * <code>clearLock</code> - locking write on all files in cache directory during clear of cache
     */
    ReentrantReadWriteLock clearLock = new ReentrantReadWriteLock();
    /**
     * <code>cleanLock</code> - locking to prevent simultaneous clean up from two different threads
     */
    ReentrantReadWriteLock cleanLock = new ReentrantReadWriteLock();

    File contentCacheDir = null;
    String contentCacheDirPath = null;

    String contentCacheDirError = "not initialized";
    /**
     * <code>oldestAccessTimestamp</code> - oldest access time of the files left after the last cleanup
     */
    private long oldestAccessTimestamp = 0L;
    /**
     * volatile because the cleaning loop reads it from another thread to stop early.
     */
    volatile boolean isShutdown = false;

    static final String LOCAL_FONT_DIR = "font";

    @Override
    public void init(IAppContext appContext) {
        this.isShutdown = false;
        this.appContext = appContext;
        try {
            File cacheDir = this.appContext.getCacheDirectory();
            cacheDir.mkdirs();
            if (!cacheDir.isDirectory()) {
                throw new RuntimeException("can't create directory paths " + cacheDir);
            }
            this.contentCacheDir = cacheDir;
            this.contentCacheDirPath = cacheDir.getAbsolutePath();
            contentCacheDirError = null;

            prepareCacheDirectory(this.contentCacheDir);
        } catch (Throwable ex) {
            AppContext.logger().error(ContentCacheManagerLegacy.class, "error initializing content directory", ex);
            // The message is kept so that every later getContentCacheDir() call throws with the
            // cause.
            this.contentCacheDirError = ex.getMessage();
        }
    }

    public void prepareCacheDirectory(File cacheDirectory) throws IOException {
        //create .nomedia so music, pvideo and pictures apps won't look in that directory
        File nomediaFile = new File(cacheDirectory, NOMEDIA);
        if (!nomediaFile.exists()) {
            // to ensure that parent directories will be created as well
            if (!nomediaFile.getParentFile().exists()) nomediaFile.getParentFile().mkdirs();
            boolean res = nomediaFile.createNewFile();
            logDebug(NOMEDIA + ": " + nomediaFile + ", created: " + res);
        }
    }

    @Override
    public void shutdown(IAppContext appContext) {
        this.isShutdown = true;
        // After shutdown, every operation that needs the cache directory throws "not initialized".
        this.contentCacheDir = null;
        this.contentCacheDirError = "not initialized";
        this.appContext = null;
    }

    /**
     * Stores string in cache with specified name. Thread-safe.
     *
     * @param name The name of the cache entry
     * @param content Data to store
     *
     * @return <code>true</code> if store succeeded <code>false</code> if
     * exception had occurred
     */
    @Override
    public boolean store(String name, String content) {
        return store(name, content, false);
    }

    @Override
    public boolean store(String name, String content, boolean createSignature) {
        byte[] contentBytes;
        try {
            contentBytes = content.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            logError("ContentCacheManagerLegacy utf8 not supported");
            contentBytes = content.getBytes();
        }

        return store(name, contentBytes, createSignature);
    }

    //*****************************************************************************************
    public boolean store(String name, byte[] binaryData, boolean createSignature) {
        // Data goes to a ".tmp" file and is renamed into place, so a reader never sees a
        // half-written entry. The ".tmp" name is also a meta suffix, so it gets no ".accessed"
        // file.
        lockWrite(name);
        try {
            File tmpFile = new File(getCacheDir(), name + TMP_SUFFIX);
            tmpFile.getParentFile().mkdirs();

            if (isLogTrace())   logTrace("ContentCacheManagerLegacy storing data for key " + name);
            OutputStream fos = new BufferedOutputStream(new FileOutputStream(tmpFile));

            try {
                fos.write(binaryData);
            } finally {
                try { fos.close(); } catch (Throwable e) { logError("ContentCacheManagerLegacy error closing stream"); return false; }
            }
            File destFile = getCachedFile(name);
            if (!tmpFile.renameTo(destFile)) {
                logError("ContentCacheManagerLegacy failed to rename tmp to " + name);
                tmpFile.delete();
                return false;
            }
            if (createSignature) {
                // The signature is written after the rename, under its own name and lock, from the
                // final file.
                createSignatureFile(name, destFile);
            }
            return true;
        } catch (Exception e) {
            logError("ContentCacheManagerLegacy error storing cache " + e);
        } finally {
            unlockWrite(name);
        }
        return false;
    }

    @Override
    public String getCachedString(String name) {
        return getCachedString(name, false);
    }

    /**
     * Get cached data with specified name. Thread-safe.
     *
     * @param name The name to use when creating cache
     *
     * @return <code>null</code> if no data or access failed, otherwise string
     */
    @Override
    public String getCachedString(String name, boolean validateSignature) {
        if (isLogTrace())   logTrace("ContentCacheManagerLegacy loading cache for key " + name);
        lockRead(name);
        try {
            byte[] binaryCnt = getCachedBytes(name);
            if (binaryCnt == null) {
                return null;
            }

            try {
                if (!validateSignature || checkFileSignature(name)) {
                    return new String(binaryCnt, "UTF-8");
                } else {
                    logWarning("signature validation for " + name + " has failed");
                    return null;
                }
            } catch (UnsupportedEncodingException e) {
                logError("ContentCacheManagerLegacy utf8 not supported");
                return new String(binaryCnt); // probably never happen
            }
        } finally {
            unlockRead(name);
        }
    }

    public byte[] getCachedBytes(String key) {
        File f = getCachedFile(key);
        try {
            // A zero-length or missing file reads as null. An entry stored from an empty string
            // therefore reads back as null, and isCached reports it as absent.
            if (f.length() <= 0) return null; // no point to open file for 0 length

            byte[] buffer = new byte[(int) f.length()];
            InputStream fis = new BufferedInputStream(new FileInputStream(f));
            try {
                fis.read(buffer);
            } finally {
                try { fis.close(); } catch (Throwable e) { logError("ContentCacheManagerLegacy error closing stream"); }
            }
            return buffer;
        } catch (Exception e) {
            logError("ContentCacheManagerLegacy error reading "+ f.length()+" bytes from " + f.getAbsolutePath());
        }
        return null; // ignore not so important exception and just return null
    }

    @Override
    public boolean isCached(String name) {
        return getCachedFileIfExists(name) != null;
    }

    @Override
    public File getCachedFile(String name) {
        File cachedFile = new File(getCacheDir(), name);

        // If the path doesn't end at a directory, then set access time to the file
        if ( !cachedFile.isDirectory() && (name.charAt(name.length() - 1) != '/')) {
            setAccessTimestamp(name);
        }

        return cachedFile;
    }

    @Override
    public File getCachedFileIfExists(String name) {
        lockRead(name);
        try {
            File f = getCachedFile(name);
            if (f == null || !f.exists()) return null;
            if (f.length() <= 0) return null; // no point check file with size 0
            return f;
        }
        finally {
            unlockRead(name);
        }
    }

    /**
     * Verify that file signature matches calculated
     *
     * @param name File name to verify signature for
     * @return true if signature matches calculated hash
     */
    @Override
    public boolean checkFileSignature(String name) {
        if (appContext.getSharedStore().isDisableSignatureVerification()) return true;

        try {
            File file = getCachedFileIfExists(name);
            if (file == null) return false;
            String oldFullSignature = getCachedString(name + MD5_SUFFIX);
            String oldPartialSignature = getCachedString(name + MD5B_SUFFIX);
            // generateSignature decides by the current file size which kind newSignature is. The
            // stored signature of the same kind is preferred; if it is missing, a file that crossed
            // the size limit compares against the other kind of stored signature.
            Pair<String, String> generated = generateSignature(name, getCachedFile(name));
            String oldSignature = generated.first.endsWith(MD5B_SUFFIX) ? oldPartialSignature : oldFullSignature;
            if (oldSignature == null) {
                oldSignature = (oldPartialSignature == null) ? oldFullSignature : oldPartialSignature;
            }
            String newSignature = generated.second;
            if (newSignature.equals(oldSignature)) {
                return true;
            }
            if (oldSignature == null) {
                /*
                 * If signature comparison failed and MD5 file doesn't exists, then file could be
                 * just synchronized at the moment and MD5 file creation could be not scheduled yet.
                 * Force MD5 creation to ensure correct signature next time.
                 */
                createSignatureFile(name, file);
                // A missing signature counts as a match. The signature is written now, so the next
                // check compares against it.
                return true;    // if there are no MD5sum file, then skip signature check
            }
            return false;
        } catch (IOException ex) {
            logError("error reading/writing file/signature", ex);
        }

        return false;
    }

    @Override
    public boolean remove(String name) {
        lockWrite(name);
        try {
            File cacheFile = getCachedFileIfExists(name);
            // An entry that is absent or zero-length counts as removed. Its meta files are left in
            // place. getCachedFileIfExists takes the read lock on the same name while this write
            // lock is held.
            if (cacheFile == null) return true;
            return cacheFile.delete();
        }
        finally {
            unlockWrite(name);
        }
    }

    public File getCacheDir() {
        return getContentCacheDir();
    }

    /**
     * Get current cache directory.
     *
     * @return ContentCache directory
     */
    @Override
    public File getContentCacheDir() {
        if (this.contentCacheDir == null) {
            throw new RuntimeException(this.contentCacheDirError);
        }
        return this.contentCacheDir;
    }

    /**
     * Cleanup cache folder according to configuration settings like 'max free space' or
     * 'max file age', deleting files with older access time.
     *
     * Files accessed during the last minute before 'check timestamp' are never deleted
     * (see 'shouldBeCleaned(long, FileInfo, boolean)' logic for details).
     *
     * @param checkTimestamp current timestamp for checks that should be passed in BEFORE ANY THREAD
     *      LOCKING at start of cache cleaning (for example, in current thread)
     */
    @Override
    public void cleanCacheDir(long checkTimestamp) {
        if (shouldCleanupCache()) {       // true is returned if cache cleaning could be requried
            // tryLock makes a second concurrent cleanup skip instead of waiting. Only in debug
            // mode is the skip reported, as an exception.
            if (cleanLock.writeLock().tryLock()) {
                try {
                    if (isLogDebug()) logDebug("Starting cleanup of the cache folder");
                    // The full cleanup applies the configured limits and records the oldest access
                    // time left.
                    cleanCacheDir(getContentCacheDir(), checkTimestamp, true, true);
                    if (isLogDebug()) logDebug("Finished cleanup of the cache folder");
                } catch (Exception ex) {
                    logError("error cleaning cache directory", ex);
                } finally {
                    cleanLock.writeLock().unlock();
                }
            } else {
                // Reaching this branch means another thread holds cleanLock.
                if (appContext.getSharedStore().isDebug()) {
                    // concurrent cleanup is reported only in debug mode
                    throw new RuntimeException(
                            "tried to get a 'cleanLock' without success. Cache cleaning was already under way by other thread");
                }
            }
        }
    }

    /**
     * Before cleanup we should check if there is a need for it: free space is less than desired or
     * there are some files with access time older than max file access time allows (means not used
     * too long time).
     * Logic is not single-threaded and call result of this can be changed a while after
     * invocation. That's OK for cache cleanup.
     *
     * @return true if cleanup is required, false - otherwise
     */
    @Override
    public boolean shouldCleanupCache() {
        boolean result = false;
        // No cleanup is requested after shutdown or when auto-clean is off.
        if (!this.isShutdown && isAutoCleanCacheEnabled()) {
            if (getContentCacheDir().exists()) {
                long minFreeCacheMb = appContext.getSharedStore().getMinFreeCache();
                long availableMb = getAvailableMB();
                boolean checkBottomTreshold = availableMb < minFreeCacheMb;
                /*
                 * Check if there are any files that was not accessed long time.
                 */
                boolean oldFilesCleanupRequired = isOldFilesCleanupRequired();
                // Low space below 50 MB is reported on every check, independent of the configured
                // thresholds.
                if (availableMb < 50) {
                    // special logging can be used to detect devices that suffers from low disk space (less than 50Mb)
                    appContext.reportUnexpectedError(null,
                            "WARNING: free space is low, only " + availableMb + "Mb is available",
                            new Exception("low storage"));
                }
                if (isLogDebug()) {
                    logDebug("availableMb = " + availableMb);
                    logDebug("minFreeCacheMb = " + minFreeCacheMb);
                    logDebug("checkBottomTreshold = " + checkBottomTreshold);
                    logDebug("oldFilesCleanupRequired = " + oldFilesCleanupRequired);
                }
                if (checkBottomTreshold || oldFilesCleanupRequired) {
                    result = true;
                }
            }
        } else {
            result = false;
        }

        if (isLogDebug()) logDebug("shouldCleanupCache returns '" + result + "'");
        return result;
    }

    /**
     * Method checks if any old (not accessed long time) files in cache, based on the oldest access
     * time found during the last cleanup - saves reads from file system.
     * Files could have been updated since checking moment, but this logic does not care that much.
     *
     * @return true if old files were found in cache
     */
    public boolean isOldFilesCleanupRequired() {
        long currentTime = TimeProvider.currentTimeMillis();
        long maxFileAgeDays = AppContext.getInstance().getSharedStore().getMaxFileAge();
        // oldestAccessTimestamp starts at 0, so this returns true until the first full cleanup has
        // recorded a real value. 1000L keeps the product in long: with 30 days it is 30 *
        // 86,400,000 = 2,592,000,000 ms, which would overflow int.
        return this.oldestAccessTimestamp + maxFileAgeDays * 1000L * 3600 * 24 < currentTime;
    }

    /**
     * Checks if automatic cache cleanup should be applied
     *
     * @return true - if cache cleanup should be done if required
     */
    public boolean isAutoCleanCacheEnabled() {
        return AppContext.getInstance().getSharedStore().isAutoCleanCache();
    }

    /**
     * Cleans the given cache directory while holding the write lock on its path.
     *
     * @param cacheDir - cache directory root
     * @param checkTimestamp - cleanup timestamp used to compare accessed time of files with
     * @param checkConfSettings - indicated whether the configuration settings should be used to
     *   check if files should be deleted
     */
    @Override
    public void cleanCacheDir(File cacheDir, long checkTimestamp, boolean checkConfSettings) {
        // The write lock is keyed by the directory's absolute path, not by cache entry names.
        lockWrite(cacheDir.getAbsolutePath());
        try {
            cleanCacheDir(cacheDir, checkTimestamp, checkConfSettings, false);
        } finally {
            unlockWrite(cacheDir.getAbsolutePath());
        }
    }

    private void cleanCacheDir(File cacheDir, long checkTimestamp, boolean checkConfSettings, boolean updateLatestTimestamp) {
        List<FileInfo> cachedFiles = new ArrayList<>();
        HashMap<String, File> accessFilesMap = new HashMap<>();

        getAllCachedFiles(cacheDir, cachedFiles, accessFilesMap);

        ContentCacheAccessIndex accessIndex = new ContentCacheAccessIndex(
                this, cachedFiles, accessFilesMap, checkConfSettings);

        for (FileInfo cachedFile : accessIndex.getFiles()) {
            // On shutdown the cleanup stops midway and oldestAccessTimestamp keeps its previous
            // value.
            if (this.isShutdown) return; // exit cleaning - avoid long pause

            if (shouldBeCleaned(checkTimestamp, cachedFile, checkConfSettings)) {
                logDebug("cleaning cache file " + cachedFile.getFile().getAbsolutePath());

                cachedFile.getFile().delete();
                cachedFile.setDeleted(true);
                if (cachedFile.getAccessFile() != null) {
                    cachedFile.getAccessFile().delete();
                }
            }
        }

        // Only the full cleanup started by cleanCacheDir(long) records the oldest access time.
        // Deleted files and files without an ".accessed" file are ignored. If none remain, the
        // current time is stored, and no age-based cleanup is requested for getMaxFileAge() days.
        if (updateLatestTimestamp) {
            long oldestAccessTimestamp = TimeProvider.currentTimeMillis();
            for (FileInfo cachedFile : cachedFiles) {
                if (!cachedFile.isDeleted() && cachedFile.getAccessFile() != null) {
                    long lastAccessed = cachedFile.getAccessedTimestamp();
                    if (lastAccessed < oldestAccessTimestamp) {
                        oldestAccessTimestamp = lastAccessed;
                    }
                }
            }
            // should be accessed from the thread that do cleanCacheDir - so not need for sync
            this.oldestAccessTimestamp = oldestAccessTimestamp;
        }
    }

    private boolean shouldBeCleaned(long checkTimestamp, FileInfo fileToDelete, boolean userConfSettings) {
        // Files accessed within 60 seconds before checkTimestamp are kept whatever the settings.
        // checkTimestamp is taken before locking, so files touched while the cleaner waited for
        // locks stay protected. The age check below uses the current time instead.
        if (fileToDelete.getAccessedTimestamp() + 60 * 1000 > checkTimestamp) {
            return false;
        }

        /*
         * userConfSettings:
         *         decides if user configuration parameters should be taken into account or not.
         *         If 'true' then configuration of free cache size is taken into account.
         *         If 'false' then no 'max free cache' and 'max file age' taken into account.
         */
        if (userConfSettings) {
            // if file is too old, clean it
            long maxFileAgeDays = appContext.getSharedStore().getMaxFileAge();
            if (fileToDelete.getAccessedTimestamp() + maxFileAgeDays * 1000L * 3600 * 24 < TimeProvider.currentTimeMillis()) {
                return true;
            }
            // if max free cache can not be reached - start cleanup this way
            long availableMb = getAvailableMB();
            long maxFreeCacheMb = appContext.getSharedStore().getMaxFreeCache();
            return maxFreeCacheMb > availableMb;
        }

        return true;
    }

    @Override
    public long getAvailableMB() {
        long availableMb = appContext.getAvailableSpace(getCacheDir()) / (1024*1024);
        return availableMb;
    }

    /**
     * Strip the contentCacheDirPath from a full path
     */
    private String stripCacheDirPath(String path) {
        if (path.startsWith(this.contentCacheDirPath))
            return path.substring(this.contentCacheDirPath.length());
        else
            return path;
    }

    private void getAllCachedFiles(File dir, List<FileInfo> files, Map<String, File> accessFilesMap) {
        if (!dir.isDirectory()) {
            return;
        }

        File[] dirFiles = dir.listFiles();
        if (dirFiles == null) {
            return;
        }
        for (File child : dirFiles) {
            // The font directory is skipped at any depth, so its files are never cleaned by age or
            // space.
            if (child.isDirectory() && !LOCAL_FONT_DIR.equals(child.getName())) {    // the font directory is skipped
                getAllCachedFiles(child, files, accessFilesMap);
            } else if (child.isFile()){
                String childPath = stripCacheDirPath(child.getAbsolutePath());
                if (child.getName().endsWith(ACCESSED_SUFFIX)) {
                    // The key is the path relative to the cache root with its leading separator,
                    // e.g. "<root>/a/b.txt.accessed" maps to "/a/b.txt". This matches the path
                    // stored in FileInfo for the main file.
                    accessFilesMap.put(childPath.substring(0, childPath.length() - ACCESSED_SUFFIX.length()), child);
                } else if (!child.getName().equals(NOMEDIA)) {
                    // Other meta files such as ".md5" or ".modified" are listed as ordinary files
                    // and can be deleted on their own.
                    files.add(new FileInfo(child, childPath));
                }
            }
        }
    }

    /**
     * Returns cache name of the file that was obtained by a getCachedFile call.
     * This means fileName should start with cacheDir path at 'safe' distance (not just start with).
     * If this is not true, then null result will be returned.
     *
     * Files example:
     *      cacheDir = /auto/tests/cache
     *      f1 = /auto/tests/cache -> return null
     *      f2 = /auto/tests/cache/a.txt -> return 'a.txt'
     *
     * @param file - file name (could be obtained by getCachedFile() call) to extract name from
     * @return - cacheName, or null if it could not be created
     */
    private String getCacheName(File file) {
        String cachePath = getCacheDir().getAbsolutePath();
        String filePath = file.getAbsolutePath();
        // The "+ 1" requires at least one character after the root and its separator. The root
        // itself, "/auto/tests/cache" or "/auto/tests/cache/", returns null.
        if (filePath.startsWith(cachePath) && filePath.length() > cachePath.length() + 1) {
            int nameStart = cachePath.length();
            if (filePath.charAt(nameStart) == File.separatorChar) {
                nameStart++;
            }
            return filePath.substring(nameStart);
        } else {
            return null;
        }
    }

    /**
     * Clear cache directory, except the font directory.
     * Thread safe.
     *
     * @return true if all files deleted.
     */
    @Override
    public boolean clearCacheDir() {
        logDebug("started clearCacheDir");
        boolean result = true;
        // Blocks until every lockRead/lockWrite holder has released clearLock's read lock.
        clearLock.writeLock().lock();
        try {
            File cacheDir = getContentCacheDir();
            if (cacheDir != null) {
                result = deleteRecursive(cacheDir);
                // Recreates ".nomedia", which deleteRecursive removed.
                prepareCacheDirectory(cacheDir);
            }
        } catch (Exception ex) {
            logError("error cleaning cache directory", ex);
        } finally {
            clearLock.writeLock().unlock();
        }
        logDebug("finished clearCacheDir");
        return result;
    }

    private boolean deleteRecursive(File fileOrDirectory) {
        boolean result = true;
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                if (!(child.isDirectory() && LOCAL_FONT_DIR.equals(child.getName()))) {
                    result = deleteRecursive(child) && result;
                }
            }
        }
        // The cache root always remains because the font directory is kept inside it. Its failed
        // delete is logged but does not make the result false.
        if (!fileOrDirectory.delete()) {
            logError("error cleaning cache file or directory " + fileOrDirectory);
            // do not add cacheDir deletion as failure
            // because this directory will be in use and can't be deleted
            if ( !fileOrDirectory.equals(this.getCacheDir())) {
                result = false;
            }
        }
        return result;
    }

    private static String getCacheName(String name, String cacheSuffix) {
        return name + cacheSuffix;
    }

    private void setModifiedTimestamp(String name, long value, String cacheSuffix) {
        // A value of 0 removes the timestamp file instead of storing "0".
        if (value != 0l) {
            store(getCacheName(name, cacheSuffix), Long.toString(value));
        } else {
            remove(getCacheName(name, cacheSuffix));
        }
    }

    private long getModifiedTimestamp(String name, String cacheSuffix) {
        String timestampStr = getCachedString(getCacheName(name, cacheSuffix));
        // -1 means absent, empty or unparsable.
        long timestamp = -1;
        if (timestampStr != null) {
            try {
                timestamp = Long.parseLong(timestampStr);
            } catch (Exception e) {
                // do nothing, timestamp == -1
            }
        }
        return timestamp;
    }

    /**
     * Sets modification timestamp in milliseconds.
     */
    @Override
    public void setModifiedTimestamp(String name, long value) {
        setModifiedTimestamp(name, value, MODIFIED_SUFFIX);
    }

    /**
     * Returns modification timestamp in milliseconds.
     */
    @Override
    public long getModifiedTimestamp(String name) {
        return getModifiedTimestamp(name, MODIFIED_SUFFIX);
    }

    /**
     * Returns content modification timestamp in milliseconds.
     */
    @Override
    public long getModifiedContentTimestamp(String name) {
        return getModifiedTimestamp(name, MODIFIED_CNT_SUFFIX);
    }

    /**
     * Sets content modification timestamp in milliseconds.
     */
    @Override
    public void setModifiedContentTimestamp(String name, long value) {
        setModifiedTimestamp(name, value, MODIFIED_CNT_SUFFIX);
    }

    /**
     * clearLock's read lock is taken first by every reader and writer. Per-name locks therefore
     * run in parallel, while clearCacheDir's write lock waits for all of them and blocks new ones.
     */
    @Override
    public void lockRead(String name) {
        clearLock.readLock().lock();
        cacheLockPool.lockRead(name);
    }

    @Override
    public void lockWrite(String name) {
        clearLock.readLock().lock();
        cacheLockPool.lockWrite(name);
    }

    @Override
    public void unlockRead(String name) {
        clearLock.readLock().unlock();
        cacheLockPool.unlockRead(name);
    }

    @Override
    public void unlockWrite(String name) {
        clearLock.readLock().unlock();
        cacheLockPool.unlockWrite(name);
    }

    /**
     * Marks file as accessed now.
     *
     * @param name Name of the file
     */
    @Override
    public void setAccessTimestamp(String name) {
        // Meta files get no ".accessed" companion. Without this check, an ".accessed" file itself,
        // or a stored ".md5" name, would spawn another ".accessed" file on every lookup.
        if (isMetaFile(name)) return; // do not keep last accessed for meta files
        /*
         * The last accessed timestamp is kept as the modification time of the
         * external meta file '.accessed'.
         */
        File lastAccessFile = new File(getCacheDir(), name + ACCESSED_SUFFIX);
        try {
            if (lastAccessFile.exists()) {
                long time = TimeProvider.currentTimeMillis();
                lastAccessFile.setLastModified(time);
            } else {
                File parent = lastAccessFile.getParentFile();
                parent.mkdirs();    // it could be non-existent because the same 'cached file' may not exist yet
                if ( !parent.exists()) {
                    logDebug("mkdirs has failed for "+lastAccessFile.getParentFile());
                }
                lastAccessFile.createNewFile();
            }
        } catch (IOException e) {
            logError("error while creating/updating the 'last accessed' file " +
                    lastAccessFile.getAbsolutePath(), e);
        }
    }

    @Override
    public void setAccessTimestamp(File file) {
        String cacheName= getCacheName(file);
        if (cacheName != null) {
            setAccessTimestamp(cacheName);
        } else {
            logWarning("The requested file is not cached: " + file.getAbsolutePath());
        }
    }

    @Override
    public boolean isAborted() {
        return this.isShutdown;
    }

    /**
     *
     * @param fileName
     * @return whether name is a meta file for some other main cache file
     */
    @Override
    public boolean isMetaFile(String fileName) {
        for (int i = META_SUFFIXES.length - 1; i >= 0; i--) {
            if (fileName.endsWith(META_SUFFIXES[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Read last accessed time from the '.accessed' file (read File.lastModified)
     * @param name
     * @return time in millis
     */
    @Override
    public long getAccessTimestamp(String name) {
        File lastAccessFile = new File(getCacheDir(), name + ACCESSED_SUFFIX);
        if (lastAccessFile.exists()) {
            return lastAccessFile.lastModified();
        } else {
            logWarning("Could not find the 'last accessed' file " + lastAccessFile.getAbsolutePath());
            // 0 is returned when the ".accessed" file does not exist.
            return 0;
        }
    }

    /**
     * Generate MD5 signature of the file
     *
     * @param name File name to generate signature for
     * @param file File to generate signature from
     * @return signature cache name and signature
     */
    private Pair<String, String> generateSignature(String name, File file)
        throws IOException {
        String signatureFileExtension = MD5_SUFFIX;

        if (!file.exists()) {
            throw new IOException("file " + file.getAbsolutePath() + " doesn't exists");
        }

        try {
            String signature;

            if (file.length() <= FULL_MD5_MAX_FILE_SIZE) {
                signature = generateFullSignature(file);
            } else {
                signatureFileExtension = ContentCacheManagerLegacy.MD5B_SUFFIX;
                signature = generatePartialSignature(file);
            }

            return Pair.create(name + signatureFileExtension, signature);
        } catch (NoSuchAlgorithmException e) {
            logError("could not use MD5 algorithm", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void createSignatureFile(String name, File file)
    throws IOException {
        Pair<String, String> signature = generateSignature(name, file);

        store(signature.first, signature.second);
    }

    /**
     * Returns MD5 signature of the whole file, query as many bytes from the file as required to
     * feed into the digest; use RandomAccessFile to read chunks of 8K bytes
     *
     * @param file input file name
     * @return signature hash in hexadecimal form
     *
     * @throws IOException when file not found
     * @throws NoSuchAlgorithmException when MD5 algorithm not available on the system
     */
    public String generateFullSignature(File file)
    throws IOException, NoSuchAlgorithmException {

        if (file.length() > FULL_MD5_MAX_FILE_SIZE) {
            throw new RuntimeException("The file '" + file.getAbsolutePath() + "' is too large for MD5."
                    + " File size is " + file.length() + ", and FULL_MD5_MAX_FILE_SIZE=" + FULL_MD5_MAX_FILE_SIZE);
        }

        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            digestSignatureBlock(raf, 0, file.length(), md);
            byte[] digestResult = md.digest();
            return new String(Hex.encodeHex(digestResult));
        }
    }

    /**
     * Returns signature of partial md5 calculation, which is
     * MD5 signature of 3 blocks (100K chunks), total 300K or less in size
     *
     * 1st, file beginning, from the 1st byte
     * 2nd, middle of the file
     * last, end of file
     *
     * @param file input file name
     * @return signature hash in hexadecimal form
     */
    public String generatePartialSignature(File file)
    throws IOException, NoSuchAlgorithmException  {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {

            int signatureBlockSize = 100 * 1024;    // 100K, blocks are no overlap, so file=300K is min size
            MessageDigest md = MessageDigest.getInstance("MD5");

            digestSignatureBlock(raf, 0, signatureBlockSize, md);
            // Block starts for a 409600-byte file are 0, 204800 - 51200 = 153600 and 409600 -
            // 102400 = 307200. Any file above FULL_MD5_MAX_FILE_SIZE is large enough that the
            // three 100K blocks stay apart.
            digestSignatureBlock(raf, file.length()/2-signatureBlockSize/2, signatureBlockSize, md);
            digestSignatureBlock(raf, file.length()-signatureBlockSize, signatureBlockSize, md);

            byte[] digestResult = md.digest();
            return new String(Hex.encodeHex(digestResult));
        }
    }

    private void digestSignatureBlock(RandomAccessFile raf, long blockStart, long blockSize, MessageDigest md)
    throws IOException  {
        final int bufferSize = 8192;        // digest each file by 8K chunk
        byte[] buffer = new byte[bufferSize];

        long pos = blockStart;
        // The loop reads only whole 8K chunks that end strictly before the block end, so the last
        // chunk always goes through the tail read below. For a 100K block (102400 bytes) that
        // means twelve 8192-byte reads, then a 4096-byte tail. For a 16384-byte block it means one
        // full read, then an 8192-byte tail.
        while (pos + bufferSize < blockStart + blockSize ) {
            raf.seek(pos);
            raf.read(buffer);
            md.update(buffer);
            pos += bufferSize;
        }

        // The tail read does not seek; it relies on the file pointer that the previous read left
        // at pos. When the loop never runs, the pointer must already be at blockStart. That holds
        // for the full signature, which starts at 0, and the partial blocks are 100K, so their
        // loop always runs.
        if (pos < blockStart + blockSize) {
            buffer = new byte[(int)(blockStart + blockSize - pos)];
            raf.read(buffer);
            md.update(buffer);
        }
    }

    private void changeCacheDir(File newCacheDir) {
        this.contentCacheDir = newCacheDir;
        this.contentCacheDirPath = newCacheDir.getAbsolutePath();
    }

    @Override
    public void moveCacheDir(File newCacheDir) throws IOException {
        newCacheDir.mkdirs();
        if ( !newCacheDir.isDirectory()) {
            throw new IOException("cannot create the new cache directory");
        }
        if ( !newCacheDir.canWrite()) {
            throw new IOException("cannot obtain write-access to the new cache directory");
        }

        if ( !getCacheDir().isDirectory()) {
            // the current cache directory has not been created yet; nothing to copy
            prepareCacheDirectory(newCacheDir);
            changeCacheDir(newCacheDir);
            return;
        }

        // calculate total amount of data to copy
        Collection<File> allFiles = FileUtils.listFiles(getCacheDir(), null, true);
        long totalCurrentSize = 0;
        for (File file : allFiles) {
            if ( !file.isDirectory()) {
                totalCurrentSize += file.length();
            }
        }

        // check that the new location has enough space
        if (newCacheDir.getUsableSpace() < totalCurrentSize) {
            throw new IOException("not enough space on target drive");
        }

        // copy cache to the new location
        Exception deleteException = null;
        try {
            FileUtils.copyDirectory(getCacheDir(), newCacheDir);
        } catch (IOException copyException) {
            // the copying failed; delete possibly partially copied files
            try {
                // This deletes the whole target directory, including anything it held before the
                // copy.
                FileUtils.deleteDirectory(newCacheDir);
            } catch (IOException e) {
                deleteException = e;
            }

            // add the cleanup exception as a suppressed one to the original exception
            if (deleteException != null) {
                copyException.addSuppressed(deleteException);
            }

            throw copyException;
        }

        // replace the cache directory with the new one
        final File oldCacheDir = contentCacheDir;
        // The manager switches to the new directory before the old one is deleted. A failed delete
        // then leaves a stale copy but a working cache.
        changeCacheDir(newCacheDir);

        // delete the old cache directory
        try {
            FileUtils.deleteDirectory(oldCacheDir);
        } catch (IOException ex) {
            // keep using the new cache directory even if the old one could not be deleted
            AppContext.logger().error(this, "failed to delete the old cache directory " + oldCacheDir +
                "; using the new one " + newCacheDir + " anyway", ex);
        }
    }

    /**
     * Get a local font from font sub directory
     *
     * @param name base filename of font file to use
     * @return the local file specified
     */
    @Override
    public File getLocalFont(String name) {
        // Fonts live under the font directory, which both cleanup and clearCacheDir skip.
        return getCachedFile(LOCAL_FONT_DIR + "/" + name);
    }

}
