/*
 * Runs a local HTTP console server inside an Android service, started and stopped through intents
 * from a shared client. onStartCommand maps the start, stop and KEEP_SERVICE_ALIVE actions to the
 * synchronized start and stop, which create or terminate the single HttpConsoleServer using the
 * port, user and password read from the shared store. After each start from onCreate, a start
 * intent, a keep-alive or a sticky restart, scheduleKeepAlive sets an exact alarm that resends
 * KEEP_SERVICE_ALIVE a minute later, so a dead server is started again for as long as the console
 * stays enabled. When asked, short-lived notifications report the start or stop.
 */
package com.evbetia.player.app.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.evbetia.player.R;
import com.evbetia.player.app.App;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.console.http.HttpConsoleServer;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.widgets.NotificationCancelTask;

/**
 * Service that manages lifecycle of a local HTTP console. Port and credentials are taken from the shared store.
 */
public class ManageConsoleService extends Service {
    
    /**
     * Id of the foreground notification; the short status notifications use serviceId+1, so they
     * do not replace it.
     */
    static final int serviceId = 10020;
    static final String serviceTag = ManageConsoleService.class.getName();
    
    private static final String CONSOLE_START = "MANAGE_CONSOLE_START";
    private static final String CONSOLE_STOP = "MANAGE_CONSOLE_STOP";
    
    /**
     * The client has no fields, so this one instance serves every caller.
     */
    private static IManageConsoleServiceClient serviceRuntimeClient = new ManageConsoleServiceClient();
    
    public static IManageConsoleServiceClient getRuntimeClient() {
        return serviceRuntimeClient;
    }

    public interface IManageConsoleServiceClient extends IKeepAliveServiceClient {
        void start(Context context, boolean restart, boolean showNotification);
        void stop(Context context, boolean showNotification);
    }
    

    static final int serviceIcon = R.drawable.manage;
    

    /***********************************************************************
    **  Runtime client
    ************************************************************************/
    public static class ManageConsoleServiceClient implements IManageConsoleServiceClient {
        
        public void start(Context context, boolean restart, boolean showNotification) {
            Intent startIntent = new Intent(context, ManageConsoleService.class);
            // These extra names must match the keys read in onStartCommand, where a missing extra
            // reads as false.
            startIntent.putExtra("forceRestart", restart);
            startIntent.putExtra("displayNotifications", showNotification);
            send(context, startIntent, CONSOLE_START);
        }

        public void stop(Context context, boolean showNotification) {
            Intent startIntent = new Intent(context, ManageConsoleService.class);    
            startIntent.putExtra("displayNotifications", showNotification);
            send(context, startIntent, CONSOLE_STOP);
        }
        
        public void keepAlive(Context context) {
            Intent startIntent = new Intent(context, ManageConsoleService.class);                
            send(context, startIntent, "KEEP_SERVICE_ALIVE");
        }
        
        /**
         * Sets the action on the caller's intent before sending it. Sending always goes through
         * the app's startService helper, never startForegroundService. The trace check avoids
         * building the message string when trace logging is off.
         */
        public final void send(Context context, Intent startIntent, String action) {
            startIntent.setAction(action);
            
            if (AppContext.logger().isTrace(ManageConsoleService.class)) {
                AppContext.logger().trace(ManageConsoleService.class, "sending " + action);
            } 
            AndroidAppContext.startService(context, startIntent);
        }
    }

    
    /***********************************************************************
     **  Service Instance
     ************************************************************************/
    HttpConsoleServer httpd;

    
    /**
     * Posts under serviceId every time, so each call replaces the single foreground notification.
     */
    private synchronized void startForeground(String contentText) {
        Notification notification = AndroidAppContext.buildNotification(getApplicationContext(), serviceIcon, "Signage Remote Access", contentText, false);
        startForeground(serviceId, notification);
    }
   
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            boolean enabled = AppContext.sharedStore().isManageConsoleEnabled();
            if (enabled || AndroidAppContext.isSdk26Plus()) {
                // on Android 8.0+ the service goes foreground even when the console is disabled
                startForeground("");
            }
            // Startup forces a restart and shows notifications, then arms the one-minute
            // keep-alive alarm.
            if (enabled) {
                AppContext.logger().debug(this, "onCreate, starting");
                start(true, true);
                scheduleKeepAlive();
            } else {
                AppContext.logger().debug(this, "onCreate, remote console is disabled");
            }
        }
        catch (Throwable t) {
            AppContext.logger().wtf(this, "error starting service", t);
        }
    }

    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            
            SharedStore store = AppContext.sharedStore();
            
            if (intent != null) {
                String action = intent.getAction();
                
                if (AppContext.logger().isTrace(ManageConsoleService.class)) {
                    AppContext.logger().trace(ManageConsoleService.class, "Received " + action);
                }
                if ( CONSOLE_START.equals(action) ) {
    
                    // Both flags default to false when the intent has no extras or omits them.
                    boolean restart = false;
                    boolean displayNotifications = false;
                    if (intent.getExtras() != null) {
                        restart = intent.getExtras().getBoolean("forceRestart", false);
                        displayNotifications = intent.getExtras().getBoolean("displayNotifications", false);
                    }
                    start( restart, displayNotifications );
                    scheduleKeepAlive();
                }
                else if ( CONSOLE_STOP.equals(action) ) {
                    
                    boolean displayNotifications = false;
                    if (intent.getExtras() != null) {
                        displayNotifications = intent.getExtras().getBoolean("displayNotifications", false);
                    }
                    // Stopping arms no new keep-alive, and an alarm already pending restarts the
                    // server only if the console is still enabled.
                    stop( displayNotifications );
                    stopSelf();
                }
                else if ( "KEEP_SERVICE_ALIVE".equals(action) ) {
                    
                    // A non-forced start returns early while the server is alive; re-arming the
                    // alarm here forms a one-minute loop that lasts while the console is enabled.
                    if (store.isManageConsoleEnabled())  {
                        start( false, false );
                        scheduleKeepAlive();
                    }
                }
            }
            else {
                // A null intent arrives when Android recreates the sticky service; the server is
                // started again if the console is enabled.
                if (store.isManageConsoleEnabled()) {
                    start( false, false );
                    scheduleKeepAlive();
                }
            }
        } 
        catch (Throwable t) {
            AppContext.logger().wtf(this, "error in onStartCommand", t);
        }
        
        // START_STICKY makes Android recreate the service after it is killed, which leads to the
        // null-intent branch.
        return START_STICKY;
    }

    
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    
    /**
     * A live server with restart false is left as is; otherwise any existing server is terminated
     * before the store is read, so a forced restart picks up a changed port or changed
     * credentials. If the console is disabled it returns after that stop, leaving no server.
     * wasStarted changes the message, so a restart on port 8080 logs "http console restarted on
     * port 8080".
     */
    private synchronized void start(boolean restart, boolean displayNotifications) {
        
        IAppContext context = AppContext.getInstance();
        ILogger logger = context.getLogger();
        
        boolean wasStarted = httpd != null;
        if (httpd != null) {
            if (httpd.isAlive() && !restart) {
                logger.trace(this, "start: already running");
                return;
            }
            else {
                stop(false);
            }
        }
        
        boolean enabled = AppContext.sharedStore().isManageConsoleEnabled();
        if (!enabled) {
            logger.debug(this, "start: manage console disabled, dismiss");
            return;
        }
        
        SharedStore store = context.getSharedStore();
        
        int port = store.getManageConsolePort();
        String password = store.getManageConsolePassword();
        String user = store.getManageConsoleUser();
        
        httpd = new HttpConsoleServer(AppContext.getInstance(), port, user, password);
        // If start throws, the failure is logged and an alert notification shows the port and the
        // exception text.
        try {
            httpd.start();
        
            String msg = "http console " + (wasStarted ? "re" : "") +"started on port " + port;
            logger.debug(this, msg);
            
            if (displayNotifications) {
                Notification notification = AndroidAppContext.buildNotification(getApplicationContext(), android.R.drawable.ic_dialog_info, "Signage Remote Access", msg, false);
                NotificationManager notifyMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // Posted with tag serviceTag and id serviceId+1, then cancelled after 3000 ms by
                // NotificationCancelTask.
                notifyMgr.notify(serviceTag, serviceId+1, notification);
                
                NotificationCancelTask.schedule(getApplicationContext(), 3000, serviceTag, serviceId+1);
            }
        }
        catch (Throwable t) {
            logger.debug(this, "http console failed to start on port " + port, t);

            context.displayNotification(serviceTag, serviceId, android.R.drawable.ic_dialog_alert, 
                    "Signage HTTP error", "http console failed to start on port " + port + " (" + t + ")", true);
        }
        
    }

    
    /**
     * With no server running it still logs the stop and, if asked, shows the stop notification,
     * which is also cancelled after 3000 ms.
     */
    private synchronized void stop(boolean displayNotifications) {

        if (httpd != null) {
            httpd.terminate();
            httpd = null;
        }
        
        AppContext.logger().debug(this, "http server stopped");
        
        if (displayNotifications) {
            IAppContext context = AppContext.getInstance();
            context.displayNotification(serviceTag, serviceId+1, android.R.drawable.ic_dialog_info, 
                    "Signage HTTP stopped", "http console stopped", false);

            NotificationCancelTask.schedule(getApplicationContext(), 3000, serviceTag, serviceId+1);
        }
    }

    
    /*
     * alarm that sends KEEP_SERVICE_ALIVE to the service in a minute, so it gets started again
     */
    private synchronized void scheduleKeepAlive() {
        // Arms the alarm only while the console is enabled. Reusing request code 12 with the same
        // service intent and update-current flags makes PendingIntent return the existing one, so
        // the new alarm replaces the pending one and repeated calls leave a single alarm.
        // ELAPSED_REALTIME_WAKEUP with elapsedRealtime() + 60000 fires 60 seconds later, waking
        // the device if it is asleep.
        boolean enabled = AppContext.sharedStore().isManageConsoleEnabled();
        if (enabled) {
            Context context = App.getContext();
            Intent intent = new Intent(context, this.getClass());
            intent.setAction("KEEP_SERVICE_ALIVE");
            
            int flags = AndroidAppContext.immutableUpdateCurrentFlags();
            PendingIntent pi = PendingIntent.getService(context, 12, intent, flags);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            AndroidAppContext.setExactAlarm(am, AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60000, pi, intent);
        }
    }
}
