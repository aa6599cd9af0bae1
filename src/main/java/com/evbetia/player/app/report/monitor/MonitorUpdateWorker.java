/*
 * Runs the periodic upload of monitor data to the report collector. start initializes the
 * MonitorPlayerInfo tracker and schedules a task every 8 s that sends the full info when it
 * changed, otherwise only the update when that changed, and otherwise a bare play-state status.
 * Status pings are throttled by elapsed time and by whether the state changed, with longer waits
 * after error responses. stop queues one last status ping and shuts the executor down. start works
 * once, and it is refused after stop has run.
 */
package com.evbetia.player.app.report.monitor;

import com.evbetia.collector.client.ReportCollectorClient;
import com.evbetia.collector.data.IMonitorPlayerInfo;
import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.time.TimeProvider;

import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

public class MonitorUpdateWorker extends Loggable {
    final AtomicBoolean isTerminated = new AtomicBoolean(false);
    final AtomicBoolean wasStarted = new AtomicBoolean(false);
    /**
     * Delay between scheduled runs, in ms (8 s).
     */
    final long monitorPeriod = 8 *1000;
    /**
     * Longest gap between status pings when the state does not change (8 min).
     */
    final long monitorUpdateMaxInterval = 8 *60*1000;
    final IAppContext appContext;
    final ScheduledExecutorService uploadExecutor;
    final ReportCollectorClient collectorClient;
    final MonitorPlayerInfo playerInfoManager;

    String lastPlayState = "";
    /**
     * Elapsed realtime of the last status attempt; 0 makes the first check pass at once.
     */
    long lastStateUpdate = 0;

    public MonitorUpdateWorker(IAppContext appContext, ScheduledExecutorService uploadExecutor, ReportCollectorClient collectorClient){
        this.appContext = appContext;
        this.uploadExecutor = uploadExecutor;
        this.collectorClient = collectorClient;
        playerInfoManager = new MonitorPlayerInfo();
    }

    public synchronized void start(){
        logInfo("starting");
        // A second start, or a start after stop, only logs a warning.
        if(wasStarted.compareAndSet(false, true) && !isTerminated.get()){
            playerInfoManager.init();
            logInfo("monitor report=" + appContext.getMonitorReportUrl());
            uploadExecutor.scheduleWithFixedDelay(this::updatePlayerInfoRun, 1000, monitorPeriod, TimeUnit.MILLISECONDS);
            if(isLogDebug())logDebug("report uploader started");
        }else{
            logWarning("already started or terminated");
        }
    }

    public void stop(){
        logDebug("stopping");
        // shutdown still runs tasks submitted before it, so the queued final status ping is sent.
        if(isTerminated.compareAndSet(false, true) && wasStarted.get()){
            //update player status
            uploadExecutor.execute(() -> updateMonitorStatus());
            //stop executor
            uploadExecutor.shutdown();
        }else{
            logWarning("already stopped or not started");
        }
    }

    /**
     * update player info with optimization and additional updates if needed.
     */
    public void updatePlayerInfo(){
        IMonitorPlayerInfo info = playerInfoManager.getLastPlayerInfoIfChanged();
        if(info != null){
            //info != null by default until first info is uploaded, or if there was change in any of status fields
            boolean uploadSuccess = uploadMonitorData(info);
            if(uploadSuccess){
                //save it
                playerInfoManager.setLastUploadedPlayerInfo(info);
                //while we are on it we will check update too.
                IMonitorPlayerUpdate upd = playerInfoManager.getLastPlayerUpdateIfChanged();
                if(upd != null){
                    // Marks the current update as sent without uploading it, because the info just
                    // sent was built from the same id, name, screen key, address and status
                    // sources.
                    playerInfoManager.setLastUploadedPlayerUpdate(upd);
                }
                if(isLogTrace()) logTrace("uploaded monitor info");
            }
        }else{
            //nothing changed in info, to optimize data stream we are uploading only player state
            IMonitorPlayerUpdate info2 = playerInfoManager.getLastPlayerUpdateIfChanged();
            if(info2 != null){
                boolean uploadSuccess = uploadMonitorData(info2);
                if(uploadSuccess){
                    playerInfoManager.setLastUploadedPlayerUpdate(info2);
                    if(isLogTrace()) logTrace("uploaded monitor update");
                }
            }else{
                updateMonitorStatus();
            }
        }
    }

    public void updateMonitorStatus(){
        String playState = playerInfoManager.getPlayerState();
        long timeFromLastUpdate = TimeProvider.elapsedRealtime() - lastStateUpdate;
        // Pings when the state changed and more than 5 s passed, or after 8 min in any case, but
        // only once info has been uploaded. For example, a state change 3 s after the last ping
        // waits until 5 s have passed.
        if(((!StringUtils.equals(playState, lastPlayState) && timeFromLastUpdate > 5000) || timeFromLastUpdate > monitorUpdateMaxInterval)
                && playerInfoManager.hasUploadedPlayerInfo()){
            //wait for uploaded info at least once
            lastStateUpdate = TimeProvider.elapsedRealtime();
            try {
                String result = collectorClient.updateMonitorStatus(appContext.getMonitorReportUrl(), playState);
                if(result == null){
                    lastPlayState = playState;
                    if(isLogTrace()) logTrace("sent monitor status '" + playState + "'");
                }else{
                    // Setting "error" makes the next real state count as a change. With the extra
                    // 60 s the next ping comes about 65 s later, and about 75 s later for the
                    // throw below, since the catch adds 10 s.
                    lastPlayState = "error";
                    lastStateUpdate += 60*1000;//postpone next attempt by a minute
                    // The collector asks for the full info, so info is forced for the next run.
                    if(result.equals("monitor.info.request")){
                        if(isLogTrace()) logTrace("monitor upload returned MONITOR_REQUEST_INFO, set info to forced");
                        playerInfoManager.setInfoForced(true);
                    }else{
                        throw new Exception("unexpected status update response " + result);
                    }
                }
            } catch(Exception ex){
                // Delays the next attempt by 10 s, so a changed state is retried after about 15 s.
                lastStateUpdate += 10000;
                logClientError("error updating monitor player status ", ex);
            }
        }else{
            if(isLogTrace() && !StringUtils.equals(playState, lastPlayState)){
                logTrace("monitor status change is in update delta, skipping "
                        + "(" + lastPlayState + "->" + playState + ")");
            }
        }
    }

    private boolean uploadMonitorData(IMonitorPlayerUpdate playerData){
        try {
            collectorClient.uploadMonitorInfoData(appContext.getMonitorReportUrl(), playerData);
            return true;
        }catch (IOException ex){
            // I/O failures are logged only once server time is known, and only at debug level,
            // with the messages of the whole cause chain joined.
            if(TimeProvider.DEFAULT_TIME_PROVIDER.hasServerTime()) {
                String msg = "" + ex.getMessage();
                Throwable t = ex.getCause();
                while (t != null) {
                    msg += ", " + t.getMessage();
                    t = t.getCause();
                }
                logDebug("io ERROR uploading player info in uploadMonitorData: " + msg);
            }

        }catch (Exception ex){
            logClientError("error uploading player info ", ex);
        }
        // Any failure returns false, so the caller keeps the last sent state and retries on the
        // next run.
        return false;
    }

    private void updatePlayerInfoRun(){
        // The catch for Throwable keeps the schedule alive, since an exception escaping a
        // scheduleWithFixedDelay task suppresses all later runs.
        try {
            Platform.INSTANCE.setThreadTrafficStatsTag(6);
            updatePlayerInfo();
        }catch(Throwable t){
            logClientError("error sending player info", t);
        }
    }

    private void logClientError(String message, Throwable ex){
        // Without debug logging only the message and the exception's string are logged; with it
        // the full throwable is passed.
        if(!isLogDebug()) {
            logError(message + " " + ex);
        }else{
            logError(message, ex);
        }
    }
}
