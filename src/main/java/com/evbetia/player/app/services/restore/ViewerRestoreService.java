/*
 * Runs a foreground service that watches for user inactivity and hands the timing to a
 * RestoreMonitor, which brings the player back after the idle delay. A START intent, or a null
 * intent after a sticky restart, promotes the service to the foreground and starts the monitor; a
 * CANCEL intent, sent by RestoreMonitorRuntimeClient when the monitor thread ends, stops it. User
 * activity arrives as touches on a 1x1 overlay window, when overlays are allowed, and as local
 * USER_INTERACTION_ACTION broadcasts, and both push the monitor's deadline forward. restoreMonitor
 * and touchLayout are the state that stopMonitor tears down.
 */
package com.evbetia.player.app.services.restore;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evbetia.player.R;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.util.AndroidUtil;

public class ViewerRestoreService extends Service {

    public static final String USER_INTERACTION_ACTION = "USER_INTERACTION_ACTION";
    private static final String RESTORE_VIEW_MONITOR_START = "RESTORE_VIEW_MONITOR_START";
    private static final String RESTORE_VIEW_MONITOR_CANCEL = "RESTORE_VIEW_MONITOR_CANCEL";

    /**
     * Static client handed to each RestoreMonitor, so the end of a monitor thread comes back to
     * this service as a CANCEL intent.
     */
    private static IViewerRestoreClient runtimeClient = new RestoreMonitorRuntimeClient();
    private static final String serviceTag = ViewerRestoreService.class.getName();
    private static final int serviceId = 10005;
    private static final int serviceIcon = R.drawable.guardmonitor;

    private static final IntentFilter userInteractionIntentFilter = new IntentFilter(USER_INTERACTION_ACTION);
    private FrameLayout touchLayout;
    private RestoreMonitor restoreMonitor;

    private static final int APPLICATION_OVERLAY_LAYOUT_TYPE = 2038;

    /**
     * Registered in onCreate and unregistered in onDestroy; each USER_INTERACTION_ACTION broadcast
     * resets the idle countdown and is ignored while no monitor exists.
     */
    private BroadcastReceiver userActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restartDelayCountdown();
        }
    };

    public static IViewerRestoreClient getRuntimeClient() {
        return runtimeClient;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled like START, which resumes monitoring when the system recreates
        // the sticky service.
        if (intent != null) {
            String action = intent.getAction();
            AppContext.logger().debug(this, "Received " + action);

            if (RESTORE_VIEW_MONITOR_START.equals(action)) {
                // The service goes foreground before the monitor starts, so it is promoted before
                // any overlay or thread work.
                startForegroundImmediately();
                startMonitor();
            } else if (RESTORE_VIEW_MONITOR_CANCEL.equals(action)) {
                stopMonitor();
                stopSelf();
            }
        } else {
            startForegroundImmediately();
            startMonitor();
        }

        // START_STICKY asks the system to recreate the service after it is killed, which reaches
        // the null-intent branch above.
        return START_STICKY;
    }

    public synchronized void startForegroundImmediately() {
        try {
            // Build and start foreground service immediately
            Notification notification =
                AndroidAppContext.buildNotification(getApplicationContext(), serviceIcon, 
                    "Signage Restore", "Restore service is running", false);

            startForeground(serviceId, notification);
            AppContext.logger().debug(this, "startForeground called successfully");
        } catch (Throwable t) {
            AppContext.logger().error(this, "CRITICAL: startForeground failed", t);
            // Still try to continue execution
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.logger().trace(this, "onCreate");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(userActivityReceiver, userInteractionIntentFilter);
    }

    @Override
    public void onDestroy() {
        stopMonitor();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(userActivityReceiver);
        AppContext.logger().trace(this, "onDestroy");
    }

    private void restartDelayCountdown() {
        if (restoreMonitor != null) {
            restoreMonitor.restartDelayInterval();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public void startMonitor() {
        AppContext.logger().debug(ViewerRestoreService.class, "startMonitor");
        // A START while a monitor already exists does nothing, so repeated starts never create a
        // second thread or overlay window.
        if (restoreMonitor == null) {
            Context userScreenContext = getBaseContext();
            if (AndroidUtil.canDrawOverlay(userScreenContext)) {
                // can draw overlay window
                // build the touch 1x1 pixel window
                touchLayout = new FrameLayout(this);
                // Returning false leaves the touch unconsumed; with FLAG_WATCH_OUTSIDE_TOUCH the
                // tiny window is told of touches outside it, and each one restarts the delay.
                touchLayout.setOnTouchListener((v, event) -> {
                    // listen user interaction events
                    if (restoreMonitor != null) {
                        restoreMonitor.restartDelayInterval();
                    }
                    return false;
                });
                //Get the window manager service
                WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                //Set the parameter of the window using WindowManager.LayoutParams
                WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(
                        1, //Width
                        1, //Height
                        getLayoutType(), //Type
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,//Not focusable, but notified of touches outside the window
                        PixelFormat.TRANSLUCENT);

                // The monitor is created only after addView succeeds, so a failed overlay leaves
                // restoreMonitor null and the next START tries again.
                try {
                    mWindowManager.addView(touchLayout, mParams);
                    AppContext.logger().trace(this, "created touchLayout " + System.identityHashCode(touchLayout) + " thread " + Thread.currentThread().getId());
                    restoreMonitor = new RestoreMonitor(getApplicationContext(), runtimeClient);
                    restoreMonitor.start();
                } catch (WindowManager.BadTokenException ex) {
                    // Reports the missing permission through a notification under the service's
                    // own id, asking the user to toggle restore again.
                    AppContext.logger().error(this, "insufficient permissions", ex);
                    // need overlay window permission
                    AndroidAppContext.getInstance().displayNotification(serviceTag, serviceId, serviceIcon, "Signage Restore", "Error: no permission granted, toggle restore again", true);
                } catch (Exception ex) {
                    AppContext.logger().error(this, "error starting restore monitor", ex);
                    // unexpected mistake
                    AndroidAppContext.getInstance().displayNotification(serviceTag, serviceId, serviceIcon, "Signage Restore", "Error: " + ex.getMessage(), true);
                }
            } else if (UserInteractionListenerService.isServiceRunning()) {
                // user screen context cannot draw overlay window
                // use at least accessibility service for listening user touch events

                // it will restore activity on some idle  time interval
                restoreMonitor = new RestoreMonitor(getApplicationContext(), runtimeClient);
                // No touch window is created on this path, so the countdown is reset only by
                // USER_INTERACTION_ACTION broadcasts.
                restoreMonitor.start();
            } else {
                // Neither source of user activity is available, so no monitor is started and the
                // user is notified instead.
                AppContext.logger().error(this,"Overdraw permission is unavailable and UserInteractionListenerService is not running");
                AndroidAppContext.getInstance().displayNotification(serviceTag, serviceId, serviceIcon, "Signage Restore", "Error: no permission granted, toggle restore again", true);
            }
        }
    }

    /**
     * Stops the monitor thread before removing the overlay and then stops the service; each step
     * checks for null, so a second call after teardown only reaches stopSelf.
     */
    public void stopMonitor() {
        if (restoreMonitor != null) {
            restoreMonitor.stop();
            restoreMonitor = null;
        }
        if (touchLayout != null) {
            try {
                WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                mWindowManager.removeView(touchLayout);
                AppContext.logger().trace(this, "removed touchLayout " + System.identityHashCode(touchLayout) + " thread " + Thread.currentThread().getId());

            } catch (Exception ex) {
                // Removal errors are printed and touchLayout is cleared regardless, so a later
                // start builds a fresh window.
                ex.printStackTrace();
            }
            touchLayout = null;
        }
        stopSelf();
    }

    public interface IViewerRestoreClient {
        void restoreMonitorStart(Context ctx);

        void restoreMonitorCancel(Context ctx);
    }

    /**
     * On SDK 26 and later the overlay uses the 2038 layout type; older versions use TYPE_PHONE.
     */
    private static int getLayoutType() {
        if (AndroidAppContext.isSdk26Plus()) {
            return APPLICATION_OVERLAY_LAYOUT_TYPE;
        } else {
            return WindowManager.LayoutParams.TYPE_PHONE;
        }
    }    public static class RestoreMonitorRuntimeClient implements IViewerRestoreClient {
        @Override
        public void restoreMonitorCancel(Context ctx) {
            // Called when the monitor thread finishes; the service answers CANCEL by stopping the
            // monitor and then itself.
            Intent serviceIntent = new Intent(ctx, ViewerRestoreService.class);
            serviceIntent.setAction(RESTORE_VIEW_MONITOR_CANCEL);
            AndroidAppContext.startService(ctx, serviceIntent, false);
        }

        @Override
        public void restoreMonitorStart(Context ctx) {
            // A start is requested only while start-on-inactivity is enabled in the shared store.
            if (getSharedStore().isStartOnInactivity()) {
                Intent serviceIntent = new Intent(ctx, ViewerRestoreService.class);
                serviceIntent.setAction(RESTORE_VIEW_MONITOR_START);
                AndroidAppContext.startService(ctx, serviceIntent, true);
            }
        }

        public SharedStore getSharedStore() {
            return AppContext.getInstance().getSharedStore();
        }
    }
}
