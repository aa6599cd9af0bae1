/*
 * Keeps an application clock anchored to a server timestamp. setServerTime stores the server time
 * together with the platform elapsed-time counter read at that moment, and later reads add the
 * elapsed time since then. getCurrentTime returns the device clock but swaps in the extrapolated
 * server time when the device clock drifts too far from it. checkServerTime gets the anchor from
 * the Date header of an HTTP HEAD request, and waitForServerTime polls it. The static helpers all
 * use one shared instance, and the anchor fields are guarded by that instance's monitor.
 */
package com.evbetia.player.util.time;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.update.Http;
import com.evbetia.player.platform.Platform;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

public class TimeProvider {

	/**
	 * Zero means no server time has been received yet; every check in this class tests for that.
	 */
	private long serverUpdatedTime;
	/**
	 * The elapsedRealtime reading taken when serverUpdatedTime was set, so the two fields always
	 * change as a pair.
	 */
	private long serverTimeDeviceElapsed;

	public static TimeProvider DEFAULT_TIME_PROVIDER = new TimeProvider();
    /**
     * Makes the offline warning appear only once per instance; it is volatile because
     * checkServerTime reads and writes it outside the lock.
     */
    volatile boolean checkErrorReported;

    public TimeProvider(){
        this.serverUpdatedTime = 0;
        this.serverTimeDeviceElapsed = 0;
        this.checkErrorReported = false;
    }

	public synchronized long getCurrentTime() {
		long currenTime = System.currentTimeMillis();
		return validateCurrentTime(currenTime);
	}

	public synchronized long getCurrentServerTime() {
        if (this.serverUpdatedTime > 0) {
            // Example: server time 1,000,000 captured at elapsed 5,000, and elapsed now 8,000,
            // gives 1,003,000.
            return this.serverUpdatedTime + elapsedRealtime() - this.serverTimeDeviceElapsed;
        }
        return 0L;
	}

    public long getActiveTime() {
        return Platform.INSTANCE.getActiveTime();
    }

    public static long elapsedRealtime() {
        return Platform.INSTANCE.elapsedRealtime();
    }

    public static long elapsedDiff(long from){
        // Long.MAX_VALUE acts as a "never" marker and is passed through rather than subtracted
        // from.
        return from < Long.MAX_VALUE ? Platform.INSTANCE.elapsedRealtime() - from : Long.MAX_VALUE;
    }

    public static long getUptime(){
        return Platform.INSTANCE.elapsedRealtime();
    }

    public static long currentTimeMillis(){
        return getProvider().getCurrentTime();
    }

    public static long serverCurrentTimeMillis(){
        return getProvider().getCurrentServerTime();
    }

    public static TimeProvider getProvider() {
		return DEFAULT_TIME_PROVIDER;
	}

	/**
	 * Example: a device clock 25 days ahead of the anchor is returned unchanged, while one 65 days
	 * ahead of the extrapolated server time is replaced by that server time.
	 */
	protected long validateCurrentTime(long currenTime) {
		long serverTime = this.serverUpdatedTime;
        if( serverTime > 0){
            long dtServer = currenTime - serverTime;
            // The limits are 20 seconds behind and 30 days ahead of the stored anchor, not of the
            // extrapolated time.
            if( dtServer < -20000 || dtServer > 30L*24*60*60*1000){
                long dtClock = elapsedRealtime() - this.serverTimeDeviceElapsed;
                serverTime = this.serverUpdatedTime + dtClock;
                if( dtServer < -20000){
                    currenTime = serverTime;
                }else if( dtServer > 30L*24*60*60*1000){
                    // adjust time if its way too ahead
                    // e.g 60 days and more
                    if( currenTime - serverTime > 60L*24*60*60*1000){
                        currenTime = serverTime;
                    }
                    long now = elapsedRealtime();
                    // Both fields move forward by the same amount, so the extrapolated server time
                    // stays the same while later dtServer checks measure from a newer anchor.
                    this.serverUpdatedTime += now - this.serverTimeDeviceElapsed;
                    this.serverTimeDeviceElapsed = now;
                }
            }
        }
		return currenTime;
	}

    public void setServerTime(long serverTime){
        setServerTime(serverTime, System.currentTimeMillis());
    }

	/**
	 * Non-positive values are ignored, so an anchor is never cleared. The logged skew is the
	 * server time minus the device clock.
	 */
	synchronized void setServerTime(long serverTime, long nowTime) {
		if (serverTime > 0) {
			this.serverUpdatedTime = serverTime;//update clock skew
			this.serverTimeDeviceElapsed = elapsedRealtime();
            AppContext.logger().info(this, "online, server time was updated, clock skew=" + (serverTime - System.currentTimeMillis()));
		}
	}

	public synchronized boolean hasServerTime() {
		return serverUpdatedTime != 0;
	}

    /**
     * Returns true at once if an anchor exists. The request runs without the lock, and the value
     * is re-checked inside it so that concurrent callers don't overwrite an anchor already set.
     */
    public boolean checkServerTime(IAppContext appContext){
        if(getServerUpdatedTime() == 0) {
            try {
                HttpURLConnection conn = Http.openConnection(new URL(appContext.getServerUrl("")));
                conn.setRequestMethod("HEAD");
                conn.connect();
                // HttpURLConnection reports 0 when the response has no Date header.
                if ( conn.getDate() != 0) {
                    synchronized (this) {
                        if (getServerUpdatedTime() == 0) {
                            setServerTime(conn.getDate());
                        }
                    }
                    appContext.getLogger().info(this, "online, server time was updated");
                    return true;
                } else {
                    throw new Exception("no date returned");
                }
            } catch (Throwable ex) {
                if( !this.checkErrorReported ){
                    appContext.getLogger().warn(this, "can't get server time, application is offline "  + ex);
                    this.checkErrorReported = true;
                }
                return false;
            }
        }
        return true;
    }

	public boolean waitForServerTime(IAppContext applicationContext, long serverTimeWaitMs, Callable<Boolean> isInterruptedCheck) {
		long startServerTimeCheck = System.nanoTime();
		long lastServerTimeCheck = System.nanoTime();
		// Converts the wait from milliseconds to nanoseconds to match System.nanoTime.
		long delta = serverTimeWaitMs * 1000000;
        boolean t;
        checkServerTime(applicationContext);
		do {
            if (getServerUpdatedTime() != 0) {
                return getServerUpdatedTime() != 0;
            }
            if (System.nanoTime() - startServerTimeCheck > delta) {
                return false;
            }
            try {
                Thread.sleep(500);
                // retry the server request at most every 20 seconds
                if (getServerUpdatedTime() == 0 && System.nanoTime() - lastServerTimeCheck > 20000L*1000000) {
                    checkServerTime(applicationContext);
                    lastServerTimeCheck = System.nanoTime();
                }
            } catch (Exception interrupted) {
                return false;
            }
            try {
                t = isInterruptedCheck.call();
            }catch(Exception ex){
                throw new RuntimeException("unexpected check exception", ex);
            }
		} while (!t);
		return false;
	}

	public synchronized long getServerUpdatedTime() {
		return this.serverUpdatedTime;
	}
}
