/*
 * Keeps named in-memory queues of JSON message strings inside a started Android service, and lets
 * callers append to, replace or drain a queue. Callers use the static client returned by
 * getRuntimeClient. If the caller's context is the identical object returned by the live service
 * instance's getApplicationContext, the client calls push, clearAndPush or popAll directly.
 * Otherwise it packs the queue name and value into an Intent carrying a push or set action and
 * starts the service, and onStartCommand unpacks the Intent and applies the same operation. The
 * queues map is static and every access is synchronized on it, while the instance field, set in
 * the constructor, is how the client finds the service.
 */
package com.evbetia.player.app.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.evbetia.player.R;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NotificationQueueService extends Service {
    /**
     * Queue that the GUI convenience methods pushGuiNotification and popGuiNotifications read and
     * write.
     */
    private static final String GUI_NOTIFICATION_QUEUE = "guiNotification";
    /**
     * Intent action strings; onStartCommand compares the incoming action to exactly these two
     * values, so the client and the service must share them.
     */
    private static final String NOTIFICATION_QUEUE_PUSH = "NOTIFICATION_QUEUE_PUSH";
    private static final String NOTIFICATION_QUEUE_SET = "NOTIFICATION_QUEUE_SET";


    /**
     * One shared client for all callers; it keeps no state of its own and reads the static
     * instance field on each call.
     */
    private static INotificationQueueServiceClient serviceRuntimeClient = new NotificationQueueServiceClient();
    public static class NotificationQueueServiceClient implements INotificationQueueServiceClient {

        /**
         * Every Intent the client sends goes through here to AndroidAppContext.startService.
         */
        public final void startSrv(Context ctx, Intent serviceIntent) {
            AndroidAppContext.startService(ctx, serviceIntent);
        }

        @Override
        public void pushGuiNotification(Context ctx, String messageJson) {
            pushNotification(ctx, GUI_NOTIFICATION_QUEUE, messageJson);
        }

        @Override
        public void pushNotification(Context ctx, String queueName, String messageJson) {
            // The direct path is taken only when a service object exists and ctx is the same
            // object as its application context; any other context takes the Intent path, and
            // there the message is appended later, when the service handles the command.
            if(instance != null && ctx == instance.getApplicationContext()) {
                //local call a service
                instance.push(queueName, messageJson);
            } else {
                Intent serviceIntent = new Intent(ctx, NotificationQueueService.class);
                if(AppContext.logger().isTrace(NotificationQueueService.class))
                    AppContext.logger().trace(NotificationQueueService.class, "sending push notification queue="+queueName+", value="+messageJson);
                serviceIntent.setAction(NOTIFICATION_QUEUE_PUSH);
                // These extra keys must match the names that onStartCommand reads.
                serviceIntent.putExtra("queueName", queueName);
                serviceIntent.putExtra("value", messageJson);
                startSrv(ctx, serviceIntent);
            }
        }

        @Override
        public void setNotification(Context ctx, String queueName, String messageJson) {
            // Works like pushNotification, but the queue is left holding only this message, either
            // through clearAndPush or through the set action.
            if(instance != null && ctx == instance.getApplicationContext()) {
                //local call a service
                instance.clearAndPush(queueName, messageJson);
            } else {
                Intent serviceIntent = new Intent(ctx, NotificationQueueService.class);
                if(AppContext.logger().isTrace(NotificationQueueService.class))
                    AppContext.logger().trace(NotificationQueueService.class, "sending push notification queue="+queueName+", value="+messageJson);
                serviceIntent.setAction(NOTIFICATION_QUEUE_SET);
                serviceIntent.putExtra("queueName", queueName);
                serviceIntent.putExtra("value", messageJson);
                startSrv(ctx, serviceIntent);
            }
        }

        @Override
        public void pushNotifications(Context ctx, String queueName, List<String> messageJson) {
            throw new RuntimeException("TBD, not implemented yet");
        }

        @Override
        public List<String> popGuiNotifications(Context ctx) {
            return popAllNotifications(ctx, GUI_NOTIFICATION_QUEUE);
        }

        @Override
        public List<String> popAllNotifications(Context ctx, String queueName) {
            // Draining has no Intent route back to the caller. Without a live instance whose
            // application context is ctx, an empty list is returned and nothing is removed.
            if(instance != null && instance.getApplicationContext() == ctx) {
                return instance.popAll(queueName);
            }
            return Collections.emptyList();
        }

        @Override
        public void start(Context ctx) {
            // The "start" action matches neither queue action, so onStartCommand only logs it; the
            // call only brings the service up and runs onCreate.
            Intent serviceIntent = new Intent(ctx, NotificationQueueService.class);
            serviceIntent.setAction("start");
            startSrv(ctx, serviceIntent);
        }
    }

    public static INotificationQueueServiceClient getRuntimeClient() {
        return serviceRuntimeClient;
    }

    public interface INotificationQueueServiceClient {
        void pushNotifications(Context ctx, String queueName, List<String> messageJsons);
        void pushNotification(Context ctx, String queueName, String messageJson);
        void pushGuiNotification(Context ctx, String messageJson);
        void setNotification(Context ctx, String queueName, String messageJson);
        List<String> popGuiNotifications(Context ctx);
        List<String> popAllNotifications(Context ctx, String queueName);
        void start(Context ctx);
    }


    //==================
    //  SERVICE CONTROL
    static final int serviceId = 10010;
    static final int serviceIcon = R.drawable.logrecord;
    static final String serviceTag = NotificationQueueService.class.getName();

    /**
     * Volatile so that client calls on other threads see the instance that the constructor
     * publishes; if more than one instance is constructed, the last one wins.
     */
    static volatile NotificationQueueService instance;

    public NotificationQueueService() {
        instance = this;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent, and this check skips that case.
        if(intent != null) {
            String action = intent.getAction();
            if(AppContext.logger().isTrace(NotificationQueueService.class))
                AppContext.logger().trace(NotificationQueueService.class, "Received " + action);

            if(NOTIFICATION_QUEUE_PUSH.equals(action) || NOTIFICATION_QUEUE_SET.equals(action)) {
                // Both extras are expected here because the client always puts queueName and value
                // on these two actions.
                String queueName = intent.getExtras().getString("queueName");
                String value = intent.getExtras().getString("value");
                if(AppContext.logger().isTrace(NotificationQueueService.class))
                    AppContext.logger().trace(NotificationQueueService.class, "received "+action+" request queue="+queueName+", value="+value);
                if(NOTIFICATION_QUEUE_PUSH.equals(action))
                    push(queueName, value);
                else
                    clearAndPush(queueName, value);
            }
        }

        // START_STICKY asks the system to recreate the service after it has been killed.
        return Service.START_STICKY;
    }




    /**
     * Builds the ongoing notification and posts it under the fixed serviceId, so a later call with
     * other text replaces the same notification.
     */
    private synchronized void startForeground(String extraText) {
        Notification serviceNotification =
                AndroidAppContext.buildNotification(
                        getApplicationContext(),
                        serviceIcon,
                        "Signage Notifications",
                        extraText,
                        false);
        startForeground(serviceId, serviceNotification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            AppContext.logger().debug(this, "onCreate, starting");
            // On API 26 and above the service is promoted to the foreground as soon as it is
            // created, with empty extra text. A Throwable is only logged, so onCreate still
            // completes.
            if(AndroidAppContext.isSdk26Plus())
                startForeground("");
        } catch(Throwable e) {
            AppContext.logger().wtf(this, "error starting service", e);
        }
    }

    @Override
    public void onDestroy() {
    }


    //==================
    //  NOTIFICATION QUEUES
    static Map<String, LinkedList<String>> queues = new HashMap<String, LinkedList<String>>(2);
    /**
     * Creates the queue the first time a name is used. Duplicate and null messages are appended as
     * given.
     */
    private void push(String queueName, String messageJson) {
        synchronized (queues) {
            LinkedList<String> queue = queues.get(queueName);
            if(queue == null) {
                queue = new LinkedList<String>();
                queues.put(queueName, queue);
            }
            queue.add(messageJson);
        }
    }
    /**
     * After this call the named queue holds exactly one element, messageJson.
     */
    private void clearAndPush(String queueName, String messageJson) {
        synchronized (queues) {
            LinkedList<String> queue = queues.get(queueName);
            if(queue == null) {
                queue = new LinkedList<String>();
                queues.put(queueName, queue);
            }
            queue.clear();
            queue.add(messageJson);
        }
    }

    private List<String> popAll(String queueName) {
        List<String> ret;
        synchronized (queues) {
            // Removing the list hands the whole queue to the caller and detaches it from the map,
            // so later pushes start a new list. Example: push a, push b, then popAll returns [a,
            // b], and a second popAll returns the empty list.
            ret = queues.remove(queueName);
        }

        // Collections.emptyList is immutable, so callers must not add to the result.
        if(ret == null)
            ret = Collections.emptyList();
        return ret;
    }
    /**
     * Returns the oldest message, or null when no queue exists under that name.
     */
    private String pop(String queueName) {
        synchronized (queues) {
            LinkedList<String> queue = queues.get(queueName);
            if(queue == null)
                return null;
            else
                return queue.removeFirst();
        }
    }

}
