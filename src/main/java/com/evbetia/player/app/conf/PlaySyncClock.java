/*
 * Provides the playback time used for synchronized playback: an NTP-backed clock while enabled,
 * and system time otherwise. enable(true) creates a property store, restores the last saved offset
 * from it as the starting clock, and starts an NTPClock. Its callbacks save each update back to
 * the store and show errors as system messages; enable(false) shuts the clock down. The clock
 * field is volatile so readers see the current clock without locking, and each reader copies it
 * once before use. computeStartDelay turns a shared start time into a wait measured on this clock.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.RtDebug;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.util.NTPClock;
import com.evbetia.player.util.StringDateUtil;
import com.evbetia.player.util.ntp.ClockTime;

import java.net.URISyntaxException;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class PlaySyncClock {
    /**
     * Store keys for the offset of clock time from system time, and for the system time at which
     * the last sample was received.
     */
    static final String systemMsOffsetKey = "local.systemOffset";
    static final String sinceReceivedKey = "local.sinceReceived";

    /**
     * Null while disabled; it is replaced only inside the synchronized enable.
     */
    private volatile NTPClock clock;
    private volatile IPropertyStore clockProperties;
    private final IAppContext appContext;
    private final ObjectLogger logger;

    public PlaySyncClock(IAppContext appContext) {
        this.appContext = appContext;
        this.logger = new ObjectLogger(appContext.getLogger(), this);
    }

    /**
     * Synchronized so concurrent toggles cannot start two clocks. enable(true) with a running
     * clock and enable(false) with no clock do nothing.
     */
    public synchronized void enable(boolean enable) {
        SharedStore sharedStore = appContext.getSharedStore();
        if (enable && clock == null) {
            // The store is created once and kept across disable and enable cycles.
            if (clockProperties == null) {
                clockProperties = appContext.createPropertyStore("play.clock.properties");
            }
            // Without a configured server, clock stays null, so a later enable(true) tries again.
            if (!StringUtils.isBlank(sharedStore.getClockServer())) {
                try {
                    ClockTime defaultClock = restoreClockInfo(clockProperties);
                    logger.info("[NTP] play sync is enabled, default clock " + defaultClock.getDebugInfo(null));
                    clock = new NTPClock(sharedStore.getClockServer(), getClockRefreshInterval(),
                            sharedStore.isClockSyncTrace(), sharedStore.isClockSyncSpreadLoad(), defaultClock,
                            clockInfo -> {
                                // Runs for each clock update so that a restart can restore the
                                // latest offset.
                                saveClockInfo(clockInfo, clockProperties);
                            },
                            errorInfo -> {
                                NTPClock.ClockInfo clockInfo = errorInfo.second;
                                appContext.displaySystemMessage(null, "Sync clock error: " + errorInfo.first,
                                        (clockInfo.isInitialized() && !clockInfo.clock.hasErrors()) ? -290559 : -65536);
                            }
                    );
                    clock.start();
                } catch (URISyntaxException e) {
                    // On failure, clock stays null and isEnabled stays false.
                    logErrorAndNotify("error instantiating clock", e);
                }
            } else {
                logErrorAndNotify("NTP clock server is not set", new Exception("invalid server"));
            }
        } else if (!enable && clock != null) {
            logger.info("play sync is disabled, stopping clock");
            clock.shutdown();
            clock = null;
        }
    }

    private void logErrorAndNotify(String msg, Throwable error) {
        logger.error(msg, error);
        appContext.displaySystemMessage(null, msg, -65536);
    }

    private void saveClockInfo(NTPClock.ClockInfo info, IPropertyStore clockProps) {
        // Saves only once a sample exists; Integer.MAX_VALUE is also restore's default for a
        // missing receive time. E.g. clock time 1,000,500 at now 1,000,000 stores offset 500, and
        // sinceReceived 2,000 stores 998,000.
        if (info.isInitialized() && (info.clock.getSinceReceived() < Integer.MAX_VALUE)) {
            long now = System.currentTimeMillis();
            long sysOffset = info.clock.getTime() - now;
            long receivedSysTime = now - info.clock.getSinceReceived();
            long zoneOffset = TimeZone.getDefault().getOffset(now);
            clockProps.putLong(systemMsOffsetKey, sysOffset);
            clockProps.putLong(sinceReceivedKey, receivedSysTime);
        }
    }

    private ClockTime restoreClockInfo(IPropertyStore clockProps) {
        // A stored offset comes first. Otherwise, if local fallback is allowed, a zero offset is
        // used; if not, the clock starts empty.
        Long offset = clockProps.getLong(systemMsOffsetKey, null);
        if (offset != null) {
            long sinceReceived = clockProps.getLong(sinceReceivedKey, (long)Integer.MAX_VALUE);
            logger.debug("[NTP] clock restore, offset " + offset + "ms, received " + sinceReceived);
            return new ClockTime.LocalClockTime(offset, sinceReceived);
        } else if (appContext.getSharedStore().isClockSyncLocalFallback()) {
            logger.debug("[NTP] using clock fallback to local");
            return new ClockTime.LocalClockTime(0, 0);
        }
        logger.debug("[NTP] no stored clock, set to empty");
        return ClockTime.EMPTY;
    }

    public boolean isEnabled() {
        return clock != null;
    }

    public long getTime() {
        // Reads the volatile field once, so a concurrent disable cannot null it between the check
        // and the call.
        NTPClock c = clock;
        return c != null ? c.getTime() : System.currentTimeMillis();
    }

    public boolean isClockUpdated() {
        NTPClock c = clock;
        // Returns true while disabled, so system time is treated as up to date.
        return c == null || c.isUpdated();
    }

    public NTPClock.ClockInfo getClockInfo() {
        NTPClock c = clock;
        return c != null ? c.getClockInfo() : null;
    }

    public boolean hasClock(){
        return clock != null;
    }

    public Throwable getLastError() {
        NTPClock c = clock;
        return c != null ? c.getLastError() : null;
    }

    public int getClockRefreshInterval() {
        return appContext.getSharedStore().getClockRefreshInterval();
    }

    /**
     * Returns the time left until syncStartTime on the play clock, clamped at zero. It returns 0
     * when disabled or when syncStartTime is not positive. E.g. start 10,000 at time 9,250 gives
     * 750, and at time 10,300 gives 0.
     */
    public long computeStartDelay(long syncStartTime, Object logSource) {
        long startDelay = 0;
        if (isEnabled()) {
            if (syncStartTime > 0) {
                startDelay = syncStartTime - getTime();
                if (startDelay < 0){
                    startDelay = 0;
                }
            }
            // Records a debug trace only; the returned delay is the same either way.
            if (RtDebug.isActive(logSource)) {
                RtDebug.setAction(logSource, "start: post delay=" + startDelay +
                        (syncStartTime > 0 ? " syncTime=" + StringDateUtil.formatDateTime(syncStartTime) + " (N" + ClockTime.formatLogTime(syncStartTime) + ")" : " (no sync time)"));
            }
        }
        return startDelay;
    }
}
