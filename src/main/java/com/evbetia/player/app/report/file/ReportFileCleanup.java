/*
 * Trims a folder of report files in bounded passes. clean first removes leftover .tmp files and
 * waits for server time. It then walks the files once, deleting those older than the age limit and
 * counting the rest. Only if that count still exceeds the limit does it list the files again and
 * delete the oldest by modification time. Every loop polls the isActive supplier and stops once it
 * reports false, and listings come from the fileProvider supplier rather than from the folder
 * fields.
 */
package com.evbetia.player.app.report.file;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.util.FileUtil;
import com.evbetia.player.util.file.FilesIterable;
import com.evbetia.player.util.function.SupplierEx;
import com.evbetia.player.util.time.TimeProvider;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ReportFileCleanup {
    final IAppContext appContext;
    final ObjectLogger logger;
    /**
     * Upper bound on kept files; twice this value caps each scan, and a listing beyond that wipes
     * the whole files folder.
     */
    final int MAX_FILE_COUNT;
    final long MAX_FILE_AGE;
    final TimeProvider timeProvider;
    final File tmpFolder;
    final File filesFolder;
    final SupplierEx<FilesIterable, RuntimeException> fileProvider;
    final SupplierEx<Boolean, RuntimeException> isActive;

    public ReportFileCleanup(IAppContext appContext, TimeProvider timeProvider, File tmpFolder, File filesFolder,
                             SupplierEx<FilesIterable, RuntimeException> fileProvider,
                             SupplierEx<Boolean, RuntimeException> isActive,
                             int maxFileCount, long maxFileAge, String logName)
    {
        this.appContext = appContext;
        this.logger = new ObjectLogger(appContext.getLogger(), this, logName);
        this.MAX_FILE_COUNT = maxFileCount;
        this.MAX_FILE_AGE = maxFileAge;
        this.timeProvider = timeProvider;
        this.tmpFolder = tmpFolder;
        this.filesFolder = filesFolder;
        this.fileProvider = fileProvider;
        this.isActive = isActive;
    }

    /**
     * Returns true only when cleanup reached its end with the owner still active; a listing error
     * or a stop during the work yields false.
     */
    public boolean clean() {
        logger.debug("cleanup: cleaning files");
        FileUtil.deleteAllFiles(tmpFolder, new String[]{"tmp"});
        FileUtil.deleteAllFiles(filesFolder, new String[]{"tmp"});
        logger.debug("cleanup: waiting for server time");
        // Gives the age check a server time to compare against, passing a stop condition that
        // becomes true once isActive is false.
        timeProvider.waitForServerTime(appContext, 20000, () -> !isActive.get());
        long fileCount;
        try(FilesIterable filesIterable = fileProvider.get()) {
            fileCount = cleanupAgedAndCount(filesIterable.iterator());
        } catch (Throwable t) {
            return onCleanupError("Error listing report files", t);
        }
        if(!isActive.get()) {
            logger.debug("cleanup: stopped, skipping");
            return false;
        }
        // The second pass runs only when the counting pass still found more files than allowed,
        // and it gets a fresh listing without the aged files just deleted.
        if(fileCount > MAX_FILE_COUNT) {
            try(FilesIterable filesIterable = fileProvider.get()) {
                cleanupExcessFiles(filesIterable.iterator());
            } catch (Throwable t) {
                return onCleanupError("Error listing report files", t);
            }
        }

        logger.debug("cleanup: finished");
        return isActive.get();
    }

    /**
     * Errors are reported only while active, so failures during shutdown stay quiet; the caller
     * receives false either way.
     */
    private boolean onCleanupError(String msg, Throwable t) {
        if(isActive.get()) {
            appContext.reportUnexpectedError(null, msg, t);
        }
        return false;
    }

    /**
     * Returns the number of files seen minus those deleted. Without a positive current time, ages
     * cannot be judged, so files are only counted. Either scan stops after MAX_FILE_COUNT * 2 + 1
     * files, for example 201 with a limit of 100, which already exceeds the limit.
     */
    private long cleanupAgedAndCount(final Iterator<File> files) {
        logger.debug("cleanup: getting report files");
        long fileCount = 0;
        if (files.hasNext()) {
            logger.debug("cleanup: checking and cleaning up old files");
            long deletedCount = 0;
            long currentTime = timeProvider.getCurrentTime();
            if (currentTime > 0) {
                logger.debug("cleanup: online, has server time, cleaning old files");
                while (files.hasNext()) {
                    File file = files.next();
                    ++ fileCount;
                    if(currentTime - file.lastModified() > MAX_FILE_AGE) {
                        if(safeDelete(file)) {
                            ++ deletedCount;
                        }
                    }
                    if(!isActive.get()) {
                        break;
                    }
                    if(fileCount > MAX_FILE_COUNT * 2) {
                        break;
                    }
                }
                logger.debug("cleanup: deleted " + deletedCount + " old report files from " + fileCount + " total");
            }
            else {
                logger.debug("cleanup: offline, checking file count");
                while (files.hasNext()) {
                    files.next();
                    ++ fileCount;
                    if(!isActive.get()) {
                        break;
                    }
                    if(fileCount > MAX_FILE_COUNT * 2) {
                        break;
                    }
                }
            }
            fileCount -= deletedCount;
        }
        else {
            logger.debug("cleanup: no files in report directory, skip clean up");
        }
        return fileCount;
    }

    /**
     * Collects the listing into memory. If it grows beyond twice the limit, it deletes and
     * recreates the whole files folder instead of sorting. Returns false when stopped or when the
     * wipe fails; clean ignores the result.
     */
    private boolean cleanupExcessFiles(final Iterator<File> filesIt) {
        logger.debug("cleanup: getting file list");
        List<File> fileList = new LinkedList<>();
        int fileCount = 0;
        while(filesIt.hasNext()) {
            fileList.add(filesIt.next());
            ++ fileCount;
            if(fileCount > MAX_FILE_COUNT * 2) {
                logger.error("cleanup: too many old report files, wiping out all");
                appContext.displaySystemMessage(null, 
                        "Too many report files, wiping out", 0xffFB9101);
                if(FileUtil.safeDelete(filesFolder)) {
                    filesFolder.mkdirs();
                    return true;
                } else {
                    logger.error("cleanup: can't wipe out old files");
                    appContext.displaySystemMessage(null, 
                            "Can't wipe out old report files", 0xffFF0000);
                    return false;
                }
            }
            if(!isActive.get()) {
                logger.debug("cleanup: queue stopped, skipping");
                return false;
            }
        }
        if(fileCount > MAX_FILE_COUNT) {
            long deleteCount = 0;
            logger.warning("cleanup: too many report files aggregated (" + fileCount + "), cleaning up");
            logger.debug("cleanup: building and sorting file list");
            // Each lastModified is read once into a map, so the comparator does not query the file
            // system on every comparison and sees stable values while sorting oldest first.
            Map<File, Long> fileToModified = new HashMap<>(fileList.size());
            for(File file : fileList) { fileToModified.put(file, Long.valueOf(file.lastModified())); }
            Collections.sort(fileList, (File f1, File f2) -> {
                return Long.compare( fileToModified.get(f1), fileToModified.get(f2));
            } );
            // Deletes down to two thirds of the limit rather than to the limit itself, with the
            // multiplication done before the integer division; with a limit of 300 and 400 files,
            // 400 - 200 = 200 of the oldest files go.
            long cleanupCount = fileCount - MAX_FILE_COUNT * 2 / 3;
            logger.debug("cleanup: deleting extra " + cleanupCount + " files");
            for(Iterator<File> it = fileList.iterator(); it.hasNext() && cleanupCount > 0; -- cleanupCount) {
                if(safeDelete(it.next())) {
                    ++ deleteCount;
                }
                if(!isActive.get()) {
                    logger.debug("cleanup: queue stopped, skipping");
                    return false;
                }
            }
            logger.debug("cleanup: done deleting extra " + deleteCount + " files");
        }
        return true;
    }

    /**
     * Logs a warning on a failed delete and returns the outcome, so callers count only real
     * deletions.
     */
    private boolean safeDelete(File file) {
        boolean result = FileUtil.safeDelete(file);
        if(!result) {
            logger.warn("can't delete old report file " + file);
        }
        return result;
    }
}
