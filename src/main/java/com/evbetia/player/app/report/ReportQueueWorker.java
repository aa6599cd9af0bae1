/*
 * Buffers aggregatable report entries in memory, merged by key, and writes them in batches as
 * uniquely named .mpr files under reports/play, where ReportUploadWorker picks them up. start
 * creates the directories, runs a server-time wait and schedules FlushRunner at a fixed rate; add
 * triggers a one-off FlushOnceRunner when the map holds too many keys. Until the first cleanup of
 * old and excess files succeeds, media report upload stays inactive; static flags on FlushRunner
 * make that cleanup happen once per process. flushAccessSync guards lifecycle fields, while the
 * reportEntries map is guarded by its own monitor.
 */
package com.evbetia.player.app.report;

import com.evbetia.collector.data.IAggregatableReportEntry;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.FileUtil;
import com.evbetia.player.util.time.TimeProvider;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;

/**
 * Report queue is responsible for storing entries: it holds entries in memory until they are flushed to disk
 */
public class ReportQueueWorker extends Loggable {

    /** Flush interval: each 120 sec */
    static final int QUEUE_FLUSH_INTERVAL = 120;

    /** When more than 1000 entries are in queue a flush is triggered */
    static final int QUEUE_SIZE_FLUSH_TRIGGER = 1000;

    /** Max number of entries kept when returning entries to queue after a failed flush */
    static final int QUEUE_OVERFLOW_DISCARD = 1200;

    /** Flush executor */
    ScheduledExecutorService executor;

    /** Aggregated entries per key */
    Map<Object, IAggregatableReportEntry<?>> reportEntries = new HashMap<Object, IAggregatableReportEntry<?>>();

    /**
     * Periodic runner; it is non-null exactly between start and stop, which is what isRunning
     * checks.
     */
    FlushRunner flushRunner;
    /**
     * At most one one-off flush is pending; it is volatile because FlushOnceRunner.clean nulls it
     * from the executor thread without holding flushAccessSync.
     */
    volatile FlushOnceRunner flushOnceRunner;
    /**
     * Same executor as the constructor argument, set by start and nulled by stop; triggerFlush
     * treats null as stopped.
     */
    ScheduledExecutorService flushExecutor;
    ScheduledFuture<?> flushFuture;
    /** Used for sync all threads */
    Object flushAccessSync = new Object();

    IAppContext appContext;

    /**
     * True when the .nomedia file already existed before this start; cleanOldFiles uses it to
     * decide whether files older than 720 days may be deleted.
     */
    boolean reportDirInitialized = false;

    ReportUploadWorker reportUploader;

    File reportFileStorage;

    File reportTmpStorage;

    /**
     * Cap on stored .mpr files; once exceeded, cleanOldFiles deletes the oldest ones.
     */
    static final long MAX_FILE_COUNT = 15000;

    /**
     * 30 days in milliseconds: 30*24*60*60*1000 = 2,592,000,000, which exceeds the int range,
     * hence the long literal.
     */
    static final long CLEANUP_FILE_AGE = 30L*24*60*60*1000;

    TimeProvider timeProvider = TimeProvider.DEFAULT_TIME_PROVIDER;

    /**
     * Lets waitForServerTime stop early once the queue has been stopped.
     */
    private Callable<Boolean> isStoppedStatus = new Callable<Boolean>() {
        @Override
        public Boolean call() throws Exception {
            return !isRunning();
        }
    };

    private Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            Platform.INSTANCE.setThreadTrafficStatsTag(6);
            // Blocks the calling thread until server time is available, the 5000 limit passes, or
            // the queue stops.
            timeProvider.waitForServerTime(appContext, 5000, isStoppedStatus);
        }
    };

    public ReportQueueWorker(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    protected ScheduledExecutorService getExecutor() {
        return executor;
    }

    void start(final IAppContext appContext) {
        synchronized (flushAccessSync) {
            // Start is guarded by flushExecutor, so a second start only logs a warning.
            if (flushExecutor == null) {
                if (isLogDebug()) logDebug("starting report queue...");

                this.appContext = appContext;

                reportFileStorage = new File(appContext.getStorageDirectory(), "reports/play");
                reportFileStorage.mkdirs();

                reportTmpStorage = new File(appContext.getStorageDirectory(), "reports/tmp");
                reportTmpStorage.mkdirs();

                try {
                    File noMedia = new File(reportFileStorage, ".nomedia");
                    // Checked before creating the file, so the flag records whether it was present
                    // from an earlier start.
                    reportDirInitialized = noMedia.exists();
                    noMedia.createNewFile();
                    noMedia = new File(reportTmpStorage, ".nomedia");
                    noMedia.createNewFile();
                } catch (Exception ex) {
                    logWarning("can't create nomedia file", ex);
                }

                flushExecutor = getExecutor();

                // schedule the flush queue runner
                flushRunner = new FlushRunner(this);
                flushExecutor.execute(timeUpdater);
                // The first run comes 20 seconds after start, then every QUEUE_FLUSH_INTERVAL
                // (120) seconds; that first run also performs the cleanup.
                flushFuture = flushExecutor.scheduleAtFixedRate(flushRunner, 20, QUEUE_FLUSH_INTERVAL, TimeUnit.SECONDS);
                if (isLogDebug()) logDebug("report queue started");

                reportUploader = new ReportUploadWorker();
                // active at once if cleanup already finished, else gets activated after activateUploader via cleanOldFiles
                reportUploader.setMediaReportUploadActive(FlushRunner.initFinished.get());
                reportUploader.start(this, appContext);
            } else {
                logWarning("start: already started");
            }
        }
    }

    void stop(final IAppContext appContext) {
        synchronized (flushAccessSync) {
            if (flushExecutor != null) {
                // Order matters: the uploader stops first, then the runner is detached so periodic
                // ticks do nothing. A final flush is queued before the periodic task is cancelled,
                // and the executor still runs already-submitted tasks.
                reportUploader.stop(appContext);
                reportUploader = null;
                if (isLogDebug()) logDebug("stopping report queue...");
                // Nulls the runner's worker, so runs already queued or in progress skip flushing
                // and stop waiting for cleanup.
                flushRunner.terminate();
                // flushExecutor is still set here, so the final flush is accepted; nulling it
                // afterwards makes later triggerFlush calls be ignored.
                triggerFlush();
                flushFuture.cancel(false);
                flushFuture = null;
                flushRunner = null;
                flushExecutor = null;
                if (isLogDebug()) logDebug("report queue stopped");
                this.appContext = null;
            } else {
                logWarning("stop: not running");
            }
        }
    }

    /**
     * Put data to queue: aggregates entries with the same key. Triggers a flush when the queue
     * grows over QUEUE_SIZE_FLUSH_TRIGGER entries.
     */
    public <T> void add(IAggregatableReportEntry<T> addEntry) {
        logDebug("adding report entry to queue: " + addEntry);
        IAggregatableReportEntry<IAggregatableReportEntry<T>> reportEntry;
        int queueSize;
        synchronized (reportEntries) {
            // The first entry for a key is stored as is and becomes the aggregate. Later entries
            // with that key are merged into it under the entry's own lock, while the map lock is held.
            reportEntry = (IAggregatableReportEntry<IAggregatableReportEntry<T>>) reportEntries.get(addEntry.getKey());
            if (reportEntry == null) {
                // The caller's object itself becomes the aggregate, so later entries with this key
                // are merged into that object.
                reportEntries.put(addEntry.getKey(), addEntry);
            } else {
                synchronized (reportEntry) {
                    reportEntry.add(addEntry);
                }
            }
            queueSize = reportEntries.size();
        }

        // Size counts distinct keys, not calls: 1001 different keys trigger a flush, while 5000
        // adds with one key never do.
        if (queueSize > QUEUE_SIZE_FLUSH_TRIGGER) {
            triggerFlush();
        }
    }

    void triggerFlush() {
        synchronized (flushAccessSync) {
            if (flushExecutor == null || flushExecutor.isShutdown()) {
                logWarning("queue is shutting down, ignoring triggerFlush");
            } else if (flushOnceRunner == null) {
                logDebug("scheduling to flush report entries to disk");
                flushOnceRunner = new FlushOnceRunner(this);
                flushExecutor.execute(flushOnceRunner);
            }
        }
    }

    /**
     * Called in executor by schedule: moves all data to disk
     */
    protected void flushToDisk() {
        LinkedList<IAggregatableReportEntry<?>> reportList = new LinkedList<IAggregatableReportEntry<?>>();
        synchronized (reportEntries) {
            // With an empty map no file is written.
            if (reportEntries.isEmpty()) return;
            reportList.addAll(reportEntries.values());
            // The map is emptied under the lock and written outside it, so add is not blocked
            // during disk I/O.
            reportEntries.clear();
        }

        try {
            logDebug("flushing to disk " + reportList.size() + " report entries");
            commitToDisk(reportList);
        } catch (Exception ex) {
            if (!isLogDebug()) logError("failed to flush entries, returning entries to queue (" + ex + ")");
            else logError("failed to flush entries, returning entries to queue", ex);
            // return report entries to queue
            if (reportList.size() > QUEUE_OVERFLOW_DISCARD) { // if queue is full wipe older data
                int wipeCount = reportList.size() - QUEUE_OVERFLOW_DISCARD;
                for (int i = 0; i < wipeCount; i++) {
                    reportList.removeFirst();
                }
                logError("queue overflow, wiped out " + wipeCount + " older entries");
            }

            for (IAggregatableReportEntry<?> reportEntry : reportList) {
                // Re-adding merges with entries added during the failed write and may itself
                // trigger another flush.
                add(reportEntry);
            }
        }
    }

    /** Saves all entries to a report file */
    protected void commitToDisk(List<? extends IAggregatableReportEntry<?>> reportList) throws Exception {
        // A random UUID name keeps the files from separate flushes from colliding.
        String reportName = UUID.randomUUID().toString();

        // Data is written in the tmp directory first and moved into the play directory only when
        // complete, so a .mpr file is never partially written.
        File tmpStorage = new File(reportTmpStorage, reportName + ".tmp");
        PrintWriter out = new PrintWriter(tmpStorage);

        for (IAggregatableReportEntry<?> reportEntry : reportList) {
            reportEntry.writeReportEntry(out);
        }

        out.close();
        // PrintWriter swallows I/O errors, so checkError is the only way a failed write surfaces.
        if (out.checkError()) {
            throw new IOException("failed to write report file");
        }

        // If the rename fails, the .tmp file stays behind and flushToDisk re-queues the entries.
        if (!tmpStorage.renameTo(new File(reportFileStorage,  reportName + ".mpr"))) {
            throw new IOException("failed to commit report file");
        }
    }

    boolean isRunning() {
        synchronized (flushAccessSync) {
            return (flushRunner != null);
        }
    }

    private boolean deleteReportFile(File file) {
        if (!file.delete()) {
            logWarning("can't delete old report file " + file);
            return false;
        }
        return true;
    }

    /** Return if cleanup has been done completely, so uploading could be activated */
    protected boolean cleanOldFiles() {
        logDebug("cleanup: cleaning report files");
        FileUtil.deleteAllFiles(reportTmpStorage, new String[]{"tmp"});

        logDebug("cleanup: waiting for server time");
        // Runs the server-time wait synchronously on this thread, because the age checks below
        // need server time.
        timeUpdater.run();

        // Stopping the queue aborts cleanup with false, so FlushRunner.init resets its flag and a
        // later run retries.
        if (!isRunning()) {
            logDebug("cleanup: queue stopped, skipping");
            return false;
        }

        logDebug("cleanup: getting report files");
        Iterator<File> files = getReportFiles();
        if (!files.hasNext()) {
            FileUtil.deleteAllFiles(reportFileStorage, new String[]{"tmp"});
            logDebug("cleanup: no files in report directory, skip clean up");
            return true;
        }

        logDebug("cleanup: checking and cleaning up old files");
        long fileCount = 0;
        long deleteCount = 0;
        // A non-positive time means server time is unknown; then files are only counted, not aged.
        long reportCheckTime = timeProvider.getCurrentTime();
        if (reportCheckTime > 0) {
            logDebug("cleanup: online, has server time, cleaning old files");
            while (files.hasNext()) {
                File file = files.next();
                ++fileCount;

                final long delta = (reportCheckTime - file.lastModified());
                // Example: a 40-day-old file is deleted; an 800-day-old file is deleted only if
                // reportDirInitialized is false, otherwise it is kept.
                if ( (delta > CLEANUP_FILE_AGE) &&
                        (
                                (delta < (720L*24L*60L*60L*1000L)) ||
                                        (!reportDirInitialized)
                        )) {
                    if (deleteReportFile(file)) ++deleteCount;
                }
                if (!isRunning()) {
                    logDebug("cleanup: queue stopped, skipping");
                    return false;
                }
            }
            logDebug("cleanup: deleted " + deleteCount + " old report files from " + fileCount + " total");
        } else {
            logDebug("cleanup: offline, checking file count");
            while (files.hasNext()) {
                files.next();
                ++fileCount;
                if (!isRunning()) {
                    logDebug("cleanup: queue stopped, skipping");
                    return false;
                }
            }
        }

        if (fileCount - deleteCount > MAX_FILE_COUNT) {
            logDebug("cleanup: getting file list");
            // The directory is listed again because the first iterator is used up and its count
            // still includes files deleted above.
            files = getReportFiles();
            List<File> fileList = new LinkedList<File>();
            while (files.hasNext()) {
                fileList.add(files.next());
                if (!isRunning()) {
                    logDebug("cleanup: queue stopped, skipping");
                    return false;
                }
            }
            fileCount = fileList.size();
            deleteCount = 0;

            if (fileCount > MAX_FILE_COUNT) {
                logWarning("cleanup: too many report files aggregated (" + fileCount + "), cleaning up");

                logDebug("cleanup: building and sorting file list");
                Collections.sort(fileList, new Comparator<File>() {
                    @Override
                    public int compare(File o1, File o2) {
                        final long l1 = o1.lastModified();
                        final long l2 = o2.lastModified();
                        return l1 < l2 ? -1 : l1 == l2 ? 0 : 1;
                    }
                });

                // Deletes the excess plus a third of the cap: with 16000 files, (16000 − 15000) +
                // 5000 = 6000 of the oldest go, leaving 10000.
                long cleanupCount = (fileCount - MAX_FILE_COUNT) + MAX_FILE_COUNT / 3;
                logDebug("cleanup: deleting extra " + cleanupCount + " files");
                // The list is sorted by ascending lastModified, so the oldest files are deleted
                // first.
                for (Iterator<File> fileIt = fileList.iterator(); fileIt.hasNext() && (cleanupCount > 0); --cleanupCount) {
                    if (deleteReportFile(fileIt.next())) ++deleteCount;
                    if (!isRunning()) {
                        logDebug("cleanup: queue stopped, skipping");
                        return false;
                    }
                }
                logDebug("cleanup: done deleting extra " + deleteCount + " files");
            }
        }

        // MAX_FILE_COUNT / 30 is 500, so the play directory is passed to FileUtil.deleteAllFiles
        // only when fewer than 500 files remain.
        if ((fileCount - deleteCount) < MAX_FILE_COUNT / 30) {
            FileUtil.deleteAllFiles(reportFileStorage, new String[]{"tmp"});
        }

        logDebug("cleanup: finished");
        return true;
    }

    private void activateUploader() {
        synchronized (flushAccessSync) {
            // After stop has nulled the uploader this does nothing; the next start reads
            // initFinished instead.
            if (reportUploader != null) reportUploader.setMediaReportUploadActive(true);
        }
    }

    public Iterator<File> getReportFiles() {
        File reportFileStorage = this.reportFileStorage;
        if (reportFileStorage != null) {
            // Lists .mpr files recursively under the play directory.
            return FileUtils.iterateFiles(reportFileStorage, new String[]{"mpr"}, true);
        } else return FileUtils.iterateFiles(new File("/"), new String[]{"mpr___"}, true);
    }

    /** Run once by scheduled executor if runner was not already scheduled */
    static class FlushOnceRunner implements Runnable {

        ReportQueueWorker q;

        public FlushOnceRunner(ReportQueueWorker q) {
            this.q = q;
        }

        /**
         * Synchronized with clean, so the reader sees the null that clean writes.
         */
        synchronized ReportQueueWorker getWorker() {
            return q;
        }

        @Override
        public void run() {
            ReportQueueWorker worker =  getWorker();
            if (worker != null) {
                worker.logDebug("FlushOnceRunner: flushing report entries to disk");
                worker.flushToDisk();
            }
            // Clearing flushOnceRunner lets the next triggerFlush schedule a new one-off flush.
            clean();
            worker.logDebug("FlushOnceRunner: finished");
        }

        public synchronized void clean() {
            if (q != null) {
                q.flushOnceRunner = null;
                q = null;
            }
        }
    }


    /** Run by scheduled executor: does periodic storage */
    static class FlushRunner implements Runnable {

        /** Set when cleanup has been started (prevents parallel cleanup) */
        static AtomicBoolean initStarted = new AtomicBoolean(false);
        /** Keeps if cleanup has been finished: old files were collected */
        static AtomicBoolean initFinished = new AtomicBoolean(false);

        ReportQueueWorker q;

        public FlushRunner(ReportQueueWorker q) {
            this.q = q;
        }

        synchronized ReportQueueWorker getWorker() {
            return q;
        }

        void init() {
            ReportQueueWorker worker = getWorker();
            try {
                // Only one thread wins the compare-and-set; if cleanup is aborted, the flag is
                // reset so a later periodic run tries again.
                if (initStarted.compareAndSet(false, true)) {
                    if (worker.cleanOldFiles()) {
                        initFinished.set(true);
                        worker.activateUploader();
                    } else initStarted.set(false);
                }

                boolean waitingForCleanup = false;
                // Other runs poll every 500 ms while cleanup runs elsewhere, until it finishes, is
                // abandoned, or this runner is terminated.
                while ((!initFinished.get()) && (initStarted.get()) && (getWorker() != null)) {
                    waitingForCleanup = true;
                    worker.logDebug("waiting for cleanup finish");
                    Thread.sleep(500);
                }
                if (waitingForCleanup) worker.logDebug("cleanup has finished");

            } catch (Exception ex) {
                worker.logDebug("cleanup was interrupted", ex);
                // Any exception, including an interrupt during sleep, resets both flags so cleanup
                // starts over on the next run.
                initStarted.set(false);
                initFinished.set(false);
            }
        }

        @Override
        public void run() {
            if (!initFinished.get()) {
                // Every periodic run calls init until cleanup has finished, and no flush happens
                // before it returns.
                init();
            }
            ReportQueueWorker worker =  getWorker();
            if (worker != null) {
                try {
                    worker.flushToDisk();
                } catch (Throwable e) {
                    worker.logDebug("flush was interrupted");
                }
            }
        }

        public void terminate() {
            synchronized (this) {
                // Once q is null, getWorker returns null, so run skips flushing and the wait loop
                // in init exits.
                q = null;
            }
        }
    }

}
