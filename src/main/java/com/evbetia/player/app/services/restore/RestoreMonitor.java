/*
 * Counts down an inactivity delay on its own thread and, when it runs out while the monitor is
 * still running and start-on-inactivity is enabled, requests a fast start of the app. start stamps
 * the start time and launches the thread, restartDelayInterval pushes the deadline forward on each
 * user interaction, and stop sets the flag and interrupts the sleep. When the loop ends, run marks
 * itself stopped and asks the client to cancel the monitor.
 */
package com.evbetia.player.app.services.restore;

import android.content.Context;
import android.os.SystemClock;

import com.evbetia.player.app.App;
import com.evbetia.player.app.conf.AppContext;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

class RestoreMonitor implements Runnable {
    public Context ctx;
    public AtomicBoolean isStopped = new AtomicBoolean(false);
    /**
     * Elapsed-realtime timestamp of the last start or interaction; the restore deadline is this
     * value plus getRestoreDelay.
     */
    public AtomicLong startTime = new AtomicLong(Long.MIN_VALUE);
    public ViewerRestoreService.IViewerRestoreClient viewRestorerClient;
    public Thread thread;

    public RestoreMonitor(Context ctx, ViewerRestoreService.IViewerRestoreClient viewRestorerClient) {
        this.ctx = ctx;
        this.viewRestorerClient = viewRestorerClient;
    }

    public final long getRestoreDelay() {
        return AppContext.sharedStore().getStartOnInactivityInterval();
    }

    public final boolean isRestoreEnabled() {
        return AppContext.sharedStore().isStartOnInactivity();
    }

    @Override
    public void run() {
        try {
            // Polls once a second, so the restore fires up to about a second late; with a 60000 ms
            // delay started at 1000, a touch at 30000 moves the deadline from 61000 to 90000.
            while (!isStopped.get() && SystemClock.elapsedRealtime() < startTime.get() + getRestoreDelay() && isRestoreEnabled()) {
                Thread.sleep(1000);
            }


            AppContext.logger().debug(this, "restore timeout");
            if (!isStopped.get() && isRestoreEnabled()) {
                AppContext.logger().debug(this, "restore timeout: restoring activity");
                restoreActivity();
            } else if (isStopped.get()) {
                AppContext.logger().debug(this, "restore: restore is stopped, skipping");
            } else {
                AppContext.logger().debug(this, "restore timeout: restore is not enabled, skipping");
            }
        } catch (InterruptedException e) {
            // do nothing;
        }
        // Reached after a timeout, a stop or an interrupt alike, so in each of these cases the
        // client is asked to cancel and the service tears the monitor down.
        isStopped.set(true);
        thread = null;
        viewRestorerClient.restoreMonitorCancel(ctx);
    }

    public void restartDelayInterval() {
        startTime.set(SystemClock.elapsedRealtime());
    }

    public void start() {
        startTime.set(SystemClock.elapsedRealtime());
        isStopped.set(false);
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        isStopped.set(true);
        if (thread != null) {
            thread.interrupt();
        }
        thread = null;
    }

    public final void restoreActivity() {
        if (AppContext.sharedStore().isStartOnInactivity()) {
            App.requestFastStart(ctx, 0);
        }
    }
}
