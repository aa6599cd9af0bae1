/*
 * Static hook for real-time debug tracing: actions go to an optional handler, and are also traced
 * on the play clock when it is enabled and traces the given source.
 */
package com.evbetia.player.app;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.util.NTPClock;

public class RtDebug {

    static volatile RtDebugHandler rtHandler;

    public static void setAction(String action) {
        // The volatile field is copied once, so the null check and the call use the same handler
        // even if setHandler runs concurrently.
        RtDebugHandler hndl = rtHandler;
        if (hndl != null) {
            hndl.setAction(action);
        }
    }

    public static void setAction(Object source, String action) {

        RtDebugHandler hndl = rtHandler;
        if (hndl != null) {
            hndl.setAction(source.getClass().getSimpleName() + "." + action);
        }
        final NTPClock.ClockInfo clockInfo = AppContext.getInstance().getPlayClock().getClockInfo();
        if (AppContext.getInstance().getPlayClock().isEnabled()) {
            if (clockInfo.isClockTrace(source)) {
                clockInfo.trace(source, action);
            }
        }
    }

    public static boolean isActive(Object source) {
        // Evaluated as handler present OR (play clock enabled AND the clock traces this source).
        return rtHandler != null ||  AppContext.getInstance().getPlayClock().isEnabled()
            && AppContext.getInstance().getPlayClock().getClockInfo().isClockTrace(source);
    }

    public static void setHandler(RtDebugHandler hndl) {
        rtHandler = hndl;
    }
}
