/*
 * Tracks which monitor data the player last uploaded and decides whether the full player info or
 * the lighter player update needs to be sent again. init restores the last uploaded info and
 * update from files in a monitor storage directory. Callers then poll the two get...IfChanged
 * methods, upload what they return, and report success through the matching setLastUploaded...
 * method, which writes the entity back so comparisons survive restarts. Two force flags can
 * override the comparisons, and info force takes precedence over update force. Every file read or
 * write runs between lockWrite and unlockWrite on the cache manager for the same cache id.
 */
package com.evbetia.player.app.report.monitor;

import com.evbetia.collector.data.IMonitorPlayerInfo;
import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.impl.MonitorEntryParser;
import com.evbetia.collector.data.impl.MonitorPlayerUpdate;
import com.evbetia.collector.data.impl.ReportEntryReader;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.EnvProfileConf;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IEnvConf;
import com.evbetia.player.app.conf.IPlayerInfo;

import java.io.File;
import java.io.PrintWriter;

public class MonitorPlayerInfo {
    /**
     * Resolved against the app storage directory in init.
     */
    public static final String MONITOR_INFO_DIR = "monitor/info";
    /**
     * Null until an info is restored or uploaded; hasUploadedPlayerInfo reports exactly this.
     */
    IMonitorPlayerInfo lastInfo;
    IMonitorPlayerUpdate lastUpdate;
    File reportStorage;

    /**
     * The setters keep these two flags from ever both being true.
     */
    boolean updateForce = false;
    boolean infoForce = false;

    final String lastInfoCacheId = "monitpr.lastInfo";
    final String lastUpdateCacheId = "monitor.lastUpdate";

    public MonitorPlayerInfo(){
    }

    /**
     * Must run before polling, because while lastInfo and lastUpdate are still null every check
     * reports a change.
     */
    public void init(){
        reportStorage = new File(AppContext.getInstance()
                .getStorageDirectory(), MONITOR_INFO_DIR);
        reportStorage.mkdirs();
        lastInfo = loadLastInfo();
        lastUpdate = loadLastUpdate();
    }

    public boolean hasUploadedPlayerInfo(){
        return lastInfo != null;
    }

    public boolean getInfoForced(){
        return infoForce;
    }

    public void setInfoForced(boolean value){
        infoForce = value;
        // A forced info upload supersedes a forced update, so update force is cleared.
        if(infoForce){
            updateForce = false;
        }
    }

    public boolean getUpdateForced(){
        return updateForce;
    }

    public void setUpdateForced(boolean value){
        // Requests to force an update are dropped while info is forced.
        if(!infoForce) updateForce = value;
        else updateForce = false;
    }

    public IMonitorPlayerInfo getLastPlayerInfoIfChanged(){
        IMonitorPlayerInfo result = getPlayerInfo();
        IAppContext appContext = AppContext.getInstance();
        IEnvConf envConf = appContext.getEnvConf();
        EnvProfileConf currentEnvProfileConf = envConf.getProfileConf();
        EnvProfileConf lastSavedEnvProfileConf = envConf.getLastProfileConf();
        // True when no profile has been recorded yet or the current env profile differs from it,
        // so switching servers resends the full info even if every player field is equal.
        boolean serverChanged = lastSavedEnvProfileConf==null || !lastSavedEnvProfileConf.equals(currentEnvProfileConf);
        // The info is resent if nothing was uploaded yet, if nonUpdateEquals reports a difference,
        // if info is forced, or if the server changed; result itself is never null because
        // getPlayerInfo always builds a new object.
        boolean hasChanged = lastInfo == null || !result.nonUpdateEquals(lastInfo) || getInfoForced() || serverChanged;
        if(hasChanged){
            // The profile is recorded only when the caller reports the upload through
            // setLastUploadedPlayerInfo, so a failed upload after a server change is retried.
            return result;
        }
        return null;
    }

    public IMonitorPlayerUpdate getLastPlayerUpdateIfChanged(){
        IMonitorPlayerUpdate result = getPlayerUpdate();
        // Uses plain equals; a forced update is returned even when the snapshot equals the last
        // one.
        boolean hasChanged = lastUpdate == null || !result.equals(lastUpdate) || getUpdateForced();
        return hasChanged ? result : null;
    }

    /**
     * A null info makes the next check report a change; a non-null one is written to disk and the
     * current profile is recorded, so serverChanged becomes false. Both force flags are cleared
     * either way.
     */
    public void setLastUploadedPlayerInfo(IMonitorPlayerInfo info){
        lastInfo = info;
        if(lastInfo != null) {
            saveEntity(info, lastInfoCacheId);
            IEnvConf envConf = AppContext.getInstance().getEnvConf();
            envConf.setLastProfileConf(envConf.getProfileConf());
        }else{
            lastInfo = null;
        }
        setInfoForced(false);
        setUpdateForced(false);
    }


    public void setLastUploadedPlayerUpdate(IMonitorPlayerUpdate info){
        // The in-memory value changes even if saveEntity returns false.
        lastUpdate = info;
        saveEntity(info, lastUpdateCacheId);
        setUpdateForced(false);
    }

    /**
     * Builds a fresh snapshot from the app context on each call, so two calls can differ if the
     * status changes in between.
     */
    public IMonitorPlayerInfo getPlayerInfo(){
        IAppContext conf = AppContext.getInstance();
        IPlayerInfo info = conf.getPlayerInfo();
        return new com.evbetia.collector.data.impl.MonitorPlayerInfo(
                info.getPlayerId(),
                info.getPlayerName(),
                conf.getSharedStore().getScreenKey(),
                info.getDeviceName(),
                info.getOsName(),
                info.getOsVersion(),
                info.getPlayerVersion(),
                info.getPlayerBrand(),
                info.getPlayerType(),
                info.getAddressInfo(),
                conf.getPlayerStatus().getPlayerStatusJson(),
                conf.getSharedStore().getCustomExtraInfo());
    }

    /**
     * Carries only the id, name, screen key, address and status JSON, the fields that change more
     * often than device or version data.
     */
    public IMonitorPlayerUpdate getPlayerUpdate(){
        IAppContext conf = AppContext.getInstance();
        IPlayerInfo info = conf.getPlayerInfo();
        return new MonitorPlayerUpdate(
                info.getPlayerId(),
                info.getPlayerName(),
                conf.getSharedStore().getScreenKey(),
                info.getAddressInfo(),
                conf.getPlayerStatus().getPlayerStatusJson());
    }

    public String getPlayerState(){
        return AppContext.getInstance().getPlayerStatus().getPlayState().toString();
    }

    /**
     * Returns false on any exception while opening or writing, after logging it; the finally block
     * releases the lock on both the true and the false return.
     */
    public boolean saveEntity(IMonitorPlayerUpdate entity, String cacheId){
        IAppContext appContext = AppContext.getInstance();
        appContext.getCacheManager().lockWrite(cacheId);
        try {
            File dataFile = new File(reportStorage, cacheId);
            try {
                // Opening the PrintWriter creates the file or truncates an existing one, so each
                // save replaces the previous entry.
                PrintWriter out = new PrintWriter(dataFile);
                try {
                    entity.writeReportEntry(out);
                } finally {
                    out.close();
                }
            } catch (Exception ex) {
                AppContext.logger().wtf(this, "error serializing entity", ex);
                return false;
            }
            return true;
        }finally {
            appContext.getCacheManager().unlockWrite(cacheId);
        }
    }

    public IMonitorPlayerInfo loadLastInfo(){
        IReportEntry entry = loadEntity(lastInfoCacheId);
        if(entry == null){
            AppContext.logger().warn(this, "no last entry for monitor player info");
            return null;
        }
        // A stored entry of another type is logged and treated as absent.
        if(entry instanceof IMonitorPlayerInfo) {
            return (IMonitorPlayerInfo)entry;
        }
        AppContext.logger().wtf(this, "unexpected type " + entry);
        return null;
    }

    public IMonitorPlayerUpdate loadLastUpdate(){
        IReportEntry entry = loadEntity(lastUpdateCacheId);
        if(entry == null){
            AppContext.logger().warn(this, "no last entry for monitor player update");
            return null;
        }
        if(entry instanceof IMonitorPlayerUpdate) {
            return (IMonitorPlayerUpdate)entry;
        }
        AppContext.logger().wtf(this, "unexpected type " + entry);
        return null;
    }

    /**
     * Returns null when the file does not exist or when reading throws anything, including errors,
     * so a damaged cache file behaves like a first run.
     */
    public IReportEntry loadEntity(String cacheId){
        IAppContext appContext = AppContext.getInstance();
        appContext.getCacheManager().lockWrite(cacheId);
        try {
            File dataFile = new File(reportStorage, cacheId);
            if(dataFile.exists()) {
                ReportEntryReader entityReader = null;
                try {
                    entityReader = new ReportEntryReader(dataFile, new MonitorEntryParser(), false);
                    // Only the first entry in the file is read; the savers write exactly one.
                    IReportEntry entry = entityReader.readEntry();
                    return entry;
                } catch (Throwable ex) {
                    AppContext.logger().wtf(this, "error deserializing entity", ex);
                    return null;
                } finally {
                    if (entityReader != null) {
                        try {
                            // Close failures are swallowed so they cannot replace the entry
                            // already read or the null being returned.
                            entityReader.close();
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
            return null;
        }finally {
            appContext.getCacheManager().unlockWrite(cacheId);
        }
    }
}
