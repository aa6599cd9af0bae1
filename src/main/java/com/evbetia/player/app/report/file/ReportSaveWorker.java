/*
 * Buffers report entries in a queue and writes them to files in a per-worker directory, using a
 * matching temporary directory for partial writes. start schedules initialRun, which waits for
 * server time and runs ReportFileCleanup over the directory. Only after that cleanup succeeds does
 * it schedule periodic flushToDiskRun, and add triggers an extra flush when the queue grows past
 * the configured size. Each flush pops partitions and writes each one as a temporary file renamed
 * into place, returning unwritten entries to the queue on failure. stop runs one last flush and
 * shuts the executor down.
 */
package com.evbetia.player.app.report.file;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.report.queue.ReportPartition;
import com.evbetia.player.app.report.queue.ReportQueue;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.FileUtil;
import com.evbetia.player.util.file.FilesIterable;
import com.evbetia.player.util.time.TimeProvider;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReportSaveWorker<T, QueueType extends ReportQueue<T>> {
    /**
     * wasStarted and isTerminated are each set once, by start and stop; isInitFinished marks a
     * successful cleanup, and isFlushRunning keeps flushes from overlapping.
     */
    final AtomicBoolean isTerminated = new AtomicBoolean(false);
    final AtomicBoolean wasStarted = new AtomicBoolean(false);
    final AtomicBoolean isInitFinished = new AtomicBoolean(false);
    AtomicBoolean isFlushRunning = new AtomicBoolean(false);
    final ReportSaveWorkerConf workerConf;
    final int QUEUE_SIZE_FLUSH_TRIGGER;
    final IAppContext appContext;
    final ObjectLogger logger;
    final ScheduledExecutorService executor;
    final QueueType reportEntries;
    final ReportWriter<T> reportWriter;
    final TimeProvider timeProvider;
    final File reportFileStorage;
    public final File reportTmpStorage;
    final String filePrefix;


    public ReportSaveWorker(IAppContext appContext, ReportSaveWorkerConf workerConf, ScheduledExecutorService executor,
                            QueueType entryQueue, ReportWriter<T> reportWriter, TimeProvider timeProvider, String filePrefix) {
        this.workerConf = workerConf;
        this.QUEUE_SIZE_FLUSH_TRIGGER = workerConf.getQueueSizeFlushTrigger();
        this.appContext = appContext;
        this.logger = new ObjectLogger(appContext.getLogger(), this, workerConf.getName());
        this.executor = executor;
        this.reportEntries = entryQueue;
        this.reportWriter = reportWriter;
        this.timeProvider = timeProvider;
        this.reportFileStorage = setupStorageDirectory("reports/" + workerConf.getDirectoryName());
        this.reportTmpStorage = setupStorageDirectory("reports/tmp/" + workerConf.getDirectoryName());
        this.filePrefix = filePrefix;
    }

    /**
     * Only the first call schedules anything, and only if stop has not run; initialRun starts 8
     * seconds later.
     */
    public void start() {
        if(wasStarted.compareAndSet(false, true) && !isTerminated.get()) {
            logger.debug("starting");
            executor.schedule(() -> { initialRun(); }, 8, TimeUnit.SECONDS);
        } else {
            logger.warning("already started or terminated");
        }
    }

    /**
     * Does nothing once stopped. If cleanup fails while still running, it shows a message and
     * retries after the configured init delay; periodic flushing starts only after a successful
     * cleanup.
     */
    private void initialRun() {
        Platform.INSTANCE.setThreadTrafficStatsTag(6);
        long initStartTime = timeProvider.getActiveTime();
        if(isRunning()) {
            timeProvider.waitForServerTime(appContext, 5000, () -> !isRunning());
            if (cleanOldFiles()) {
                isInitFinished.set(true);
                // The first flush is due one interval after initialRun began, less the time setup
                // took, floored at zero: with a 60-second interval and getActiveTime advancing by
                // 20 during setup, it runs after 40 seconds.
                executor.scheduleAtFixedRate(this::flushToDiskRun,
                        Math.max(workerConf.getQueueFlushIntervalSec() - timeProvider.getActiveTime() +
                                initStartTime, 0),
                        workerConf.getQueueFlushIntervalSec(), TimeUnit.SECONDS);
            } else if (isRunning()) {
                appContext.displaySystemMessage(null, workerConf.getName() + " file cleanup has failed",
                        0xffFF0000);
                executor.schedule(this::initialRun, workerConf.getInitDelaySec(), TimeUnit.SECONDS);
            }
        }
    }

    public boolean cleanOldFiles() {
        return new ReportFileCleanup(appContext, timeProvider, reportTmpStorage, reportFileStorage, this::listReportFiles, this::isRunning,
                workerConf.getMaxFileCount(), workerConf.getCleanupFileAge(), workerConf.getName()).clean();
    }

    /**
     * Only a stop after start does work; the final flush is queued before shutdown is requested.
     */
    public void stop() {
        logger.info("stopping");
        if(isTerminated.compareAndSet(false, true) && wasStarted.get()) {
            isTerminated.set(true);
            executor.execute(this::flushToDiskRun);
            executor.shutdown();

        } else {
            logger.warning("already stopped or not started");
        }
    }

    public void add(T entry) {
        if(workerConf.getXTrace() && logger.isLogTrace()) {
            logger.trace("adding report entry to queue: " + entry);
        }
        // The flush request depends on the value addEntry returns, so it repeats on every add
        // while that value stays above the trigger.
        if(reportEntries.addEntry(entry) > QUEUE_SIZE_FLUSH_TRIGGER) {
            triggerFlush();
        }
    }

    /**
     * This check is only a shortcut; two callers can still both queue a flush, and the
     * compare-and-set in flushToDiskRun makes the later one return without work.
     */
    public void triggerFlush() {
        if (isFlushRunning.get() || executor.isShutdown()) {
            logger.debug("ignoring triggerFlush " + (isFlushRunning.get() ? " running" : "shutdown"));
            return;
        }
        executor.execute(this::flushToDiskRun);
    }

    public void flushToDiskRun() {
        if (isFlushRunning.compareAndSet(false, true)) {
            Platform.INSTANCE.setThreadTrafficStatsTag(6);
            // After stop, popEntries receives true from isTerminated.
            LinkedList<ReportPartition<T>> partitions = new LinkedList<>(reportEntries.popEntries(isTerminated.get()));
            if (!partitions.isEmpty()) {
                logger.debug("flushing to disk  report entries");
            }

            // A partition is removed only after its file is committed, so on failure that
            // partition and all after it go back to the queue and the loop ends.
            while (!partitions.isEmpty()) {
                try {
                    ReportPartition<T> partition = partitions.getFirst();
                    commitToDisk(partition.getPrefix(), partition.getEntries());
                    partitions.removeFirst();
                } catch (Throwable ex) {
                    if (!logger.isLogDebug()) {
                        logger.error("failed to flush entries, returning entries to queue (" + ex + ")");
                    } else {
                        logger.error("failed to flush entries, returning entries to queue", ex);
                    }
                    returnFailedBack(partitions);
                    partitions.clear();
                }
            }
            isFlushRunning.set(false);
        }
    }

    /**
     * Merges the remaining partitions into one list. When the list exceeds the overflow limit,
     * entries are dropped from the front until it fits: 1200 entries with a limit of 1000 lose the
     * first 200.
     */
    private void returnFailedBack(LinkedList<ReportPartition<T>> partitions) {
        LinkedList<T> retainedList = new LinkedList<>();
        for (ReportPartition<T> p : partitions) {
            retainedList.addAll(p.getEntries());
        }
        int wipeCount = retainedList.size() - workerConf.getQueueOverflowDiscard();
        if (wipeCount > 0) {
            logger.error("queue overflow, wiping out " + wipeCount + " older entries");
            while (retainedList.size() > workerConf.getQueueOverflowDiscard()) {
                retainedList.removeFirst();
            }
        }
        reportEntries.addBack(retainedList);
    }

    /**
     * Builds the name filePrefix--currentTime, with any partition prefix in front, and writes
     * every entry to a .tmp file in the temporary directory. The report file with the configured
     * extension appears only through the rename that follows. A name clash gets a random UUID
     * suffix, and a failed write or rename throws IOException.
     */
    public void commitToDisk(String prefix, List<T> reportList) throws Exception {
        String reportName = filePrefix + "--" + Long.toString(timeProvider.getCurrentTime());
        if (!prefix.isEmpty()) {
            reportName = prefix + reportName;
        }
        File tmpFile = new File(reportTmpStorage, reportName + ".tmp");
        try (PrintWriter out = new PrintWriter(tmpFile)) {
            for (T entry : reportList) {
                reportWriter.writeReportEntry(entry, out);
            }
            // PrintWriter does not throw on I/O errors, so checkError is how a failed write is
            // detected here.
            if (out.checkError()) {
                throw new IOException("failed to write report file " + reportName);
            }
        }
        // Rename the file to the final name
        File reportFile = new File(reportFileStorage, reportName + "." + workerConf.getFileExtension());
        if (reportFile.exists()) {
            reportFile = new File(reportFileStorage, reportName +
                    "--" + UUID.randomUUID() + "." + workerConf.getFileExtension());
        }
        if (!tmpFile.renameTo(reportFile)) {
            throw new IOException("failed to commit report file " + reportName);
        }
    }

    public boolean isRunning() {
        return !isTerminated.get() && wasStarted.get() && !executor.isShutdown();
    }

    /**
     * Returns no files until the first cleanup has succeeded, and none once stopped.
     */
    public FilesIterable getReportFiles() {
        if(isInitFinished.get() && isRunning()) {
            return listReportFiles();
        } else {
            return FilesIterable.EMPTY;
        }
    }

    /**
     * Used by cleanup directly, bypassing the init check in getReportFiles; an I/O error is
     * reported and yields an empty listing.
     */
    private FilesIterable listReportFiles() {
        try {
            if (reportFileStorage.exists()) {
                return FileUtil.iterateFiles(reportFileStorage, new String[]{workerConf.getFileExtension()});
            }
        } catch (IOException e) {
            appContext.reportUnexpectedError(null, "Error listing report files", e);
        }
        return FilesIterable.EMPTY;
    }

    public static FilesIterable getReportFiles(ReportSaveWorker qw) {
        return qw != null ? qw.getReportFiles() : FilesIterable.EMPTY;
    }

    /**
     * mkdirs returns false when the folder already exists, so a failure is reported only if the
     * folder is still missing afterwards. The File is returned either way, and a .nomedia marker
     * is created inside it.
     */
    private File setupStorageDirectory(String path) {
        File fileStorage = new File(appContext.getStorageDirectory(), path);
        if (  !fileStorage.mkdirs() && !fileStorage.exists()     ) {
            String msg = "creating directory " + fileStorage + " has failed";
            logger.error(msg);
            appContext.displaySystemMessage(null, msg, 0xffFF0000);
        }
        try {
            new File(fileStorage, ".nomedia").createNewFile();
        } catch (Exception ex) {
            logger.warning("can't create .no media file", ex);
        }
        return fileStorage;
    }
}
