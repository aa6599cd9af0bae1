/*
 * Keeps a file-backed key/value cache in a directory supplied by the app context. Each key is a
 * relative path whose content is a file, and its metadata sits in sibling files named by adding a
 * suffix: access marker, modified timestamps and MD5 signatures. Reads and writes go through
 * lockRead/lockWrite, which take a shared hold on clearLock plus a per-name lock from the pool, so
 * clearCacheDir's exclusive hold waits for in-flight accesses. getCachedFile touches a ".accessed"
 * marker for each non-meta key, and the cleaning pass combines those timestamps with shared-store
 * settings to choose deletions and refresh oldestAccessTimestamp. init must run first; shutdown
 * drops the directory so getContentCacheDir throws, and raises the flag that aborts cleaning.
 */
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
import org.apache.commons.io.IOUtils;

public class ContentCacheManager extends Loggable implements IContentCacheManager {
	public static final String MODIFIED_SUFFIX = ".modified";
	public static final String ACCESSED_SUFFIX = ".accessed";
	public static final String PART_SUFFIX = ".part";
	public static final String TMP_SUFFIX = ".tmp";
	public static final String NOMEDIA = ".nomedia";
	public static final String MD5_SUFFIX = ".md5";
	public static final String MD5B_SUFFIX = ".md5b";
	public static final String SIZE_SUFFIX = ".size";
	static final String LOCAL_FONT_DIR = "font";
	public static final String MODIFIED_CNT_SUFFIX = ".cnt_modified";
	/**
	 * isMetaFile matches a name against these suffixes, and any match counts, so their order does
	 * not matter.
	 */
	public static final String[] META_SUFFIXES = {MODIFIED_SUFFIX, ACCESSED_SUFFIX, PART_SUFFIX, TMP_SUFFIX, MD5_SUFFIX, MD5B_SUFFIX, SIZE_SUFFIX, MODIFIED_CNT_SUFFIX};
	/**
	 * 1024 * 300 = 307,200 bytes; files up to this size get a full MD5 under ".md5", larger ones a
	 * partial MD5 under ".md5b".
	 */
	protected static final int FULL_MD5_MAX_FILE_SIZE = 1024 * 300;

	/**
	 * Per-name locks, keyed by cache key or, for the three-argument cleanCacheDir, by the
	 * directory's absolute path.
	 */
	LockPool cacheLockPool = new LockPool();
	/**
	 * Every lockRead/lockWrite takes the read side of this lock; only clearCacheDir takes the
	 * write side, so a clear excludes all keyed access.
	 */
	ReentrantReadWriteLock clearLock = new ReentrantReadWriteLock();

	/**
	 * Taken with tryLock by the automatic cleanup, so one thread cleans at a time and a concurrent
	 * caller skips the pass instead of waiting.
	 */
	ReentrantReadWriteLock cleanLock = new ReentrantReadWriteLock();

	IAppContext appContext;
	File contentCacheDir = null;
	String contentCacheDirPath = null;
	/**
	 * Message for the RuntimeException thrown by getContentCacheDir while no directory is set;
	 * null after a successful init.
	 */
	String contentCacheDirError = "not initialized";
	/**
	 * With its initial 0, isOldFilesCleanupRequired is true as soon as the configured age in
	 * milliseconds is below the current epoch time, so the first automatic check asks for a
	 * cleanup.
	 */
	private long oldestAccessTimestamp = 0; // will be used to optimize cache cleaning
	/**
	 * Volatile so a shutdown from another thread is seen by a cleaning loop already running.
	 */
	volatile boolean isShutdown = false;


	@Override
	public void init(IAppContext appContext) {
		// Cleared so the manager can be initialized again after shutdown.
		isShutdown = false;
		this.appContext = appContext;
		try {
			File cacheDir = appContext.getCacheDirectory();
			cacheDir.mkdirs();
			// mkdirs' result is not used; this check covers both a directory that already existed
			// and one that could not be created.
			if (!cacheDir.isDirectory())
				throw new RuntimeException("can't create directory paths "+cacheDir);
			this.contentCacheDir = cacheDir;
			this.contentCacheDirPath = cacheDir.getAbsolutePath();
			this.contentCacheDirError = null;
			prepareCacheDirectory(contentCacheDir);
		} catch (Throwable ex) {
			AppContext.logger().error(ContentCacheManager.class,"error initializing content directory",ex);
			this.contentCacheDirError = ex.getMessage();
		}
	}

	/**
	 * Creates an empty ".nomedia" marker if absent, making parent directories first;
	 * getAllCachedFiles leaves it out of cleaning, and clearCacheDir recreates it after deleting.
	 */
	public void prepareCacheDirectory(File cacheDirectory) throws IOException {

		File nomediaFile = new File (cacheDirectory, NOMEDIA);
		if (!nomediaFile.exists()) {
			if (!nomediaFile.getParentFile().exists()) {
				nomediaFile.getParentFile().mkdirs();
			}
			boolean created = nomediaFile.createNewFile();
			logDebug(NOMEDIA + ": " + nomediaFile + ", created: " + created);
		}
	}

	@Override
	public void shutdown(IAppContext appContext) {
		this.isShutdown = true;
		// With the directory null, getContentCacheDir throws until init runs again.
		this.contentCacheDir = null;
		this.contentCacheDirError = "not initialized";
		this.appContext = null;
	}

	@Override
	public boolean store(String key, String content) {
		return store(key,content,false);
	}

	@Override
	public boolean store(String key, String content, boolean createSignature) {
		byte[] contentBytes;
		try {
			contentBytes = content.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			this.logError("ContentCacheManager utf8 not supported");
			contentBytes = content.getBytes();
		}
		return store(key,contentBytes,createSignature);
	}

	/**
	 * Holds the key's write lock for the write and the signature creation; createSignatureFile
	 * stores under key plus a suffix, a different lock name. For non-meta keys the getCachedFile
	 * call creates parent directories while writing the access marker, which lets the
	 * FileOutputStream open in a new subdirectory. An existing file is overwritten.
	 */
	private boolean store(String key, byte[] binaryData, boolean createSignature) {
		lockWrite(key);
		try {
			File file = getCachedFile(key);
			if (isLogTrace())
				this.logTrace("ContentCacheManager storing data for key "+key);
			OutputStream fos = new BufferedOutputStream(new FileOutputStream(file));
			try {
				fos.write(binaryData);
			} finally {
				try {
					fos.close();
				} catch(Throwable e) {
					this.logError("ContentCacheManager error closing stream");
					return false;
				}
				// The signature is built only after the stream is closed, so the digest reads the
				// complete content.
				if (createSignature)
					createSignatureFile(key, file);
			}
			return true;
		} catch(Exception e) {
			this.logError("ContentCacheManager error storing cache " + e);
		} finally {
			unlockWrite(key);
		}
		return false;
	}

	@Override
	public String getCachedString(String key)  {
		return getCachedString(key,false);
	}


	@Override
	public String getCachedString(String key, boolean validateSignature)  {
		if (isLogTrace())
			this.logTrace("ContentCacheManager loading cache for key "+key);
		lockRead(key);
		try {
			byte[] binaryCnt = getCachedBytes(key);
			if (binaryCnt == null)
				return null;
			try {
				if (!validateSignature || checkFileSignature(key)) {
					return new String(binaryCnt, "UTF-8");
				} else {
					this.logWarning("signature validation for "+key+" has failed");
					return null;
				}

			} catch (UnsupportedEncodingException e) {
				this.logError("ContentCacheManager utf8 not supported");
				return new String(binaryCnt);
			}
		} finally {
			unlockRead(key);
		}
	}

	/**
	 * The buffer size comes from File.length, which is 0 for a missing file, so missing and empty
	 * files both give null; callers hold the key's lock.
	 */
	private byte[] getCachedBytes(String key) {
		File f = getCachedFile(key);
		byte[] buffer;
		try {
			if (f.length()<=0)
				return null;
			buffer = new byte[(int)f.length()];
			InputStream fis = new BufferedInputStream(new FileInputStream(f));
			try {
				fis.read(buffer);
			}finally {
				try {
					fis.close();
				} catch(Throwable e) {
					this.logError("ContentCacheManager error closing stream");
				}
			}
		} catch (Exception e) {
			this.logError("ContentCacheManager error reading "+f.length()+" bytes from "+f.getAbsolutePath());
			return null;
		}
		return buffer;
	}

	/**
		* return true if a non-empty file exists with a given key */
	@Override
	public boolean isCached(String key) {
		return getCachedFileIfExists(key) != null;
	}

	@Override
	public File getCachedFile(String key) {
		File cachedFile = new File(this.getCacheDir(), key);
		// Assumes a non-empty key, since the last character is read; a trailing '/' marks a
		// directory request.
		if (!cachedFile.isDirectory() && key.charAt(key.length()-1) != '/')
			// We won't update timestamp if:
			// 		1) you are trying to get the directory, rather than file;
			//		2) you are trying to create a directory (the name ends with '/').
			setAccessTimestamp(key);
		return cachedFile;
	}

	/**
		* return a non-empty file if exists */
	@Override
	public File getCachedFileIfExists(String key) {
		lockRead(key);
		try {
			File f = getCachedFile(key);
			// Existence and length are checked under the read lock so a concurrent store of the
			// same key does not interleave.
			if (f == null || !f.exists())
				return null;
			if (f.length()<=0)
				return null;
			return f;
		} finally {
			unlockRead(key);
		}
	}


	@Override
	public boolean checkFileSignature(String key) {
		// Disabling verification in the shared store makes every check pass without reading any
		// file.
		if (this.appContext.getSharedStore().isDisableSignatureVerification())
			return true;
		try {
			File file = getCachedFileIfExists(key);
			if (file == null) {
				return false;
			}
			String oldFullSignature = getCachedString(key+MD5_SUFFIX);
			String oldPartialSignature = getCachedString(key+MD5B_SUFFIX);

			// The stored signature made by the file's current digest method takes precedence; the other is a fallback.
			Pair<String,String> generated = generateSignature(key, getCachedFile(key));
			// Example: a 200 KB file is digested fully, so its name ends in ".md5" and a stored
			// ".md5" value is compared, falling back to ".md5b" only if that is the sole stored
			// one.
			String oldSignature = generated.first.endsWith(MD5B_SUFFIX)
					? (oldPartialSignature == null ? oldFullSignature : oldPartialSignature)
					: (oldFullSignature == null ? oldPartialSignature : oldFullSignature);
			String newSignature = generated.second;
			if (newSignature.equals(oldSignature)) {
				return true;
			} else {
				// When no signature was stored, the current digest is written and the content
				// accepted, so later checks compare against it.
				if (oldSignature == null) {
					createSignatureFile(key, file);
					return true;
				} else {
					return false;
				}
			}
		} catch (IOException ex) {
			this.logError("error reading/writing file/signature",ex);
			return false;
		}
	}


	@Override
	public boolean remove(String key) {
		lockWrite(key);
		try {
			File cacheFile = getCachedFileIfExists(key);
			if (cacheFile == null) {
				return true;
			}
			return cacheFile.delete();
		} finally {
			unlockWrite(key);
		}
	}


	public File getCacheDir() {
		return getContentCacheDir();
	}

	@Override
	public File getContentCacheDir() {
		// Throws before init, after shutdown, or when init could not set a directory.
		if (contentCacheDir == null)
			throw new RuntimeException(contentCacheDirError);
		return contentCacheDir;
	}

	@Override
	public void cleanCacheDir(long checkTimestamp) {
		if (shouldCleanupCache()) {
			if (cleanLock.writeLock().tryLock()) {
				try {
					if (isLogDebug())
						logDebug("Starting cleanup of the cache folder");
					cleanCacheDir(getContentCacheDir(), checkTimestamp, true, true);
					if (isLogDebug())
						logDebug("Finished cleanup of the cache folder");
				} catch (Exception ex) {
					logError("error cleaning cache directory", ex);
				} finally {
					cleanLock.writeLock().unlock();
				}
			} else {
				if (appContext.getSharedStore().isDebug()) {
					throw new RuntimeException("tried to get a 'cleanLock' without success. Cache cleaning was already under way by other thread");
				}
			}
		}
	}

	// Checks if we can release some space in the cache
	@Override
	public boolean shouldCleanupCache() {
		// Example: minFreeCache 500 MB with 420 MB free makes the result true; below 50 MB free an
		// error is also reported, but that alone does not change the result.
		boolean result = false;

		if (isShutdown || !isAutoCleanCacheEnabled()) {
			result = false;
		} else if (!getContentCacheDir().exists()) {
			result = false;
		} else {
			long minFreeCacheMb = appContext.getSharedStore().getMinFreeCache();
			long availableMb = getAvailableMB();
			boolean checkBottomTreshold = availableMb < minFreeCacheMb;
			boolean oldFilesCleanupRequired = isOldFilesCleanupRequired();

			if (availableMb < 50) {
				appContext.reportUnexpectedError(null, "WARNING: free space is low, only " + availableMb + "Mb is available", new Exception("low storage"));
			}

			if (isLogDebug()) {
				logDebug("availableMb = " + availableMb);
				logDebug("minFreeCacheMb = " + minFreeCacheMb);
				logDebug("checkBottomTreshold = " + checkBottomTreshold);
				logDebug("oldFilesCleanupRequired = " + oldFilesCleanupRequired);
			}

			result = checkBottomTreshold || oldFilesCleanupRequired;
		}

		if (isLogDebug()) {
			logDebug("shouldCleanupCache returns '" + result + "'");
		}

		return result;
	}

	// Checks whether the (assumed) oldest cache file is ready to be deleted according to maxFileAge policy
	public boolean isOldFilesCleanupRequired() {
		// Example: maxFileAge 30 days is 1000 * 30 * 3600 * 24 = 2,592,000,000 ms, so cleanup is
		// due once the oldest recorded access is older than that; the product is computed in long.
		long currentTime = TimeProvider.currentTimeMillis();
		long maxFileAgeDays = AppContext.getInstance().getSharedStore().getMaxFileAge();
		return (oldestAccessTimestamp + 1000 * maxFileAgeDays * 3600 * 24) < currentTime;
	}
	
	public boolean isAutoCleanCacheEnabled() {
		return AppContext.getInstance().getSharedStore().isAutoCleanCache();
	}

	@Override
	public void cleanCacheDir(File cacheDir, long checkTimestamp, boolean checkConfSettings) {
		// Locks the directory's absolute path in the same pool as keys and leaves
		// oldestAccessTimestamp untouched.
		lockWrite(cacheDir.getAbsolutePath());
		try {
			cleanCacheDir(cacheDir, checkTimestamp, checkConfSettings, false);
		} finally {
			unlockWrite(cacheDir.getAbsolutePath());
		}
	}

	private void cleanCacheDir(File cacheDir, long checkTimestamp, boolean checkConfSettings, boolean updateLatestTimestamp) {
		// Content and meta files become FileInfo entries, while ".accessed" markers go into the
		// map under their content path; the access index decides the order files are visited.
		List<FileInfo> cachedFiles = new ArrayList<FileInfo>();
		HashMap<String,File> accessFilesMap = new HashMap<String,File>();
		getAllCachedFiles(cacheDir,cachedFiles,accessFilesMap);
		ContentCacheAccessIndex accessIndex = new ContentCacheAccessIndex(this,cachedFiles,accessFilesMap,checkConfSettings);
		for (FileInfo cachedFile: accessIndex.getFiles()) {
			// A shutdown stops the pass at once, before oldestAccessTimestamp is updated.
			if (this.isShutdown)
				return;
			if (shouldBeCleaned(checkTimestamp, cachedFile, checkConfSettings)) {
				logDebug("cleaning cache file "+cachedFile.getFile().getAbsolutePath());
				cachedFile.getFile().delete();
				cachedFile.setDeleted(true);
				// Removing the marker too keeps an orphaned ".accessed" file from lingering after
				// its content is gone.
				if (cachedFile.getAccessFile() != null) {
					cachedFile.getAccessFile().delete();
				}
			}
		}

		if (updateLatestTimestamp) {
			// Starts at now and takes the minimum over surviving files with a marker; if none
			// remain it stays at now, so isOldFilesCleanupRequired stays false until a full
			// maxFileAge has passed.
			long oldestAccessTimestamp = TimeProvider.currentTimeMillis();
			for (FileInfo cachedFile : cachedFiles) {
				if (!cachedFile.isDeleted() && cachedFile.getAccessFile() != null) {
					long lastAccessed = cachedFile.getAccessedTimestamp();
					if (lastAccessed < oldestAccessTimestamp) {
						oldestAccessTimestamp = lastAccessed;
					}
				}
			}
			this.oldestAccessTimestamp = oldestAccessTimestamp;
		}
	}

	/**
	 * Example with settings: maxFileAge 7 days and last access 8 days ago deletes; a file accessed
	 * 2 days ago is deleted only while free space is below maxFreeCache MB. Free space is queried
	 * again for each file, so deletion stops once enough has been freed.
	 */
	private boolean shouldBeCleaned(long checkTimestamp, FileInfo fileToDelete, boolean userConfSettings) {
		if (fileToDelete.getAccessedTimestamp() + (60 * 1000) > checkTimestamp) {
			// Never delete files accessed within the last minute before checkTimestamp
			return false;
		} else {
			// If userConfSettings is false we do remove all files.
			if (userConfSettings) {
				long maxFileAgeDays = appContext.getSharedStore().getMaxFileAge();
				if (fileToDelete.getAccessedTimestamp() + 1000 * maxFileAgeDays * 3600 * 24 < TimeProvider.currentTimeMillis()) {
					// old files that should be always removed
					return true;
				} else {
					// if we are running out of space we should try to delete the file if it's possible
					long availableMb = getAvailableMB();
					long maxFreeCacheMb = appContext.getSharedStore().getMaxFreeCache();
					return maxFreeCacheMb > availableMb;
				}
			} else {
				return true;
			}
		}
	}


	// Return available disk space where the cache folder is located
	@Override
	public long getAvailableMB() {
		// Integer division by 1024 * 1024 rounds down, e.g. 52,428,799 bytes gives 49 MB.
		long availableMb =  appContext.getAvailableSpace(getCacheDir())/1048576L;
		return availableMb;
	}

	/**
	 * Keeps the leading separator, e.g. "<cacheDir>/img/a.png" becomes "/img/a.png"; file entries
	 * and access-map keys both use this form, so they match.
	 */
	private String stripCacheDirPath(String path) {
		if (path.startsWith(this.contentCacheDirPath))
			return path.substring(this.contentCacheDirPath.length());
		else
			return path;
	}

	/**
	 * Recurses into subdirectories except any named "font"; a null listing from listFiles is
	 * skipped.
	 */
	private void getAllCachedFiles(File dir, List<FileInfo> files, Map<String,File> accessFilesMap) {
		if (dir.isDirectory()) {
			File[] dirFiles = dir.listFiles();
			if (dirFiles != null) {
				for (File child : dirFiles) {
					if (child.isDirectory() && !LOCAL_FONT_DIR.equals(child.getName())) {
						getAllCachedFiles(child,files,accessFilesMap);
					} else if (child.isFile()) {
						String childPath = stripCacheDirPath(child.getAbsolutePath());
						if (child.getName().endsWith(ACCESSED_SUFFIX)) {
							// Maps the content path to its marker by removing ".accessed", e.g.
							// "/img/a.png.accessed" is keyed "/img/a.png".
							accessFilesMap.put(childPath.substring(0,childPath.length()-ACCESSED_SUFFIX.length()), child);
						} else if (!child.getName().equals(NOMEDIA))
							files.add(new FileInfo(child,childPath));
					}
				}
			}
		}
	}

	// Returns the filename relative to the cache directory path
	private String getCacheName(File file) {
		// Example: cache "/data/c" and file "/data/c/img/a.png" give "img/a.png"; the directory
		// itself, or anything not starting with its path, gives null.
		String cachePath = getCacheDir().getAbsolutePath();
		String filePath = file.getAbsolutePath();
		if (!filePath.startsWith(cachePath) || filePath.length() <= cachePath.length() + 1) // + 1 for separator char
			return null;

		int nameStart = cachePath.length();
		if (filePath.charAt(nameStart) == File.separatorChar)
			++nameStart;

		return filePath.substring(nameStart);
	}

	@Override
	public boolean clearCacheDir() {
		logDebug("started clearCacheDir");
		boolean result = true;
		clearLock.writeLock().lock();
		try {
			File cacheDir = getContentCacheDir();
			if (cacheDir != null) {
				result = deleteRecursive(cacheDir);
				prepareCacheDirectory(cacheDir);
			}
		} catch (Exception ex) {
			logError("error cleaning cache directory",ex);
		} finally {
			clearLock.writeLock().unlock();

		}
		logDebug("finished clearCacheDir");
		return result;
	}


	/**
	 * "font" directories are skipped at every level, so any directory containing one cannot be
	 * deleted and the result turns false; a failure to delete the cache root itself is only
	 * logged.
	 */
	private boolean deleteRecursive(File fileOrDirectory) {
		boolean result = true;
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				if (!child.isDirectory() || !(LOCAL_FONT_DIR.equals(child.getName())))
					result = deleteRecursive(child) && result;
			}
		}

		if (!fileOrDirectory.delete()) {
			logError("error cleaning cache file or directory " + fileOrDirectory);
			if (!fileOrDirectory.equals(this.getCacheDir())) {
				result = false;
			}
		}
		return result;
	}

	// Returns a filename used for storing content's attributes.
	private static String getCacheName(String cacheKey, String cacheSuffix) {
		return cacheKey + cacheSuffix;
	}

	private void setModifiedTimestamp(String key, long value, String cacheSuffix) {
		// A value of 0 removes the timestamp entry rather than storing "0".
		if (value != 0) {
			store(getCacheName(key, cacheSuffix), Long.toString(value));
		} else {
			remove(getCacheName(key, cacheSuffix));
		}
	}

	private long getModifiedTimestamp(String key, String cacheSuffix) {
		String timestampStr = getCachedString(getCacheName(key, cacheSuffix));
		// Stays -1 when the entry is missing, empty or not a valid long.
		long timestamp = -1;
		if (timestampStr != null) {
			try {
				timestamp = Long.parseLong(timestampStr);
			} catch (Exception ex) {
				// malformed timestamp is treated as missing
			}
		}
		return timestamp;
	}

	@Override
	public void setModifiedTimestamp(String key, long value) {
		setModifiedTimestamp(key, value, MODIFIED_SUFFIX);
	}

	@Override
	public long getModifiedTimestamp(String key) {
		return getModifiedTimestamp(key, MODIFIED_SUFFIX);
	}

	@Override
	public long getModifiedContentTimestamp(String key) {
		return getModifiedTimestamp(key, MODIFIED_CNT_SUFFIX);
	}

	@Override
	public void setModifiedContentTimestamp(String key, long value) {
		setModifiedTimestamp(key, value, MODIFIED_CNT_SUFFIX);
	}


	@Override
	public void lockRead(String name) {
		// clearLock is taken before the per-name lock; each lock call must be paired with the
		// unlock of the same kind and name, or clearCacheDir blocks forever.
		this.clearLock.readLock().lock();
		this.cacheLockPool.lockRead(name);
	}

	@Override
	public void lockWrite(String name) {
		this.clearLock.readLock().lock();
		this.cacheLockPool.lockWrite(name);
	}

	@Override
	public void unlockRead(String name) {
		this.clearLock.readLock().unlock();
		this.cacheLockPool.unlockRead(name);
	}

	@Override
	public void unlockWrite(String name) {
		this.clearLock.readLock().unlock();
		this.cacheLockPool.unlockWrite(name);
	}

	@Override
	public void setAccessTimestamp(String key) {

		// Skip meta-files
		if (isMetaFile(key)) {
			return;
		}

		File lastAccessFile = new File(getCacheDir(), key + ACCESSED_SUFFIX);
		try {
			// An existing marker gets its modification time from TimeProvider; a new one takes the
			// file system's creation time.
			if (lastAccessFile.exists()) {
				long time = TimeProvider.currentTimeMillis();
				lastAccessFile.setLastModified(time);
			} else {
				File parent = lastAccessFile.getParentFile();
				// Creates the key's parent directories, which store relies on to write into new
				// subdirectories.
				parent.mkdirs();
				if (!parent.exists()) {
					logDebug("mkdirs has failed for " + lastAccessFile.getParentFile());
				}
				lastAccessFile.createNewFile();
			}
		} catch (IOException e) {
			logError("error while creating/updating the 'last accessed' file " + lastAccessFile.getAbsolutePath(), e);
		}
	}

	@Override
	public void setAccessTimestamp(File file) {
		// Maps an absolute path back to a key, e.g. "<cacheDir>/img/a.png" to "img/a.png"; files
		// outside the cache are only logged.
		String cacheName = getCacheName(file);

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
		* returns true if the file suffix is any of the known meta-suffixes
		* */
	@Override
	public boolean isMetaFile(String fileName) {
		for (int i = META_SUFFIXES.length-1; i >= 0 ; --i) {
			String suffix = META_SUFFIXES[i];
			if (fileName.endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public long getAccessTimestamp(String key) {

		File lastAccessFile = new File(getCacheDir(), key + ACCESSED_SUFFIX);
		if (lastAccessFile.exists()) {
			return lastAccessFile.lastModified();
		} else {
			logWarning("Could not find the 'last accessed' file " + lastAccessFile.getAbsolutePath());
		}

		return 0;
	}

	/**
	 * Returns the signature's cache name and the hex digest, e.g. a 100 KB "img/a.png" gives
	 * ("img/a.png.md5", 32 hex characters), and a 400 KB one uses ".md5b".
	 */
	private Pair<String,String> generateSignature(String cacheName, File file) throws IOException {
		String signatureFileExtension = ".md5";
		if (file.exists()) {
			try {
				String signature;
				if (file.length() <= FULL_MD5_MAX_FILE_SIZE) {
					signature = generateFullSignature(file);
				} else {
					signatureFileExtension = ".md5b";
					signature = generatePartialSignature(file);
				}
				return Pair.create(cacheName + signatureFileExtension, signature);
			} catch (NoSuchAlgorithmException e) {
				this.logError("could not use MD5 algorithm", e);
				throw new RuntimeException(e);
			}
		} else {
			throw new IOException("file " + file.getAbsolutePath() + " doesn't exists");
		}
	}

	/**
	 * Generate signature and store it into a file
	 *
	 * @param cacheName File cache name
	 * @param file File to digest
	 * @throws IOException
	 */
	@Override
	public void createSignatureFile(String cacheName, File file) throws IOException {
		Pair<String,String> signature = generateSignature(cacheName, file);
		// The signature entry is stored without a signature of its own.
		store(signature.first, signature.second);
	}

	/**
		* Calculates a full MD5 fingerprint.
	 * The file must not be larger than FULL_MD5_MAX_FILE_SIZE to use it */
	public String generateFullSignature(File file) throws IOException, NoSuchAlgorithmException {
		if (file.length() > FULL_MD5_MAX_FILE_SIZE)
			throw new RuntimeException("The file '" + file.getAbsolutePath() + "' is too large for MD5. File size is " + file.length() + ", and FULL_MD5_MAX_FILE_SIZE=" + FULL_MD5_MAX_FILE_SIZE);

		RandomAccessFile raf = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			raf = new RandomAccessFile(file, "r");
			digestSignatureBlock(raf, 0, file.length(), md);
			byte[] digestResult = md.digest();
			return new String(Hex.encodeHex(digestResult));
		} finally {
			IOUtils.closeQuietly(raf);
		}
	}

	/**
		* Calculates a partial MD5 fingerprint, consisting of several focused fragments.
	 * The file can be of any size, it doesnt need to be less than FULL_MD5_MAX_FILE_SIZE */
	public String generatePartialSignature(File file) throws IOException, NoSuchAlgorithmException {
		RandomAccessFile raf = null;
		// Digests three 102,400-byte blocks at the start, middle and end; for a 1,000,000-byte
		// file they start at 0, 448,800 and 897,600. generateSignature uses this only above
		// 307,200 bytes, so all three blocks lie inside the file.
		int signatureBlockSize = 1024 * 100;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			raf = new RandomAccessFile(file, "r");
			digestSignatureBlock(raf, 0, signatureBlockSize, md);
			digestSignatureBlock(raf, file.length() / 2 - signatureBlockSize / 2, signatureBlockSize, md);
			digestSignatureBlock(raf, file.length() - signatureBlockSize, signatureBlockSize, md);
			byte[] digestResult = md.digest();
			return new String(Hex.encodeHex(digestResult));
		} finally {
			IOUtils.closeQuietly(raf);
		}
	}

	/** Adds the specified block to the message digest. */
	private void digestSignatureBlock(RandomAccessFile raf, long blockStart, long blockSize, MessageDigest md) throws IOException {
		int bufferSize = 8 * 1024;
		byte[] buffer = new byte[bufferSize];
		long pos = blockStart;
		while (pos + bufferSize < blockStart + blockSize) {
			raf.seek(pos);
			raf.read(buffer);
			md.update(buffer);
			pos += bufferSize;
		}
		if (pos < blockStart + blockSize) {
			buffer = new byte[(int) (blockStart + blockSize - pos)];
			raf.read(buffer);
			md.update(buffer);
		}
	}

	/**
	 * Both fields change together so stripCacheDirPath strips the new prefix.
	 */
	private void changeCacheDir(File newCacheDir) {
		this.contentCacheDir = newCacheDir;
		this.contentCacheDirPath = newCacheDir.getAbsolutePath();
	}



	@Override
	public void moveCacheDir(File newCacheDir) throws IOException {
		newCacheDir.mkdirs();
		if (!newCacheDir.isDirectory()) {
			throw new IOException("cannot create the new cache directory");
		} else if (!newCacheDir.canWrite()) {
			throw new IOException("cannot obtain write-access to the new cache directory");
		} else if (!getCacheDir().isDirectory()) {
			// nothing to copy, just switch to the new directory
			prepareCacheDirectory(newCacheDir);
			changeCacheDir(newCacheDir);
			return;
		}
		// determine total size of the folder being transferred
		Collection<File> allFiles = FileUtils.listFiles(getCacheDir(), null, true);
		long totalCurrentSize = 0;
		for (File file : allFiles) {
			if (!file.isDirectory()) {
				totalCurrentSize += file.length();
			}
		}
		// Compares usable bytes on the target with the summed byte size of every current file.
		if (newCacheDir.getUsableSpace() < totalCurrentSize) {
			throw new IOException("not enough space on target drive");
		}
		IOException finallyException = null;
		try {
			FileUtils.copyDirectory(getCacheDir(), newCacheDir);
		} catch (IOException copyException) {
			try {
				FileUtils.deleteDirectory(newCacheDir);
			} catch (IOException ex) {
				finallyException = ex;
			}
			if (finallyException != null) {
				copyException.addSuppressed(finallyException);
			}
			throw copyException;
		}
		File oldCacheDir = contentCacheDir;
		changeCacheDir(newCacheDir);
		try {
			// Failure here is only logged, since the switch has already happened.
			FileUtils.deleteDirectory(oldCacheDir);
		} catch (IOException ex) {
			AppContext.logger().error(this,"failed to delete the old cache directory "+oldCacheDir
					+ "; using the new one " + newCacheDir + " anyway",ex);
		}
	}

	@Override
	public File getLocalFont(String key) {
		// Fonts live under the "font" subdirectory, which both cleaning and clearing skip, so they
		// survive both.
		return this.getCachedFile(LOCAL_FONT_DIR+"/"+key);
	}
}
