/*
 * Describes a cached file: its cache path, the lower-cased extension and that path without the
 * extension, plus mutable access-file, timestamp and deletion state that callers set.
 */
package com.evbetia.player.util;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class FileInfo {
    public final File file;
    public final String cachePath;
    public final String noExtCachePath;
    public final String extension;
    public File accessFile = null;
    public long accessedTimestamp = 0;
    public boolean deleted = false;

    public FileInfo(File file, String cachePath) {
        this.file = file;
        this.cachePath = cachePath;
        this.extension = FilenameUtils.getExtension(file.getName()).toLowerCase();
        // An empty extension or one of ten or more characters leaves noExtCachePath empty.
        // Otherwise file 'Clip.MP4' with cache path 'media/clip.mp4' gives extension 'mp4' and
        // 'media/clip'; a cache path not ending in '.' plus that extension, ignoring case, throws
        // AssertionError.
        if (this.extension.isEmpty() ||  this.extension.length() >= 10) {
            noExtCachePath = "";
        } else {
            noExtCachePath = cachePath.substring(0, cachePath.length() - this.extension.length() - 1);
            if (!cachePath.toLowerCase().equals(noExtCachePath.toLowerCase() + "." + this.extension))
                throw new AssertionError();
        }
    }

    public File getFile() {
        return file;
    }

    public File getAccessFile() {
        return accessFile;
    }

    public void setAccessFile(File accessFile) {
        this.accessFile = accessFile;
    }

    public long getAccessedTimestamp() {
        return accessedTimestamp;
    }

    public void setAccessedTimestamp(long accessedTimestamp) {
        this.accessedTimestamp = accessedTimestamp;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public String toString() {
        return cachePath;
    }
}
