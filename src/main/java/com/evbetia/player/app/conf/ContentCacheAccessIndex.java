/*
 * Links each cached file to an access marker file and copies that marker's modification time into
 * the file's accessed timestamp. Files can then be ordered from least to most recently used.
 * Matching uses the map of access files by path and a prefix trie built from the same map. The
 * work stops early once the cache manager reports an abort.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.FileInfo;
import com.evbetia.player.util.PrefixTrie;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ContentCacheAccessIndex extends Loggable {

    /**
     * Ascending by accessed timestamp, so the oldest file sorts first; Long.compare avoids the
     * overflow that subtracting two longs could cause.
     */
    private static final Comparator<FileInfo> accessComapator = new Comparator<FileInfo>() {
        @Override
        public int compare(FileInfo lhs, FileInfo rhs) {
                    return Long.compare(lhs.getAccessedTimestamp(), rhs.getAccessedTimestamp());
        }
    };

    final IContentCacheManager cache;
    final List<FileInfo> files;
    final Map<String, File> accessFilesMap;
    final PrefixTrie<File> accessFilesIndex;

    /**
     * The files list is annotated and, when lruSort is set, sorted in place, so the caller's list
     * changes. An abort returns before sorting, leaving some files unannotated and the list in its
     * original order.
     */
    public ContentCacheAccessIndex(IContentCacheManager cache,
                                   List<FileInfo> files,
                                   Map<String, File> accessFilesMap,
                                   boolean lruSort) {
        this.files = files;
        this.accessFilesMap = accessFilesMap;
        this.cache = cache;
        accessFilesIndex = new PrefixTrie<>(accessFilesMap);
        for (FileInfo fileInfo : files) {
            mapAccessFile(accessFilesMap, accessFilesIndex, fileInfo);
            if (cache.isAborted()) return;
        }

        if (lruSort) {
            Collections.sort(files, accessComapator);
        }
    }

    public Map<String, File> getAccessFiles() {
        return accessFilesMap;
    }

    public Iterable<FileInfo> getFiles() {
        return files;
    }

    public boolean isAborted() {
        return cache.isAborted();
    }

    /**
     * Tries an exact match on the cache path first. For meta files it next tries the path without
     * its extension, and last the longest indexed prefix of the cache path. A file with no match
     * keeps its earlier timestamp and access file, and only a warning is logged. File.lastModified
     * gives 0 for a missing file, and such entries sort as oldest.
     */
    private void mapAccessFile(Map<String, File> accessFilesMap, PrefixTrie<File> accessFilesIndex,
                               FileInfo fileInfo) {
        if (isAborted()) return;
        File accessFile = accessFilesMap.get(fileInfo.cachePath);
        if (accessFile == null && cache.isMetaFile(fileInfo.cachePath)) {
            accessFile = accessFilesMap.get(fileInfo.noExtCachePath);
        }
        if (accessFile == null) {
            accessFile = accessFilesIndex.maxPrefix(fileInfo.cachePath);
        }
        if (accessFile != null) {
            fileInfo.setAccessedTimestamp(accessFile.lastModified());
            fileInfo.setAccessFile(accessFile);
        } else {
            logWarning("no access file for " + fileInfo);
        }
    }

}
