/*
 * Runs an Android service that records logcat output into files under the app storage directory,
 * driven by intents sent through the shared runtime client returned by getRuntimeClient. The
 * client sends start, stop or keep-alive intents, and onStartCommand dispatches them to the
 * synchronized startRecord and stopRecord, which replace or destroy the single LogcatRecorder.
 * startRecord also schedules an hourly task that restarts recording with the same tag. A stop in
 * split mode passes a LogFinishListener to the recorder; when run, it writes "true" into the
 * notification queue under a fixed key, which isStoppedLogFinished pops to learn that stopping has
 * completed. The service keeps a foreground notification whose text follows the recording state.
 */
package com.evbetia.player.app.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.evbetia.player.R;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.LogcatRecorder;
import com.evbetia.player.util.FileUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

public class LogRecorderService extends Service {
    
    /**
     * Notification id passed to every startForeground call of this service, so each call replaces
     * the same foreground notification.
     */
    static final int serviceId = 10015;
    static final String serviceTag = LogRecorderService.class.getName();
    
    private static final String DEFAULT_SERVICE_NAME = "Log Recorder Service";
    
    private static final String NOTIFICATION_CHANNEL_ID = "LogRecorderService";
    
    private static final String LOG_RECORD_START = "LOG_RECORD_START";
    private static final String LOG_RECORD_STOP = "LOG_RECORD_STOP";
    private static final String QUEUE_STOP_FINISH_NOTIFY = "QUEUE_LOG_FINISH_NOTIFY";

    /**
     * The client has no fields, so this one instance serves every caller.
     */
    private static final ILogRecorderServiceClient runtimeClient = new LogRecorderRuntimeClient();
    
    private static final String LOG_DIRECTORY = "log/logcat";

    static final int serviceIcon = R.drawable.logrecord;
    
    public static ILogRecorderServiceClient getRuntimeClient() {
        return runtimeClient;
    }
    
    static volatile boolean notificationStarted = false;

    /**
     * Tries the app notification helper first and, if anything throws, retries with a plain
     * NotificationCompat notification on NOTIFICATION_CHANNEL_ID. isForeground becomes true only
     * when one of the two startForeground calls returns normally. A null or blank text falls back
     * to DEFAULT_SERVICE_NAME, so "  " shows "Log Recorder Service". It locks the service monitor,
     * the same lock startRecord holds while calling it.
     */
    private synchronized void startForeground(String contentText) {
        try {
            if (contentText == null || contentText.trim().isEmpty()){
                contentText = DEFAULT_SERVICE_NAME;
            }
            Notification notification = AndroidAppContext.buildNotification(getApplicationContext(), serviceIcon,
                "Signage Log Recorder", contentText, false);
            startForeground(serviceId, notification);
            isForeground = true;
        } catch (Exception e) {
            AppContext.logger().error(this, "Failed to start foreground service. Fallback to NotificationCompat", e);
            // Fallback approach using NotificationCompat
            try {
                Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(serviceIcon)
                    .setContentTitle(DEFAULT_SERVICE_NAME)
                    .setContentText(contentText)
                    .build();
                startForeground(serviceId, notification);
                isForeground = true;
            } catch (Exception e2) {
                AppContext.logger().error(this, "Fallback notification also failed", e2);
            }
        }
    }

    public interface ILogRecorderServiceClient extends IKeepAliveServiceClient {
        /**
         * Start logs recording service.
         *
         * @param context
         * @param tag logs recording tag that can be for various log purposes: startup, manual recording, etc..
         */
        void startRecord(Context context, String tag);
        void stopRecord(Context context, boolean clean);
        boolean isStoppedLogFinished(Context context);
        File getLogDirectory();
    }
    
    public static class LogRecorderRuntimeClient implements ILogRecorderServiceClient {
        /**
         * On API 26+ startForegroundService obliges the service to call startForeground shortly
         * afterwards, which onCreate and onStartCommand both do. A SecurityException falls back to
         * the app's plain startService helper; below API 26 that helper is used directly.
         */
        private void startSrv(Context context, Intent startIntent) {
            if (AndroidAppContext.isSdk26Plus()) {
                try {
                    context.startForegroundService(startIntent);
                } catch (SecurityException e) {
                    // Fallback to regular service
                    AndroidAppContext.startService(context, startIntent);
                    AppContext.logger().error("LogRecorderService", "SecurityException when starting foreground service", e);
                }
            } else {
                AndroidAppContext.startService(context, startIntent);
            }
        }

        @Override
        public void startRecord(Context context, String tag) {
            AppContext.logger().trace("LogRecorderRuntimeClient", "startRecord");

            // The enabled flag is checked here on the caller's side and again in the service's
            // startRecord, so with recording disabled no intent is sent at all.
            boolean enabled = AppContext.sharedStore().isLogRecorderEnabled();
            if (enabled) {
                AppContext.logger().trace("LogRecorderRuntimeClient", "sending " + LogRecorderService.class.getSimpleName() + ".LOG_RECORD_START/tag=" + tag + " from " + android.os.Process.myPid());
                Intent startIntent = new Intent(context, LogRecorderService.class);
                startIntent.setAction(LOG_RECORD_START);
                startIntent.putExtra("tag", tag);

                startSrv(context, startIntent);
            } else {
                AppContext.logger().trace("LogRecorderRuntimeClient", "startRecord: will not start because log recording is disabled");
            }

        }

        @Override
        public void stopRecord(Context context, boolean clean) {
            
            // Pops and discards any finish flag left by an earlier stop, so isStoppedLogFinished
            // only sees the "true" written for this stop.
            AndroidAppContext.getInstance().getApplicationServices().getNotificationQueue()
                    .popAllNotifications(context, QUEUE_STOP_FINISH_NOTIFY);
            
            AppContext.logger().trace("LogRecorderService", "sending " + LogRecorderService.class.getSimpleName() + ".LOG_RECORD_STOP from " + android.os.Process.myPid());

            Intent startIntent = new Intent(context, LogRecorderService.class);
            startIntent.setAction(LOG_RECORD_STOP);
            startIntent.putExtra("clean", clean);
            startSrv(context, startIntent);
        }
        
        @Override
        public boolean isStoppedLogFinished(Context context) {
            
            boolean enabled = AppContext.sharedStore().isLogRecorderEnabled();
            if (enabled) {
                
                List<String> notifyList = AndroidAppContext.getInstance().getApplicationServices().getNotificationQueue()
                        .popAllNotifications(context, QUEUE_STOP_FINISH_NOTIFY);
                // Popping consumes the flag, so only the first call after the listener has run
                // returns true; later calls return false until another stop completes. Only the
                // first popped entry is parsed. With recording disabled it returns true without
                // reading the queue.
                return !notifyList.isEmpty() && Boolean.parseBoolean(notifyList.get(0));
            } else {
                return true;
            }
        }

        @Override
        public File getLogDirectory() {
            return LogRecorderService.getLogDirectory();
        }

        @Override
        public void keepAlive(Context context) {
            // The service reacts to KEEP_SERVICE_ALIVE by starting a recorder tagged "logsrvrst"
            // only when none exists.
            Intent intent = new Intent(context, LogRecorderService.class);
            intent.setAction("KEEP_SERVICE_ALIVE");
            startSrv(context, intent);
        }
    }    
    
    
    /**
     * The current recorder, or null when not recording; startRecord replaces it and stopRecord
     * clears it, both under the service monitor.
     */
    LogcatRecorder recorder = null;
    /**
     * Created by the first startRecord that finds recording enabled, and shut down and cleared by
     * stopRecord; non-null means the hourly split is scheduled.
     */
    ScheduledExecutorService splitExecutor;
    /**
     * Lets onStartCommand skip posting the "Processing request..." notification when a
     * startForeground call has already succeeded.
     */
    boolean isForeground = false;
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // ALWAYS call startForeground immediately when service is created
        startForeground("Initializing Log Recorder Service");

        try {
            // Any failure while reading the store or starting the recorder is caught, so onCreate
            // does not throw; the throwable itself is not logged.
            boolean enabled = AppContext.sharedStore().isLogRecorderEnabled();
            if (enabled)
                startRecord("srvstart");
        }
        catch (Throwable t) {
            AppContext.logger().wtf(this, "error starting service");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (this) {
            // Stops without split mode: the recorder is destroyed directly, no finish flag is
            // posted and no files are deleted.
            stopRecord(false, false);
            isForeground = false;
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Always try to be foreground for Android 8.0+
        if (AndroidAppContext.isSdk26Plus() && !isForeground) {
            startForeground("Processing request...");
        }
        // Every throwable raised while handling the intent is logged and swallowed, so the service
        // still returns START_STICKY.
        try {
            if (intent != null) {
                String action = intent.getAction();
                AppContext.logger().trace(this, LogRecorderService.class.getSimpleName() + " received " + action);

                if (LOG_RECORD_START.equals(action)) {

                    // Update notification to show recording is active
                    startForeground("Recording logs");
                    // The tag defaults to "main" when the intent has no extras or the "tag" extra
                    // is missing or null; for example, startRecord(context, null) on the client
                    // records with tag "main".
                    String record = "main";
                    if (intent.getExtras() != null) {
                        record = intent.getExtras().getString("tag");
                    }
                    record = record == null ? "main" : record;
                    startRecord(record);
                }
                else if (LOG_RECORD_STOP.equals(action)) {

                    // getBoolean yields false when the "clean" extra is absent.
                    boolean clean = false;
                    if (intent.getExtras() != null) {
                        clean = intent.getExtras().getBoolean("clean");
                    }
                    // Split mode is used so that the finish listener deletes files if asked and
                    // posts the completion flag polled by the client's isStoppedLogFinished.
                    stopRecord(true, clean);

                    // Stop foreground service as we're no longer recording
                    if (isForeground) {
                        try {
                            stopForeground(true);
                            isForeground = false;
                        } catch (Throwable t) {
                            AppContext.logger().error(this, "Error stopping foreground", t);
                        }
                    }

                    // The onDestroy that follows finds recorder and executor already cleared, so
                    // its stopRecord has nothing left to destroy.
                    stopSelf();
                }
                else if ("KEEP_SERVICE_ALIVE".equals(action)) {

                    // Only starts a recorder when none exists, so a recording in progress is not
                    // cut into a new file.
                    if (!hasRecorder()) {
                        startRecord("logsrvrst");
                    }
                }
                else {
                    AppContext.logger().trace(this, LogRecorderService.class.getSimpleName() +  " unknown action " + action);
                }
            }
            else {
                // A null intent is what Android delivers when it recreates this sticky service
                // after killing it; recording then resumes with tag "main" if no recorder exists.
                if (!hasRecorder())
                    startRecord("main");
            }
        }
        catch (Throwable t) {
            AppContext.logger().error(this, LogRecorderService.class.getSimpleName() + " exception in service start", t);
        }

        // START_STICKY asks Android to recreate the service after it is killed, which leads to the
        // null-intent branch above.
        return START_STICKY;

    }


    /**
     * Completion step of a split-mode stop: optionally deletes the log files, then writes "true"
     * under QUEUE_STOP_FINISH_NOTIFY for the client to pop.
     */
    public static class LogFinishListener implements Runnable {

        public Context context;
        public boolean cleanFiles;

        public LogFinishListener(Context context, boolean cleanFiles) {
            this.context = context;
            this.cleanFiles = cleanFiles;
        }

        @Override
        public void run() {

            if (cleanFiles) {
                // Deletion happens before the flag is written, so a caller that sees the stop as
                // finished also sees the files already removed.
                FileUtil.deleteAllFiles(getLogDirectory(), null);
            }
    
            AndroidAppContext.getInstance().getApplicationServices().getNotificationQueue()
                    .setNotification(context, QUEUE_STOP_FINISH_NOTIFY, "true");
            // Drops the Context reference once the flag has been written, so the listener no
            // longer keeps it reachable.
            context = null;
        }
    }

    /**
     * Resolved anew on each call as "<storage directory>/log/logcat", so it follows the storage
     * directory currently reported by AppContext.
     */
    private static File getLogDirectory() {
        return new File(AppContext.getInstance().getStorageDirectory(), LOG_DIRECTORY);
    }

    ////////////////////////////////////////////////////////////
    // internal logic
    /////////////////////////////////////////////////////////////
    Runnable splitTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the split executor thread but takes the service monitor, so it cannot
            // interleave with stopRecord. The null checks skip the restart when a stop ran while
            // this task waited. Restarting with the recorder's own tag destroys the current
            // recorder and starts a new one, which splits output about every 60 minutes.
            synchronized (LogRecorderService.this) {
                if (recorder != null && splitExecutor != null) {
                    String tag = recorder.getTag();
                    startRecord(tag);
                }
            }
            
        }
    };
    
    private synchronized boolean hasRecorder() {
        return recorder != null;
    }

    /**
     * Always destroys an existing recorder first, so at most one is running, then creates and
     * starts a new one only if recording is enabled. The executor is created only when absent, so
     * repeated calls, including those from the split task, never stack schedules. When recording
     * is disabled the recorder stays null, and on API 26+ a foreground notification is still
     * posted.
     */
    private synchronized void startRecord(String tag) {
        
        if (recorder != null) {
            recorder.destroy();
            recorder = null;
        }
        
        AppContext.logger().trace(this, "startRecord");
        
        boolean enabled = AppContext.sharedStore().isLogRecorderEnabled();
        if (enabled) {
            recorder = new LogcatRecorder(AppContext.getInstance(), getLogDirectory(), tag);
            recorder.start();

            if (splitExecutor == null) {
                // One daemon thread at priority NORM_PRIORITY - 2, which is 3, named
                // "log-record-split-0", "log-record-split-1" and so on.
                splitExecutor = Executors.newScheduledThreadPool(1, new BasicThreadFactory.Builder()
                        .priority(Thread.NORM_PRIORITY - 2)
                        .namingPattern("log-record-split-%d")
                        .daemon(true)
                        .build());
                // The first split runs 60 minutes after the executor is created, then every 60
                // minutes at a fixed rate.
                splitExecutor.scheduleAtFixedRate(splitTask, 60, 60, TimeUnit.MINUTES);
            }
            startForeground("Log recording is started");
        }
        else {
            if (AndroidAppContext.isSdk26Plus()) {
                startForeground("Log recording is disabled");
            }
            AppContext.logger().trace(this, LogRecorderService.class.getSimpleName() + " log recording is disabled, skip recording start");
        }
    }

    /**
     * Shuts down the split executor first, so no split restart follows the stop. In split mode the
     * recorder is destroyed with the finish listener; if no recorder exists, the listener runs at
     * once so a waiting caller still gets its flag. Outside split mode the listener is built but
     * never used, so no flag is posted and no cleanup is done.
     */
    private synchronized void stopRecord(boolean useSplit, boolean clean) {

        if (splitExecutor != null) {
            splitExecutor.shutdown();
            splitExecutor = null;
        }
        
        LogFinishListener finishListener = new LogFinishListener(getApplicationContext(), clean);
        LogcatRecorder rc = recorder;
        
        if (useSplit) {
            if (rc != null) {
                rc.destroy(finishListener);
                recorder = null;
            }
            else {
                finishListener.run();
            }
        }
        else {
            if (rc != null) {
                rc.destroy();
                recorder = null;
            }
        }
    }

}
