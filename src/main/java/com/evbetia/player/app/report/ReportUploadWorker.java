/*
 * Periodically uploads queued media report files and monitor player data to a collector, running
 * all work on one scheduled executor taken from the app's update manager. start builds the
 * collector client and two self-rescheduling runners, which keep queuing themselves only while the
 * executor field is non-null and not shut down. Monitor uploads go in order of priority: full
 * player info, then an incremental update, then a plain play-state status. stop clears the shared
 * executor field under the object lock, queues one last status attempt, then shuts the executor
 * down with bounded waits, polling a volatile flag set by that final task.
 */
package com.evbetia.player.app.report;

import com.evbetia.collector.client.ReportCollectorClient;
import com.evbetia.collector.data.IMonitorPlayerInfo;
import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.time.TimeProvider;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs periodic uploads
 */
public class ReportUploadWorker extends Loggable {
    /**
     * Read through the synchronized getter by the runners; stop sets it to null so their
     * rescheduling checks fail and the chains end.
     */
    ScheduledExecutorService uploadExecutor;
    IAppContext appContext;
    ReportQueueWorker reportQueue;
    UpdateInfoRunner updatePlayerInfoRunner;
    UploadMediaReportsRunner uploadMediaReportsRunner;
    ReportCollectorClient collectorClient;
    /**
     * Upper bound in ms on how long an unchanged play state goes without being resent.
     */
    long monitorUpdateMaxInterval;
    long monitorPeriod;
    PlayerInfoManager playerInfoManager;
    long reportPeriod;
    /**
     * Set first in stop with getAndSet, so only the first stop call proceeds; start resets it.
     */
    AtomicBoolean isTerminated = new AtomicBoolean(false);
    /**
     * Last state the collector accepted, or "error" after a non-null response, which makes the
     * next eligible check treat the state as changed.
     */
    String lastPlayState = "";
    /**
     * elapsedRealtime of the last status attempt; the error paths push it forward to delay
     * retries.
     */
    long lastStateUpdate = 0;
    int statusFailCount = 0;
    AtomicBoolean isMediaReportUploadActive  = new AtomicBoolean(true);
    /**
     * Volatile because the executor thread writes it while stop polls it from the calling thread.
     */
    volatile boolean terminateRunnerExecuted = false;


    synchronized ScheduledExecutorService getUploadExecutor () {
        return uploadExecutor;
    }

    synchronized ReportQueueWorker getReportQueue () {
        return reportQueue;
    }

    /**
     * A non-null media runner means already started, and the call only logs a warning. The player
     * info manager is created once and kept across restarts. The first info run comes after 1 s
     * and the first media upload after 20 s.
     */
    synchronized void start (ReportQueueWorker reportQueue, IAppContext appContext) {
        if (uploadMediaReportsRunner == null) {
            collectorClient = new ReportCollectorClient(appContext.getPlayerInfo().getPlayerId(), new ReportCollectorClient.ITimeProvider() {
                @Override
                public long getCurrentTime() {
                    return TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime();
                }
            });

            this.appContext = appContext;
            this.reportQueue = reportQueue;

            if (playerInfoManager == null) {
                playerInfoManager = new PlayerInfoManager();
                playerInfoManager.init();
            }

            uploadMediaReportsRunner = new UploadMediaReportsRunner();
            updatePlayerInfoRunner = new UpdateInfoRunner();
            logInfo("starting report uploader");
            logInfo("monitor report=" + appContext.getMonitorReportUrl());
            logInfo("media report=" + appContext.getMediaReportUrl());
            uploadExecutor = createExecutor();

            // Reset so a start after an earlier stop can be stopped again and can rerun the final
            // status task.
            isTerminated.set(false);
            terminateRunnerExecuted = false;
            //TODO: move to appContext?
            monitorUpdateMaxInterval = 8 * 60 * 1000;
            monitorPeriod = 8 * 1000;
            reportPeriod = appContext.getReportInteval();
            uploadExecutor.schedule(uploadMediaReportsRunner, 20000, TimeUnit.MILLISECONDS);
            uploadExecutor.schedule(updatePlayerInfoRunner, 1000, TimeUnit.MILLISECONDS);
            if (isLogDebug()) logDebug("report uploader started");
        } else {
            logWarning("start: already started");
        }
    }

    /**
     * The whole method is not synchronized; only the executor swap is, so runners calling
     * getUploadExecutor see null at once. The final status task is queued before shutdown because
     * shutdown makes the executor reject new tasks.
     */
    void stop (IAppContext appContext) {
        if (isTerminated.getAndSet(true)) return;
        ScheduledExecutorService uploadExecutor;
        synchronized (this) {
            uploadExecutor = this.uploadExecutor;
            this.uploadExecutor = null;
        }
        if (uploadExecutor != null) {
            if (isLogDebug()) logDebug("stopping report uploader...");
            //trying to send a status update before termination

            uploadExecutor.execute(new UpdateMonitorTerminateRunner());

            //shutting down after
            uploadExecutor.shutdown();

            try {
                //waiting for the terminate runner
                for (int i = 0; i < 100 && !terminateRunnerExecuted; i++) {
                    if (i%20 == 0) logTrace("waiting for pool termination");
                    uploadExecutor.awaitTermination(100, TimeUnit.MILLISECONDS);
                }

                // Snapshot taken before the forced shutdown, so the log below can tell whether the
                // final task only finished during that extra wait.
                boolean terminateRunnerComplete = terminateRunnerExecuted;
                //if terminate runner worked

                if (!terminateRunnerExecuted) {
                    logWarning("termination status send didn't complete gracefully");
                }

                //in case the executor hasn't finished yet
                if (!uploadExecutor.isTerminated()) {
                    // shutdownNow interrupts running tasks; the method then waits 2 s, and 30 s
                    // more if needed, before giving up.
                    uploadExecutor.shutdownNow();
                    uploadExecutor.awaitTermination(2, TimeUnit.SECONDS);
                    if (!uploadExecutor.isTerminated()) {
                        if (isLogDebug()) logDebug("upload executor didn't shut down gracefully, waiting more");
                        uploadExecutor.awaitTermination(30, TimeUnit.SECONDS);
                        if (isLogDebug()) logDebug("upload executor didn't shut down gracefully, giving up");
                    }
                }

                if (!terminateRunnerComplete && terminateRunnerExecuted) logInfo("termination status finally sent gracefully");


            } catch (Exception ex) {
                logError("report upload executor termination error", ex);
                uploadExecutor.shutdownNow();
            }
            logInfo("report uploader stopped");

            // Clearing the runners lets a later start pass its null check; this only happens when
            // an executor was actually present.
            uploadMediaReportsRunner = null;
            updatePlayerInfoRunner = null;
        } else  logWarning("stop: not running");
    }

    public boolean isTerminated() {
        return isTerminated.get();
    }

    /**
     * Returns without a network call when there is no queue or no file; the client receives the
     * live file iterator. Errors are logged and not rethrown, so the runner reschedules at the
     * normal period.
     */
    protected void uploadMediaReports () {

        ReportQueueWorker reportQueue = getReportQueue();
        if (reportQueue == null) {
            return;
        }

        Iterator<File> uploadFilesIt = reportQueue.getReportFiles();
        if (!uploadFilesIt.hasNext()) {
            if (isLogTrace()) logTrace("no media reports to upload");
            return;
        }

        try {
            collectorClient.uploadMediaReportData(appContext.getMediaReportUrl(), uploadFilesIt);
        } catch (Exception ex) {
            logClientError("error uploading media reports ", ex);
        }
    }

    /**
     * A failed upload leaves the manager's last-uploaded values unchanged, so the same data is
     * offered again on the next 8 s cycle. After a full info upload, any pending update is marked
     * uploaded without being sent.
     */
    protected void updatePlayerInfo () {
        IMonitorPlayerInfo info = playerInfoManager.getLastPlayerInfoIfChanged();
        if (info != null) { //We generally would want all data uploaded as one part
            if (uploadMonitorData(info)) {
                playerInfoManager.setLastUploadedPlayerInfo(info);
                //since we uploaded full data, we may just consider updates to be up to date
                IMonitorPlayerUpdate update = playerInfoManager.getLastPlayerUpdateIfChanged();
                if (update != null) playerInfoManager.setLastUploadedPlayerUpdate(update);

                if (isLogTrace()) logTrace("uploaded monitor info");
            }
        } else {
            IMonitorPlayerUpdate update = playerInfoManager.getLastPlayerUpdateIfChanged();
            if (update != null) {
                if (uploadMonitorData(update)) {
                    playerInfoManager.setLastUploadedPlayerUpdate(update);
                    if (isLogTrace()) logTrace("uploaded monitor update");
                }
            } else {
                updateMonitorStatus();
            }
        }
    }

    /**
     * A status is sent only after player info has been uploaded, and only if the state changed
     * more than 5 s after the last attempt or 480 s have passed. For example, a change 3 s after
     * an attempt is skipped and traced, then sent on the next 8 s cycle.
     */
    protected void updateMonitorStatus () {
        String playState = playerInfoManager.getPlayerState();
        long lastStateUpdateDelta = TimeProvider.elapsedRealtime()-lastStateUpdate;

        //checking if we need to update; the device info should have been already uploaded in this case
        if (((!StringUtils.equals(playState, lastPlayState) && lastStateUpdateDelta > 5 *1000)
                || lastStateUpdateDelta > monitorUpdateMaxInterval) && playerInfoManager.hasUploadedPlayerInfo()) {
            // Stamped before the call, so a failed call still counts as an attempt for the timing
            // checks.
            lastStateUpdate = TimeProvider.elapsedRealtime();
            //updating state

            try {
                String result = collectorClient.updateMonitorStatus(appContext.getMonitorReportUrl(), playState);
                if (result == null) {
                    lastPlayState = playState;
                    if (isLogTrace()) logTrace("sent monitor status '" + playState + "'");
                } else {
                    lastPlayState = "error";
                    // After a non-null response, a changed state (now compared with "error") needs
                    // more than 65 s since the attempt, and an unchanged one more than 540 s.
                    lastStateUpdate += 60 * 1000;

                    // Only "monitor.info.request" is accepted; it marks info as forced in the
                    // manager. Any other value falls into the catch below, which adds 10 s more,
                    // 70 s in total.
                    if (!result.equals("monitor.info.request")) {
                        throw new Exception("unexpected status update response " + result);
                    }

                    if (isLogTrace()) logTrace("monitor upload returned MONITOR_REQUEST_INFO, set info to forced");
                    playerInfoManager.setInfoForced(true);
                }
            } catch (Exception ex) {
                // After a thrown error alone, a retry for a changed state waits more than 15 s
                // from the attempt.
                lastStateUpdate += 10 * 1000;
                logClientError("error updating monitor player status ", ex);
            }
        } else if (isLogTrace()&& !StringUtils.equals(playState, lastPlayState)){
            logTrace("monitor status change is in update delta, skipping (" + lastPlayState + "->" + playState + ")");
        }
    }

    /**
     * True only when the client call returns without throwing. IOExceptions are logged at debug
     * level, with the messages of all nested causes, only once the default time provider has
     * server time; otherwise they pass silently.
     */
    private boolean uploadMonitorData(IMonitorPlayerUpdate playerData) {
        try {
            collectorClient.uploadMonitorInfoData(appContext.getMonitorReportUrl(), playerData);
            return true;
        } catch (IOException ex) {
            //on io errors only the messages are logged, and errors may be nested
            if(TimeProvider.DEFAULT_TIME_PROVIDER.hasServerTime()) {
                // Concatenating with "" turns a null message into the text "null" instead of
                // throwing.
                String msg = "" + ex.getMessage();
                Throwable cause = ex.getCause();
                while (cause != null) {
                    msg += ", " + cause.getMessage();
                    cause = cause.getCause();
                }

                logDebug("io ERROR uploading player info in uploadMonitorData: " + msg);
            }
        } catch (Exception ex) {
            logClientError("error uploading player info ", ex);
        }
        return false;
    }

    protected ScheduledExecutorService createExecutor ()  {
        ScheduledExecutorService exec = appContext.getUpdateManager().createSingleThreadExecutor(getClass().getSimpleName(), 2);
        appContext.getUpdateManager().detachExecutor(exec);
        return exec;
    }

    /**
     * Writes to stderr: IOExceptions as one line, anything else as the message plus a full stack
     * trace.
     */
    protected void logUploadException (String msg, Throwable t) {
        if (t instanceof IOException) System.err.println(msg + " "+ t);
        else {
            System.err.println(msg);
            t.printStackTrace();
        }
    }

    /**
     * The media runner reads this on each run, so a change takes effect within one report period
     * or within 10 s while inactive.
     */
    public void setMediaReportUploadActive (boolean value) {
        isMediaReportUploadActive.set(value);
    }

    public boolean isMediaReportUploadActive () {
        return isMediaReportUploadActive.get();
    }

    /**
     * Reschedules itself every reportPeriod while uploads are active and polls every 10 s while
     * they are inactive. isUploadWasActive makes the active and inactive messages log only when
     * the state flips. After an error it reschedules at reportPeriod, and it stops once the
     * executor is null or shut down.
     */
    class UploadMediaReportsRunner implements Runnable {
        AtomicBoolean isUploadWasActive = new AtomicBoolean(true);
        @Override
        public void run() {
            try {
                Platform.INSTANCE.setThreadTrafficStatsTag(7);

                if (isMediaReportUploadActive()) {
                    if (!isUploadWasActive.get()) {
                        logDebug("media report upload is active");
                        isUploadWasActive.set(true);
                    }

                    uploadMediaReports();
                    ScheduledExecutorService executor = getUploadExecutor();
                    if (executor != null && !executor.isShutdown()) {
                        executor.schedule(this, reportPeriod, TimeUnit.MILLISECONDS);
                    } else {
                        logDebug("executor was shut down, skipping report upload rescheduling");
                    }
                } else {
                    //using 10 seconds for checking conditions
                    if (isUploadWasActive.get()) {
                        logDebug("media report upload is inactive");
                        isUploadWasActive.set(false);
                    }

                    ScheduledExecutorService executor = getUploadExecutor();
                    if (executor != null && !executor.isShutdown()) {
                        executor.schedule(this, 10 * 1000, TimeUnit.MILLISECONDS);
                    }
                }
            } catch (Throwable t) {
                logUploadException("error sending media report", t);
                ScheduledExecutorService executor = getUploadExecutor();
                if (executor != null && !executor.isShutdown()) {
                    executor.schedule(this, reportPeriod, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    /**
     * Runs every monitorPeriod (8 s). Its catch does not reschedule, so a throwable out of
     * updatePlayerInfo ends this chain until the next start.
     */
    class UpdateInfoRunner implements Runnable {
        @Override
        public void run() {
            try {
                Platform.INSTANCE.setThreadTrafficStatsTag(6);
                updatePlayerInfo();

                ScheduledExecutorService executor = getUploadExecutor();
                if (executor != null && !executor.isShutdown()) {
                    executor.schedule(this, monitorPeriod, TimeUnit.MILLISECONDS);
                } else {
                    logDebug("executor was shut down, skipping monitor info rescheduling");
                }
            } catch (Throwable t) {
                logUploadException("error sending player info", t);
            }
        }
    }

    /**
     * Queued only by stop. It sets the flag even if the status attempt throws, so stop's wait loop
     * can end early. A status is sent only when updateMonitorStatus's timing and state checks
     * pass.
     */
    class UpdateMonitorTerminateRunner implements Runnable {

        @Override
        public void run() {
            Platform.INSTANCE.setThreadTrafficStatsTag(6);
            logTrace("UpdateMonitorTerminateRunner is starting");
            try {
                if (!terminateRunnerExecuted)
                    updateMonitorStatus();
            } catch (Throwable t) {
                logUploadException("error sending termination status", t);
            }
            terminateRunnerExecuted = true;
            logTrace("UpdateMonitorTerminateRunner is finished");
        }
    }

    /**
     * With debug logging off, only the message and the exception's toString are logged; with it
     * on, the full exception is passed to logError.
     */
    private void logClientError (String msg, Exception ex) {
        if(!isLogDebug()) logError(msg + " " + ex);

        else logError(msg, ex);
    }
}
