/*
 * Uploads report files on a schedule, and only while reporting is enabled in the app context.
 * start() schedules uploadMediaReportsRun on the given executor, and stop() shuts that executor
 * down; two atomic flags make each of them take effect at most once. Each run tags the thread's
 * traffic stats, asks the supplier for a fresh FilesIterable, and passes its iterator to the
 * ReportUploadHandler if it holds any file. Failures are logged and shown as a system message
 * instead of being thrown.
 */
package com.evbetia.player.app.report.upload;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.file.FilesIterable;
import com.evbetia.player.util.function.SupplierEx;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReportUploadWorker {

    final boolean isXTrace = false;

    // Properties
    final IAppContext appContext;
    final ObjectLogger logger;


    /**
     * Set once by stop(). When stop() is called before start(), this flag still becomes true, so
     * every later start() is refused.
     */
    final AtomicBoolean isTerminated = new AtomicBoolean(false);
    final AtomicBoolean wasStarted = new AtomicBoolean(false);

    final ScheduledExecutorService uploadExecutor;
    final int uploadPeriodMs;

    final SupplierEx<FilesIterable, RuntimeException> reportSupplier;
    final ReportUploadHandler uploadHandler;

    public ReportUploadWorker(IAppContext appContext,
                              ScheduledExecutorService uploadExecutor,
                              SupplierEx<FilesIterable, RuntimeException> reportSupplier,
                              ReportUploadHandler uploadHandler,
                              int uploadPeriodMs,
                              String name) {
        this.appContext = appContext;
        logger = new ObjectLogger(appContext.getLogger(), this, name);

        this.uploadExecutor = uploadExecutor;
        this.uploadPeriodMs = uploadPeriodMs;
        this.reportSupplier = reportSupplier;
        this.uploadHandler = uploadHandler;
    }

    // Public API
    synchronized public void start() {
        logger.info("starting");
        // The compareAndSet runs first, so a start() after stop() still marks the worker as
        // started while refusing to schedule anything.
        if (!wasStarted.compareAndSet(false, true) || isTerminated.get()) {
            logger.warning("already started or terminated");
            return;
        }

        if (appContext.isReportingEnabled()) {
            // The first run comes after 20 s, and each later run begins uploadPeriodMs after the
            // previous one ends. If reporting is disabled here, wasStarted stays true, so nothing
            // is scheduled even if reporting is enabled later.
            uploadExecutor.scheduleWithFixedDelay(this::uploadMediaReportsRun, 20_000, uploadPeriodMs, TimeUnit.MILLISECONDS);

            if (logger.isLogDebug())
                logger.debug("report uploader started");
        } else {
            logger.info("reporting is disabled");
        }
    }

    public void stop() {
        logger.debug("stopping");
        if (!isTerminated.compareAndSet(false, true) || !wasStarted.get()) {
            logger.warning("already stopped or not started");
            return;
        }

        // This shuts down the executor that was passed in, which affects every other task
        // submitted to it.
        uploadExecutor.shutdown();
    }

    public void uploadMediaReports() {
        // Try-with-resources closes the iterable even on the empty early return. The outer catch
        // takes Throwable, so nothing escapes a run, since under scheduleWithFixedDelay that would
        // cancel all later runs.
        try (FilesIterable uploadFiles = reportSupplier.get()) {
            Iterator<File> uploadFilesIt = uploadFiles.iterator();
            if (!uploadFilesIt.hasNext()) {
                return;
            }

            try {
                logger.trace("uploading reports");
                uploadHandler.upload(uploadFilesIt);
            } catch (Exception ex) {
                logClientError("error uploading media reports ", ex);
            }
        } catch (Throwable ex) {
            logClientError("error iterating media reports ", ex);
        }
    }

    public void uploadMediaReportsRun() {
        Platform.INSTANCE.setThreadTrafficStatsTag(7);
        uploadMediaReports();
    }

    // Private

    private void logClientError(String msg, Throwable ex) {
        // The full stack trace is logged only at debug level; otherwise only the exception's
        // toString() is logged.
        if (!logger.isLogDebug()) {
            logger.error(msg + " " + ex);
        } else {
            logger.error(msg, ex);
        }
        appContext.displaySystemMessage(null,"Error uploading reports " + ex.getMessage(), -290559);
    }

    /**
     * The iterator is known to hold at least one file. The iterable behind it is closed as soon as
     * upload returns or throws.
     */
    public interface ReportUploadHandler {
        void upload(Iterator<File> uploadFiles) throws Exception;
    }
}
