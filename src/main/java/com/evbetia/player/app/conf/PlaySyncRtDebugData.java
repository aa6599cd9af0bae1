/*
 * Builds the indicator color, clock label and detail line for an on-screen clock debug readout
 * from a PlaySyncClock. getDebugRenderData classifies the clock as online, offline, outdated or
 * unsynchronized, and compares clock time with local time.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.util.NTPClock;
import com.evbetia.player.util.ntp.ClockTime;

import org.apache.commons.lang3.time.FastDateFormat;

public class PlaySyncRtDebugData {
    /**
     * FastDateFormat is thread-safe, so all callers share one instance.
     */
    public static final FastDateFormat timeFormat = FastDateFormat.getInstance("HH:mm:ss.SSS");
    public final int indicatorColor;
    public final String clockLabel;
    public final String detailText;

    public PlaySyncRtDebugData(int indicatorColor, String clockLabel, String detailText) {
        this.indicatorColor = indicatorColor;
        this.clockLabel = clockLabel;
        this.detailText = detailText;
    }

    public static PlaySyncRtDebugData getDebugRenderData(long clockNow, long localNow, PlaySyncClock playClock) {
        int indicatorColor;
        String clockLabel;
        String detailText;
        NTPClock.ClockInfo clockInfo = playClock.getClockInfo();
        if (clockInfo != null) {
            ClockTime clock = clockInfo.getClock();
            String stateLabel;
            if (playClock.isClockUpdated()) {
                // A sample counts as recent when it is no older than twice the refresh interval,
                // e.g. 120,000 for an interval of 60,000.
                boolean clockUpdatedRecently = clock.getSinceReceived() <= (2L * playClock.getClockRefreshInterval());
                if (clock.isReceivedOnline()) {
                    indicatorColor = clockUpdatedRecently ? -16711936 : -256;
                    stateLabel = clockUpdatedRecently ? "NTP" : "NTP, outdated";
                } else {
                    indicatorColor = clockUpdatedRecently ? -290559 : -16181;
                    stateLabel = clockUpdatedRecently ? "OFFLINE" : "OFFLINE, outdated";
                }
            } else {
                // Without an update, an initialized clock is shown as outdated, and one that was
                // never initialized as not synced.
                indicatorColor = -65536;
                stateLabel = clock.isInitialized() ? "OUTDATED" : "NO SYNC";
            }
            clockLabel = timeFormat.format(clockNow) + " (" + stateLabel + ")";
            // diff is local minus clock time; a positive value gets an explicit "+", e.g. local
            // 1,050 against clock 1,000 shows "+50". The last sync time is the info's time minus
            // the time since the sample was received.
            detailText = "local time " + timeFormat.format(localNow) + ", diff " + (localNow > clockNow ? "+" : "") +
                    (localNow - clockNow) + ", last sync " + timeFormat.format((clockInfo.getTime() - clockInfo.clock.getSinceReceived()));
        } else {
            // A null clock info means play sync is disabled, so local time is shown instead.
            indicatorColor = -65536;
            clockLabel = timeFormat.format(localNow) + " (SYNC is OFF)";
            detailText = "";
        }
        return new PlaySyncRtDebugData(indicatorColor, clockLabel, detailText);
    }

}
