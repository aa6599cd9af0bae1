/*
 * Builds monitor player info and update entries from the current app context and compares them
 * with the last uploaded ones. It also keeps those last uploaded entries in files under the
 * storage directory, so they survive restarts. init must run first: it creates the directory and
 * reloads both cached entries. Callers take changed entries from getLastPlayerInfoIfChanged and
 * getLastPlayerUpdateIfChanged, which return null when nothing differs and no force flag is set.
 * After an upload they call the matching setLastUploaded method, which stores the entry and clears
 * force flags. Each cache file is written and read while holding the cache manager's write lock
 * for its id.
 */
package com.evbetia.player.app.report;

import com.evbetia.collector.data.IMonitorPlayerInfo;
import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.impl.MonitorEntryParser;
import com.evbetia.collector.data.impl.MonitorPlayerInfo;
import com.evbetia.collector.data.impl.MonitorPlayerUpdate;
import com.evbetia.collector.data.impl.ReportEntryReader;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IPlayerInfo;

import java.io.File;
import java.io.PrintWriter;

/** Manager for monitor player info & state entities that're sent to server */
public class PlayerInfoManager {

    /**
     * Subdirectory of the app storage directory that holds the two cached entry files, each named
     * after its cache id.
     */
    public static final String MONITOR_INFO_DIR = "monitor/info";

    /** flags are set when we want to send info even if data was not changed */
    boolean updateForce = false;
    /**
     * infoForce takes precedence: while it is true, both setters keep updateForce false, so at
     * most one of the two flags is set.
     */
    boolean infoForce = false;

    /**
     * Last uploaded info, or null until one is uploaded or reloaded by init; while null, every
     * changed-info check returns a fresh entry.
     */
    IMonitorPlayerInfo lastInfo;

    IMonitorPlayerUpdate lastUpdate;

    /**
     * Serves both as the lock key passed to the cache manager and as the file name inside
     * reportStorage.
     */
    final String lastInfoCacheId = "monitpr.lastInfo";

    /**
     * Lock key and file name for the cached update entry, used the same way as lastInfoCacheId.
     */
    final String lastUpdateCacheId = "monitor.lastUpdate";

    File reportStorage;

    public void init() {
        reportStorage = new File(AppContext.getInstance().getStorageDirectory(), MONITOR_INFO_DIR);
        reportStorage.mkdirs();
        lastInfo = loadLastInfo();
        lastUpdate = loadLastUpdate();
    }


    public boolean hasUploadedPlayerInfo() {
        return (lastInfo != null);
    }

    public boolean getInfoForced() {
        return infoForce;
    }

    /** Force sending of info even if nothing is changed */
    protected void setInfoForced(boolean value) {
        this.infoForce = value;
        // Forcing info cancels a pending update force, so only the info path is forced.
        if (value) updateForce = false;
    }

    public boolean getUpdateForced() {
        return updateForce;
    }

    /** Force sending of update even if nothing is changed */
    protected void setUpdateForced(boolean value) {
        // An update force requested while info is forced is dropped, not remembered for later.
        if (!infoForce) updateForce = value;
        else updateForce = false;
    }

    /** Get new player info entry or null if info has not changed */
    protected IMonitorPlayerInfo getLastPlayerInfoIfChanged() {
        IMonitorPlayerInfo result = getPlayerInfo();
        if (lastInfo != null) {
            // Comparison uses nonUpdateEquals rather than equals; the fresh entry is returned if
            // no previous info exists, if the entries differ, or if info is forced.
            if (result.nonUpdateEquals(lastInfo) && !getInfoForced()) {
                result = null;
            }
        }
        return result;
    }

    /** Get new player update entry or null if update has not changed */
    protected IMonitorPlayerUpdate getLastPlayerUpdateIfChanged() {
        IMonitorPlayerUpdate result = getPlayerUpdate();
        if (lastUpdate != null) {
            // Unlike the info check, this uses full equals; forcing still returns the entry even
            // when it is equal.
            if (result.equals(lastUpdate) && !getUpdateForced()) {
                result = null;
            }
        }
        return result;
    }

    protected void setLastUploadedPlayerInfo(IMonitorPlayerInfo info) {
        lastInfo = info;
        // Only a non-null entry is written to the cache file; a null argument clears the in-memory
        // copy but leaves the file on disk.
        if (info != null) {
            saveEntity(info, lastInfoCacheId);
        } else lastInfo = null;
        // Both force flags end up false, so the next check returns null until the data changes or
        // someone forces again.
        setInfoForced(false);
        setUpdateForced(false);
    }

    protected void setLastUploadedPlayerUpdate(IMonitorPlayerUpdate info) {
        lastUpdate = info;
        // The return value of saveEntity is ignored, so a failed write leaves the in-memory copy
        // newer than the file.
        saveEntity(info, lastUpdateCacheId);
        setUpdateForced(false);
    }

    /** Gets player information */
    public IMonitorPlayerInfo getPlayerInfo() {
        IAppContext conf = AppContext.getInstance();
        IPlayerInfo info = conf.getPlayerInfo();

        // A new snapshot is built on every call from the player info, shared store and player
        // status, so two calls can differ if the status changes in between.
        return new MonitorPlayerInfo(info.getPlayerId(), info.getPlayerName(),
                conf.getSharedStore().getScreenKey(), info.getDeviceName(), info.getOsName(), info.getOsVersion(),
                info.getPlayerVersion(), info.getPlayerBrand(), info.getPlayerType(), info.getAddressInfo(),
                conf.getPlayerStatus().getPlayerStatusJson(), conf.getSharedStore().getCustomExtraInfo());
    }

    /** Gets player update statistics */
    public IMonitorPlayerUpdate getPlayerUpdate() {
        IAppContext conf = AppContext.getInstance();
        IPlayerInfo info = conf.getPlayerInfo();

        return new MonitorPlayerUpdate(info.getPlayerId(), info.getPlayerName(),
                conf.getSharedStore().getScreenKey(),
                info.getAddressInfo(), conf.getPlayerStatus().getPlayerStatusJson());
    }

    /** Gets player play state as string */
    public String getPlayerState() {
        return AppContext.getInstance().getPlayerStatus().getPlayState().toString();
    }

    protected boolean saveEntity(IMonitorPlayerUpdate entity, String cacheId) {
        IAppContext appContext = AppContext.getInstance();
        // The lock is held for the whole write and released in finally even when serialization
        // throws.
        appContext.getCacheManager().lockWrite(cacheId);

        try {
            File dataFile = new File(reportStorage, cacheId);
            try {
                // PrintWriter on a File creates the file or truncates the previous content.
                PrintWriter out = new PrintWriter(dataFile);
                try {
                    entity.writeReportEntry(out);
                } finally {
                    out.close();
                }
            } catch (Exception ex) {
                // Any failure is logged and reported as false; the outer finally still releases
                // the lock.
                AppContext.logger().wtf(this, "error serializing entity", ex);
                return false;
            }
            return true;
        } finally {
            appContext.getCacheManager().unlockWrite(cacheId);
        }
    }

    protected IMonitorPlayerInfo loadLastInfo() {
        IReportEntry entry = loadEntity(lastInfoCacheId);
        if (entry == null) {
            AppContext.logger().warn(this, "no last entry for monitor player info");
            return null;
        }
        // A stored entry of another type is treated like a missing one.
        if (!(entry instanceof IMonitorPlayerInfo)) {
            AppContext.logger().wtf(this, "unexpected type " + entry);
            return null;
        }
        return (IMonitorPlayerInfo) entry;
    }

    protected IMonitorPlayerUpdate loadLastUpdate() {
        IReportEntry entry = loadEntity(lastUpdateCacheId);
        if (entry == null) {
            AppContext.logger().warn(this, "no last entry for monitor player update");
            return null;
        }
        if (!(entry instanceof IMonitorPlayerUpdate)) {
            AppContext.logger().wtf(this, "unexpected type " + entry);
            return null;
        }
        return (IMonitorPlayerUpdate) entry;
    }

    protected IReportEntry loadEntity(String cacheId) {
        IAppContext appContext = AppContext.getInstance();
        // Takes the same write lock as saveEntity, so a read never overlaps a write of the same
        // cache file.
        appContext.getCacheManager().lockWrite(cacheId);
        try {
            File dataFile = new File(reportStorage, cacheId);
            if (dataFile.exists()) {
                ReportEntryReader entityReader = null;
                try {
                    entityReader = new ReportEntryReader(dataFile, new MonitorEntryParser(), false);
                    // Only the first entry in the file is read and returned.
                    return entityReader.readEntry();
                } catch (Throwable ex) {
                    // Throwable is caught, so a corrupt or unreadable file yields null instead of
                    // failing init.
                    AppContext.logger().wtf(this, "error deserializing entity", ex);
                    return null;
                } finally {
                    try {
                        // Close errors are ignored so they cannot replace the result already
                        // chosen.
                        if (entityReader != null) entityReader.close();
                    } catch (Exception ignore) {}
                }
            }
        } finally {
            appContext.getCacheManager().unlockWrite(cacheId);
        }

        // Reached only when the cache file does not exist.
        return null;
    }

}
