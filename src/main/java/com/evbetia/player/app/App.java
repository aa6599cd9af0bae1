/*
 * Application class for the player. On startup it publishes itself through static accessors,
 * builds the app context, sends a launch event, and fetches remote config. Once that fetch
 * completes, whether or not it succeeds, it enables device services. In the main process it also
 * counts started activities so device status updates run only while an activity is visible. Static
 * helpers choose the startup activity and schedule or cancel a restart through AlarmManager. All
 * of these helpers share one PendingIntent request code.
 */
package com.evbetia.player.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;
import android.os.SystemClock;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.evbetia.player.BuildConfig;
import com.evbetia.player.R;
import com.evbetia.player.app.analytics.AnalyticsEntryPoint;
import com.evbetia.player.app.analytics.AnalyticsManager;
import com.evbetia.player.app.analytics.EventParamValue;
import com.evbetia.player.app.analytics.EventType;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.service.device.IDevicePullingService;
import com.evbetia.player.app.service.device.VoidDeviceService;
import com.evbetia.player.app.store.SharedStore;

import dagger.hilt.android.EntryPointAccessors;
import dagger.hilt.android.HiltAndroidApp;

import de.akquinet.android.androlog.Log;

import java.util.Collections;

import org.koin.java.KoinJavaComponent;

@HiltAndroidApp(LifecycleAwareApp.class)
public class App extends Hilt_App {

    public static final String NAME = "SignagePlayer";

    private static final int REQUEST_ID_RESTART = 12;

    /**
     * Static handle used by getInstance, getContext and the restart helpers; it is null before
     * onCreate and after onTerminate, and getContext then throws NullPointerException.
     */
    private static App app;

    /**
     * Gets an instance of application.
     * 
     * Deprecated, as exists only for legacy access to the instance. All services and dependencies
     * have to be requested through {@link IAppContext} instance
     * 
     * @return application instance
     */
    @Deprecated
    public static App getInstance(Object caller) {
        // Callers other than IAppContext, ILogger or Service only trigger an error log; the
        // instance is still returned to them.
        if (!(caller instanceof IAppContext)
            && !(caller instanceof ILogger)
            && !(caller instanceof Service)
        ) {
            AppContext.logger().error(
                    App.class, "App.getInstance should not be called! Wire settings through AppContext implementation.");
        }
        return app;
    }

    public static Context getContext() {
        return app.getApplicationContext();
    }

    private int startedActivities = 0;

    private IAndroidAppContext appContext;

    @Override
    public void onCreate() {
        // Assigned before super.onCreate so the static accessors already see the instance while
        // the Hilt base class initialises.
        app = this;

        super.onCreate();

        appContext = AndroidAppContext.initFromApp(this);
        registerActivityLifecycleCallbacks(this);

        final ILogger logger = appContext.getLogger();
        final SharedStore sharedStore = AppContext.sharedStore();

        // StrictMode policies are installed only when the shared store reports debug, and
        // violations are only logged.
        if (sharedStore.isDebug()) {
            StrictMode.setThreadPolicy(
                    new StrictMode.ThreadPolicy.Builder()
                            .detectAll()
                            .detectCustomSlowCalls()
                            .penaltyLog()
                            .permitAll()
                            .build());
            StrictMode.setVmPolicy(
                    new StrictMode.VmPolicy.Builder()
                            .detectAll()
                            .penaltyLog()
                            .build());
        }

        AnalyticsManager analyticsManager = EntryPointAccessors.
                fromApplication(this, AnalyticsEntryPoint.class)
                .analyticsManager();
        // Sent before the main-process check, so every process that creates the application
        // reports a launch.
        analyticsManager.sendCustomEvent(EventType.NS_APP_LAUNCH,
                EventParamValue.NS_NONE.name(),
                Collections.emptyMap()
        );

        // Device services are started from the completion callback of this fetch, not from here.
        initRemoteConfig();

        final StringBuilder sb = new StringBuilder();
        sb.append("==== App.onCreate: ")
            .append(appContext.getProcessLabel())
            .append(", isMainProcess: ").append(appContext.isMainProcess())
            .append(", '").append(String.format("version: %s %s-%s",
                    BuildConfig.VERSION_NAME, BuildConfig.FLAVOR_brand, BuildConfig.FLAVOR_distType))
            .append(", '").append(getPackageManager().getApplicationLabel(getApplicationInfo())).append("'")
            .append(", ")
            .append(sharedStore.isDebug() ? "debug" : "release");

        logger.info(this, sb.toString());

        // Secondary processes stop here and never touch screen, log recording or guard settings.
        if (appContext.isMainProcess()) {

            if (sharedStore.keepScreenOn()) {
                logger.debug(this, "keepScreenOn is enabled");
                AppContext.getInstance().keepScreenOn(true);
            }

            // log recording to file
            final Context ctx = getApplicationContext();
            if (sharedStore.isLogRecorderEnabled()) {
                logger.debug(this, "log recording is enabled");
                appContext.getApplicationServices().getLogRecorder().startRecord(ctx, "app");
            } else {
                logger.debug(this, "log recording is disabled");
            }

            // The guard is started or stopped on every launch, so it follows the stored keep-alive
            // setting.
            if (sharedStore.isRestartKeepAlive()) {
                logger.debug(this, "keep alive is enabled");
                appContext.getApplicationServices().getGuardMonitor().guardMonitorStartService(ctx);
            } else {
                logger.debug(this, "keep alive is disabled");
                appContext.getApplicationServices().getGuardMonitor().guardMonitorStopService(ctx);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);
        // The count covers main-process activities only; the first start begins status updates and
        // the last stop ends them.
        if (appContext != null && appContext.isMainProcess()) {
            startedActivities ++;
            if (startedActivities == 1) {
                startStatusUpdatesIfReady();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

        super.onActivityStopped(activity);
        if (appContext != null && appContext.isMainProcess()) {
            // Clamped at zero, so an unmatched stop cannot push the count negative and block a
            // later 0→1 transition.
            startedActivities = Math.max(0, startedActivities - 1);
            if (startedActivities == 0) {
                IDevicePullingService devicePullingService = KoinJavaComponent.get(
                        IDevicePullingService.class);
                devicePullingService.stopStatusUpdates();
            }
        }
    }

    /**
     * The listener calls initDevice360 on both success and failure, so device services never wait
     * on a working network.
     */
    private void initRemoteConfig() {

        FirebaseApp.initializeApp(this);

        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        firebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        boolean updated = task.getResult();
                        Log.d("RemoteConfig", "Fetch and activate succeeded: " + updated);
                    } else {
                        Log.e("RemoteConfig", "Fetch failed");
                    }

                    // Marks config as settled even after a failed fetch, in which case the
                    // defaults loaded from R.xml.remote_config_defaults apply.
                    appContext.setRemoteConfigUpdated(true);
                    initDevice360();
                });

        // Minimum fetch interval is 60 s in debug builds and 1800 s (30 minutes) otherwise.
        long sec = BuildConfig.DEBUG ? 60L : 1800L;

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(sec)
                .build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
    }

    private void initDevice360() {
        appContext.enableDevice360();
        appContext.startDevicePullingService();
        // This covers an activity that started before the config callback arrived;
        // onActivityStarted has already tried once at that point.
        if (appContext.isMainProcess() && startedActivities > 0) {
            startStatusUpdatesIfReady();
        }
    }

    /**
     * The service is resolved from Koin on each call, and a VoidDeviceService is skipped.
     */
    private void startStatusUpdatesIfReady() {
        IDevicePullingService devicePullingService = KoinJavaComponent.get(IDevicePullingService.class);
        if (!(devicePullingService instanceof VoidDeviceService)) {
            devicePullingService.startStatusUpdates();
        }
    }

    @Override
    public void onTerminate() {
        AppContext.logger().debug(this, "==== App onTerminate =====");
        app = null;
        super.onTerminate();
    }

    public static Class<? extends Activity> getStartupActivity() {
        Class<? extends Activity> cls;
        SharedStore store = AppContext.sharedStore();
        // ViewerActivity is used only when the app exists, the store exists and the start screen
        // is dismissed; otherwise EntryActivity is used.
        if (app == null || store == null || !store.isDismissStartScreen()) {
            cls = EntryActivity.class;
        } else {
            cls = ViewerActivity.class;
        }
        return cls;
    }

    /**
     * Uses the same request code and target as requestStartAlarm, so cancelStartAlarm matches the
     * scheduled alarm as long as getStartupActivity resolves to the same class.
     */
    public static PendingIntent getRestartIntent() {
        Context ctx = getContext();
        Intent intent  = createRestartIntent(ctx);
        return PendingIntent.getActivity(ctx, REQUEST_ID_RESTART, intent, AndroidAppContext.immutableUpdateCurrentFlags());
    }

    private static Intent createRestartIntent(Context ctx) {
        Intent intent  = new Intent(ctx, getStartupActivity());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void requestStartAlarm(int delayMillis) {
        Log.i("App", "requestStartAlarm(" + delayMillis + ")");
        final Context ctx = getContext();
        final AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        final Intent restartIntent  = createRestartIntent(ctx);
        final PendingIntent pendingIntent =
                PendingIntent.getActivity(ctx, REQUEST_ID_RESTART, restartIntent, AndroidAppContext.immutableUpdateCurrentFlags());
        // Trigger time is based on time since boot; with delayMillis 0 it equals the current
        // elapsedRealtime, so the alarm fires at once and wakes the device.
        long trigger = delayMillis + SystemClock.elapsedRealtime();
        AndroidAppContext.setExactAlarm(am, AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, pendingIntent, restartIntent);
    }

    public static void cancelStartAlarm() {
        Log.i("App", "cancelStartAlarm()");
        final Context ctx = getContext();
        final AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getRestartIntent());
    }

    public static void requestFastStart(Context _ctx, int delayMillis) {
        Log.i("App", "requestFastStart(" + delayMillis + ")");
        // Sets the fast-restart flag before scheduling; BootReceiver reads this flag. Needs app to
        // be non-null.
        app.appContext.getAppRuntimeProperties().setFastRestart();
        requestStartAlarm(delayMillis);
    }
}
