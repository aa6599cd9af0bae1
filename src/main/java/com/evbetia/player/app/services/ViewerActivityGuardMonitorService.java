/*
 * Keeps a watchdog on the player process. `ViewMonitor` runs on a view's handler; it sends START
 * and then a PING every `PING_INTERVAL` through `GuardMonitorServiceClient` as service intents.
 * `onStartCommand` routes each intent to a single `ProcessGuardMonitor` held in `processMonitor`.
 * That monitor's thread wakes every two intervals and, when the last ping is too old, kills the
 * monitored pid and requests a fast start of the player. On every start command the service also
 * tries to run in the foreground, falling back through three progressively simpler notifications.
 * `processMonitor` is touched both by command handling and, through `restartProcess`, by the
 * monitor thread itself.
 */
package com.evbetia.player.app.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.View;

import com.evbetia.player.R;
import com.evbetia.player.app.App;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ViewerActivityGuardMonitorService extends Service {
    /**
     * Notification id for every `startForeground` call in `ensureForegroundStarted`, so each later
     * attempt replaces the same notification rather than adding one.
     */
    static final int serviceId = 10000;
    private static final String ALIVE_GUARD_MONITOR_START_SERVICE = "ALIVE_GUARD_MONITOR_START_SERVICE";
    private static final String ALIVE_GUARD_MONITOR_START = "ALIVE_GUARD_MONITOR_START";
    private static final String ALIVE_GUARD_MONITOR_STOP_SERVICE = "ALIVE_GUARD_MONITOR_STOP_SERVICE";
    private static final String ALIVE_GUARD_MONITOR_PING = "ALIVE_GUARD_MONITOR_PING";
    private static final String ALIVE_GUARD_MONITOR_STOP = "ALIVE_GUARD_MONITOR_STOP";
    /**
     * Ping period in ms, mutable and shared. `ViewMonitor` pings every 30000 ms, the monitor
     * thread checks every 60000 ms, and a ping counts as expired after 2*30000+10000 = 70000 ms.
     */
    public static int PING_INTERVAL = 30 * 1000;
    static final int serviceIcon = R.drawable.guardmonitor;
    static final String serviceTag = ViewerActivityGuardMonitorService.class.getName();
    /**
     * Shared client returned by `getRuntimeClient`; it holds no state, so one instance serves all
     * callers.
     */
    static GuardMonitorServiceClient runtimeClient = new GuardMonitorServiceClient();
    /**
     * Called for each PING command, so the log recorder is kept alive at the same period the
     * player pings.
     */
    public void keepServicesAlive(){
        IApplicationServices svc = AndroidAppContext.getInstance().getApplicationServices();
        svc.getLogRecorder().keepAlive(this.getApplicationContext());
    }
    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.logger().debug(this, "Service onCreate()");
        // Note: Don't start foreground here - wait for onStartCommand to know the intent type
    }

    /**
     * Set only after a `startForeground` call returns; lets non-forced calls skip the work, and
     * `onDestroy` resets it.
     */
    private boolean isForegroundStarted = false;
    /**
     * Set in `onStartCommand` on API 26+; it decides whether the fallback notifications are tried
     * when the first attempt fails.
     */
    private boolean wasStartedAsForegroundService = false;
    /**
     * Synchronized so concurrent commands do not race on the flags. A forced call repeats
     * `startForeground` even when already started. A non-forced call starts foreground only if the
     * service was started as foreground, restart keep-alive is on, or the SDK is 26+. For example,
     * force=false on an older SDK with keep-alive off only logs and returns. On failure it tries
     * the fallback and then the minimal notification, but only when `force` or
     * `wasStartedAsForegroundService` is set.
     */
    private synchronized void ensureForegroundStarted(String msg, boolean force) {
        if (isForegroundStarted && !force) {
            return;
        }
        
        boolean shouldStartForeground = wasStartedAsForegroundService || AppContext.sharedStore().isRestartKeepAlive() || AndroidAppContext.isSdk26Plus();
        
        if (shouldStartForeground || force) {
            // A null or empty message is replaced so the notification never shows blank text.
            if (msg == null || msg.isEmpty()) {
                msg = "Guard monitor is running";
            }
            
            try {
                // First attempt: try to start foreground with proper notification
                Notification notification = createNotification(msg);
                startForeground(serviceId, notification);
                isForegroundStarted = true;
                AppContext.logger().debug(this, "Foreground service started successfully");
            } catch (Exception e) {
                AppContext.logger().error(this, "Failed to start foreground service", e);
                
                // If service was started as foreground service, we must call startForeground
                // even with a basic notification to prevent crash
                if (wasStartedAsForegroundService || force) {
                    try {
                        // Create a minimal notification to satisfy the contract
                        Notification fallbackNotification = createFallbackNotification(msg);
                        startForeground(serviceId, fallbackNotification);
                        isForegroundStarted = true;
                        AppContext.logger().info(this, "Foreground service started with fallback notification");
                    } catch (Exception fallbackException) {
                        AppContext.logger().error(this, "Even fallback notification failed", fallbackException);
                        // As a last resort, try the most basic notification possible
                        try {
                            Notification basicNotification = createMinimalNotification();
                            startForeground(serviceId, basicNotification);
                            isForegroundStarted = true;
                            AppContext.logger().warn(this, "Foreground service started with minimal notification");
                        } catch (Exception finalException) {
                            AppContext.logger().error(this, "All notification attempts failed", finalException);
                        }
                    }
                }
            }
        } else {
            AppContext.logger().debug(this, "Foreground start not required by business logic");
        }
    }
    
    /**
     * Builds the regular notification through the shared app helper; any exception it throws
     * reaches the first catch in `ensureForegroundStarted`.
     */
    private Notification createNotification(String msg) {
        String title = "Signage Guard Monitor";
        return AndroidAppContext.buildNotification(this.getApplicationContext(), serviceIcon, title, msg, false);
    }
    
    @SuppressLint("WrongConstant")
    private Notification createFallbackNotification(String msg) {
        // Create a basic notification that should always work
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "guard_monitor_fallback";
            NotificationChannel channel = new NotificationChannel(channelId, "Guard Monitor", NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
            
            return new Notification.Builder(this, channelId)
                .setContentTitle("Guard Monitor")
                .setContentText(msg)
                .setSmallIcon(serviceIcon)
                .build();
        } else {
            return new Notification.Builder(this)
                .setContentTitle("Guard Monitor")
                .setContentText(msg)
                .setSmallIcon(serviceIcon)
                .build();
        }
    }
    
    @SuppressLint("WrongConstant")
    private Notification createMinimalNotification() {
        // Absolute minimal notification that should never fail
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "guard_monitor_minimal";
            NotificationChannel channel = new NotificationChannel(channelId, "Service", NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
            
            return new Notification.Builder(this, channelId)
                .setContentTitle("Service Running")
                .setContentText("Background service active")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .build();
        } else {
            return new Notification.Builder(this)
                .setContentTitle("Service Running")
                .setContentText("Background service active")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .build();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is driven only by start intents.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pid 0 stops the monitor without the pid-mismatch warning in `ProcessGuardMonitor.stop`,
        // so no kill can fire after the service is gone.
        synchronized (this) {
            stopMonitor(0);
        }
        isForegroundStarted = false;
        wasStartedAsForegroundService = false;
    }

    /**
     * Foreground start comes first because a service started with `startForegroundService` must
     * call `startForeground` promptly. The null-intent check then handles system restarts, and
     * only after that are actions dispatched.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // On API 26+ the service is treated as started with startForegroundService()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ this is set on every command, so the forced branch below is taken each
            // time; the non-forced branch only runs on older SDKs.
            wasStartedAsForegroundService = true;
        }
        
        // CRITICAL: Services started with startForegroundService() MUST call startForeground() promptly,
        // so this is the first thing done in onStartCommand.
        if (wasStartedAsForegroundService) {
            // Must call startForeground() immediately for services started with startForegroundService()
            ensureForegroundStarted("Player guard service is running", true);
        } else {
            // For regular services, only start foreground if needed
            ensureForegroundStarted("Player guard service is running", false);
        }

        // Restarted by the system without an intent and no monitor: request a fast start of the player
        if (intent == null && processMonitor == null && !fastStartRequested && AppContext.sharedStore().isRestartKeepAlive()) {
            // The flag allows one fast-start request per restart cycle; `startMonitor` clears it
            // once a monitor is running again. The player is asked to start after 2000 ms.
            fastStartRequested = true;
            AppContext.logger().info(this, "service restarted with null intent and no monitor; requesting fast start");
            App.requestFastStart(getApplicationContext(), 2000);
        }

        // Only process commands if we have a valid intent
        if (intent != null) {
            try {
                String action = intent.getAction();
                AppContext.logger().trace(this, "Received " + action + " service pid=" + android.os.Process.myPid());
                // A missing extra gives pid 0, which `ProcessGuardMonitor` treats as "no pid": no
                // mismatch warning, no pid change and no kill.
                int pid = intent.getIntExtra("pid", 0);

                if (ALIVE_GUARD_MONITOR_PING.equals(action)) {
                    // After a service restart there is no monitor, so the first ping creates one
                    // for the sender's pid.
                    pingMonitor(pid);
                    keepServicesAlive();
                }
                else if (ALIVE_GUARD_MONITOR_START.equals(action)) {
                    startMonitor(pid);
                }
                else if (ALIVE_GUARD_MONITOR_STOP.equals(action)) {
                    stopMonitor(pid);
                }
                else if (ALIVE_GUARD_MONITOR_STOP_SERVICE.equals(action)) {
                    // The monitor is stopped before `stopSelf` so its thread cannot kill the
                    // player after the service ends.
                    stopMonitor(pid);
                    stopSelf();
                }
                else if (ALIVE_GUARD_MONITOR_START_SERVICE.equals(action)) {
                    // Only forces the foreground notification; the monitor is left unchanged.
                    ensureForegroundStarted("Player guard service is started", true);
                }
            } catch (Throwable t) {
                // Catching `Throwable` lets a failing command be logged while the method still
                // returns `START_STICKY`.
                AppContext.logger().error(this, "error in onStartCommand", t);
            }
        }
        // START_STICKY so the system restarts the service
        return Service.START_STICKY;
    }

    private boolean fastStartRequested = false;

    private ProcessGuardMonitor processMonitor;
    /**
     * Any existing monitor is stopped first, so at most one monitor thread runs. A new one is
     * created only when restart keep-alive is enabled; otherwise the call logs and leaves
     * `processMonitor` null.
     */
    public void startMonitor(int pid) {
        stopMonitor(0);

        if (AppContext.sharedStore().isRestartKeepAlive()) {
            AppContext.logger().debug(this, "startMonitor " + pid);
            processMonitor = new ProcessGuardMonitor(pid);
            // `start()` stamps the ping time with now, so the first check, two intervals later,
            // sees a 60000 ms age and not an expiry.
            processMonitor.start();
            // reset fast-start flag so subsequent null-intent restarts can fast-start again
            fastStartRequested = false;
        }
        else {
            AppContext.logger().debug(this, "startMonitor " + pid + ": already running, discard");
        }
    }

    /**
     * The pid is passed only for the mismatch warning; the monitor is stopped and dropped whatever
     * its value.
     */
    public void stopMonitor(int pid) {
        AppContext.logger().trace(this, "stopMonitor " + pid);
        if (processMonitor != null) {
            processMonitor.stop(pid);
            processMonitor = null;
        }
    }

    /**
     * Pings and starts are interchangeable when no monitor exists, so a ping alone can revive
     * monitoring.
     */
    public void pingMonitor(int pid) {
        AppContext.logger().trace(this, "pingMonitor " + pid);
        if (processMonitor == null) {
            startMonitor(pid);
        }
        else {
            processMonitor.ping(pid);
        }
    }

    /**
     * Runs on the monitor thread itself. `stopMonitor(0)` marks that thread stopped and interrupts
     * it, so its loop ends after this check. A fast start is requested for 5000 ms later before
     * the kill; with pid 0 nothing is killed and only the log lines remain.
     */
    private void restartProcess(int pid) {
        stopMonitor(0);
        if (pid != 0) {
            AppContext.logger().info(this, "killing process " + pid);
            App.requestFastStart(getApplicationContext(), 5000);
            try {
                android.os.Process.killProcess(pid);
            }
            catch(Throwable ex) {
                AppContext.logger().info(this, "error killing expired process " + ex);

            }
        }
        AppContext.logger().info(this, "requesting player start");
    }

    public boolean isLogDebug(){
        return true;
    }

    /**
     * Its fields are atomics because `ping` and `stop` come from command handling while `run` and
     * `checkProcess` read them on the monitor thread.
     */
    public class ProcessGuardMonitor implements Runnable {

        public AtomicBoolean isStopped = new AtomicBoolean(false);
        /**
         * Holds `MIN_VALUE` until `start()` stamps it.
         */
        public AtomicLong pingTime = new AtomicLong(Long.MIN_VALUE);
        public AtomicInteger monitoredPid;
        public Thread thread;

        public ProcessGuardMonitor(int pid) {
            monitoredPid = new AtomicInteger(pid);
        }

        /**
         * Sleeps first and then checks, so a check happens only after a full `2*PING_INTERVAL`. An
         * interrupt from `stop` breaks the loop, and the final lines mark the monitor stopped on
         * every exit path.
         */
        public void run() {
            if (isLogDebug()) {
                AppContext.logger().debug(this, "monitor check thread is started for pid=" + monitoredPid.get());
            }
            while (!isStopped.get() && !thread.isInterrupted()) {
                try {
                    Thread.sleep(PING_INTERVAL * 2);
                    checkProcess();
                } catch (InterruptedException e) {
                    break;
                }
            }
            this.isStopped.set(true);
            this.thread = null;
        }

        public final void checkProcess() {
            int pid = monitoredPid.get();
            // `elapsedRealtime` keeps counting through deep sleep. With the default interval, an
            // age of 75000 ms exceeds 70000 and triggers `restartProcess`, while 65000 ms is
            // logged as alive.
            long pt = SystemClock.elapsedRealtime() - pingTime.get();
            if (pt > PING_INTERVAL*2+10*1000) {
                AppContext.logger().info(this, "monitor check: ping on " + pid + " expired, last seen before " + pt + " ms");
                restartProcess(pid);
            }
            else {
                if (AppContext.logger().isDebug(this)) {
                    AppContext.logger().debug(this, "monitor check: process " + pid + " is alive, last ping before " + pt + " ms");
                }
            }
        }

        public void start() {
            pingTime.set(SystemClock.elapsedRealtime());
            isStopped.set(false);
            thread = new Thread(this);
            thread.start();
        }

        /**
         * Warns only while running and only for a nonzero pid that differs from the monitored one;
         * the thread is interrupted in every case.
         */
        public void stop(int pid) {
            int mpid = monitoredPid.get();
            if (!isStopped.get() && pid != mpid && pid != 0) {
                AppContext.logger().warn(this, "monitor.stop(): pid=" + pid + " differs from monitored pid=" + mpid);
            }
            if (thread != null) {
                thread.interrupt();
            }
            isStopped.set(true);
            thread = null;
        }

        /**
         * A nonzero pid that differs from the monitored one replaces it, so a restarted player
         * keeps being watched. Pid 0 keeps the old pid, but the ping time is still refreshed.
         */
        public void ping(int pid) {
            int mpid = monitoredPid.get();
            if (pid != mpid) {
                AppContext.logger().warn(this, "monitor.ping(): new pid=" + pid + " differs from monitored pid=" + mpid +", assuming new pid");
                if (pid != 0) {
                    monitoredPid.set(pid);
                }
            }
            pingTime.set(SystemClock.elapsedRealtime());
        }
    }

    /**
     * Lets callers run the ping loop without depending on the `ViewMonitor` type.
     */
    public interface IViewMonitor {
        void start(View view);
        void stop();
    }

    /**
     * Runs on the view's message queue. `start` sends START and posts the first ping after
     * `PING_INTERVAL`, and `run` re-posts itself, so pings repeat while `view` is set. Calling
     * `start` twice without `stop` throws.
     */
    public static class ViewMonitor implements Runnable, IViewMonitor {
        IGuardMonitorServiceClient serviceClient;
        View view;
        public ViewMonitor(IGuardMonitorServiceClient serviceClient) {
            this.serviceClient = serviceClient;
        }

        @Override
        public void start(View v) {
            if (view != null) {
                throw new RuntimeException("monitor already started on view");
            }
            view = v;
            try {
                serviceClient.guardMonitorStart(view.getContext());
                view.postDelayed(this, PING_INTERVAL);
            } catch (Throwable ex) {
                AppContext.logger().error("ViewMonitor", "error invoking start", ex);
                // Clearing `view` lets `start` be called again after a failed attempt.
                view = null;
            }
        }

        @Override
        public void stop() {
            // Does nothing when the monitor was never started or has already stopped.
            if (view != null) {
                try {
                    view.removeCallbacks(this);
                } catch (Throwable e) {
                    AppContext.logger().warn("ViewMonitor", "error removing callbacks");
                }
                try {
                    AppContext.logger().debug("ViewMonitor", "stopping guard monitor");
                    serviceClient.guardMonitorStop(view.getContext());
                } catch (Throwable ex) {
                    AppContext.logger().error("ViewMonitor", "error invoking stop", ex);
                }
                view = null;
            }
        }

        @Override
        public void run() {
            if (view != null) {
                try {
                    // `send` catches its own errors, so a failed service start does not reach the
                    // catch below and the ping loop goes on.
                    serviceClient.guardMonitorPing(view.getContext());
                    view.postDelayed(this, PING_INTERVAL);
                } catch (Throwable ex) {
                    AppContext.logger().error("ViewMonitor", "error invoking ping", ex);
                    view = null;
                }
            }
        }
    }

    /**
     * Operations that turn into intents carrying an action to the service.
     */
    public interface IGuardMonitorServiceClient {
        public IViewMonitor createViewMonitor();
        public void guardMonitorStart(Context ctx);
        public void guardMonitorStop(Context ctx);
        public void guardMonitorPing(Context ctx);
        public void guardMonitorStopService(Context ctx);
        public void guardMonitorStartService(Context ctx);
    }

    static public IGuardMonitorServiceClient getRuntimeClient() {
        return runtimeClient;
    }

    /**
     * Each method builds an explicit intent for this service carrying the caller's own pid and
     * passes it to `send` with the matching action.
     */
    public static class GuardMonitorServiceClient implements IGuardMonitorServiceClient {
        public IViewMonitor createViewMonitor(){
            return new ViewMonitor(this);
        }

        @Override
        public void guardMonitorStart(Context ctx) {
            Intent intent = new Intent(ctx, ViewerActivityGuardMonitorService.class);
            intent.putExtra("pid", android.os.Process.myPid());
            send(ctx, intent, ALIVE_GUARD_MONITOR_START);
        }

        @Override
        public void guardMonitorStop(Context ctx) {
            Intent intent = new Intent(ctx, ViewerActivityGuardMonitorService.class);
            intent.putExtra("pid", android.os.Process.myPid());
            send(ctx, intent, ALIVE_GUARD_MONITOR_STOP);
        }

        @Override
        public void guardMonitorPing(Context ctx) {
            Intent intent = new Intent(ctx, ViewerActivityGuardMonitorService.class);
            intent.putExtra("pid", android.os.Process.myPid());
            send(ctx, intent, ALIVE_GUARD_MONITOR_PING);
        }

        @Override
        public void guardMonitorStopService(Context ctx) {
            Intent intent = new Intent(ctx, ViewerActivityGuardMonitorService.class);
            intent.putExtra("pid", android.os.Process.myPid());
            send(ctx, intent, ALIVE_GUARD_MONITOR_STOP_SERVICE);
        }

        @Override
        public void guardMonitorStartService(Context ctx) {
            Intent intent = new Intent(ctx, ViewerActivityGuardMonitorService.class);
            intent.putExtra("pid", android.os.Process.myPid());
            send(ctx, intent, ALIVE_GUARD_MONITOR_START_SERVICE);
        }

        /**
         * The action is set here rather than by callers, and any failure is logged instead of
         * thrown, so callers never see an exception from sending.
         */
        public final void send(Context ctx, Intent intent, String action) {
            try {
                if (AppContext.logger().isTrace(this)) {
                    AppContext.logger().trace(ViewerActivityGuardMonitorService.class, "sending " + action + " from " + android.os.Process.myPid());
                }
                intent.setAction(action);
                AndroidAppContext.startService(ctx, intent);
            }
            catch(Throwable ex) {
                AppContext.logger().error(ViewerActivityGuardMonitorService.class, "error communicating with service", ex);
            }
        }
    }
}
