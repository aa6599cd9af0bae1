/*
 * Builds and holds the process-wide state of the player. initFromApp creates one instance,
 * registers its activity tracker and runs init. init works out the process name, loads env conf
 * and the shared and runtime stores, publishes the instance, picks the storage root, adds a file
 * logger and starts Koin, then sets up HDMI tracking, player info, services and video modes. The
 * remaining methods are lookups used across the app: system services, lazily created sound, media,
 * user-profile and database helpers, UI-thread helpers, storage paths, restart flags, and switches
 * that start or stop background services. HDMI registration and the web server start only in the
 * main process.
 */
package com.evbetia.player.app.conf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.evbetia.player.R;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.api.IPlayerApiServiceClient;
import com.evbetia.player.app.conf.di.BootstrapAndroid;
import com.evbetia.player.app.conf.hdmi.AndroidHdmiStateProvider;
import com.evbetia.player.app.db.AppDatabase;
import com.evbetia.player.app.db.IScreensDataBaseWrapper;
import com.evbetia.player.app.db.ScreensDataBaseWrapper;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.log.AndroidLogger;
import com.evbetia.player.app.log.ComposedLogger;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.service.device.IDevicePullingService;
import com.evbetia.player.app.service.sound.ISoundService;
import com.evbetia.player.app.services.ApplicationServices;
import com.evbetia.player.app.services.IApplicationServices;
import com.evbetia.player.app.services.ManageConsoleService;
import com.evbetia.player.app.services.PlayerApiService;
import com.evbetia.player.app.services.sound.SoundServiceMediaPlayer;
import com.evbetia.player.app.services.webserver.WebServerParams;
import com.evbetia.player.app.status.hdmi.HdmiState;
import com.evbetia.player.app.store.AndroidPropertyStore;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.PropertyStoreHelper;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.update.IMediaProcessor;
import com.evbetia.player.platform.impl.media.AndroidVideoPreprocessor;
import com.evbetia.player.platform.impl.ui.view.video.VideoLoopMode;
import com.evbetia.player.platform.impl.ui.view.video.VideoTransitionMode;
import com.evbetia.player.ui.view.IView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.koin.core.context.GlobalContext;
import org.koin.java.KoinJavaComponent;

/**
 * The application context of the Android player, created once per process by the application
 * (initFromApp): env conf and shared store over the app's preferences, runtime store, storage,
 * logging, player info, HDMI state, the Koin graph and the clients of the background services.
 */
public class AndroidAppContext extends AppContextBase implements IAndroidAppContext {

    /**
     * Env conf key read by init to choose the storage root. Its value is one of the two markers
     * below or a directory path; getStorageRoot interprets it.
     */
    public static final String CACHE_LOCATION_PREF = "cacheLocation";
    public static final String CACHE_LOCATION_EXTERNAL = "_external_";
    public static final String CACHE_LOCATION_INTERNAL = "_internal_";
    /**
     * Channel id created on first use by buildNotification on Android 8 and later.
     */
    static final String NOTIFICATION_CHANNEL_ID = "signage";
    /**
     * Prefix of the conf key that getConfBin reads; the version number is appended to it.
     */
    static final String CONF_BIN_PREFIX = "CONF_BIN_";
    static final String ENV_SEED_KEY = "ENV_SEED";

    /**
     * This flag is kept in the player store, apart from the fast restart flag that lives in the
     * runtime properties.
     */
    private static final PropertyStoreHelper.BoolPropertyAccessor PREF_UPGRADE_RESTART =
            new PropertyStoreHelper.BoolPropertyAccessor("isUpgradeRestart", AndroidAppContext.class);

    /**
     * Assigned during init right after initConf, before storage, Koin and services are set up. It
     * is null until initFromApp has run that far.
     */
    private static volatile AndroidAppContext instance;

    private final Context context;
    /**
     * Bound to the main looper, so every runnable posted through it runs on the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Registered as the application's activity lifecycle callbacks; getRecentActivity reads from
     * it.
     */
    private final AppActivityState activityState = new AppActivityState();
    /**
     * Starts as a logcat-only logger. init replaces it with a composed logger once the storage
     * directory, and with it the log file location, is known.
     */
    private ILogger logger = new AndroidLogger();
    private AppRuntimeProperty appRuntimeProperties;
    private IApplicationServices applicationServices;
    private AndroidHdmiStateProvider hdmiStateProvider;
    private BootstrapAndroid bootstrap;
    private ISoundService soundService;
    private IMediaProcessor mediaPreprocessor;
    private IPropertyStore userProfileProperties;
    private IScreensDataBaseWrapper screensDataBaseWrapper;
    /**
     * A weak reference, so holding the viewer here does not keep a destroyed activity in memory.
     * getCurrentPlayer returns null before setPlayerActivity is called or after the activity is
     * collected.
     */
    private WeakReference<ViewerActivity> playerActivityRef = new WeakReference<>(null);
    /**
     * Set by updateVideoTransitionMode and updateVideoLoopMode. Both run at the end of init, and
     * the fields change only when those methods run again.
     */
    private VideoTransitionMode videoTransitionMode;
    private VideoLoopMode videoLoopMode;

    protected AndroidAppContext(Context context) {
        this.context = context;
    }

    /**
     * Returns null until initFromApp has reached the point where init publishes the instance.
     */
    public static IAndroidAppContext getInstance() {
        return instance;
    }

    /**
     * Builds and wires the context of this process; called by the application's onCreate before
     * any activity or service runs.
     */
    public static synchronized IAndroidAppContext initFromApp(Application app) {
        // Built on the application context, which lives as long as the process, so long-lived
        // references here never pin an activity.
        AndroidAppContext appContext = new AndroidAppContext(app.getApplicationContext());
        // Registered before init so that activity tracking is already active when init hands work
        // to other components.
        app.registerActivityLifecycleCallbacks(appContext.activityState);
        appContext.init(app);
        return appContext;
    }

    protected void init(Application app) {
        String processName = getProcessName(app);
        // Child processes carry a ":name" suffix after the package name. For example, "pkg:guard"
        // is not the main process and gets the label "guard".
        isMainProcess = processName.equals(context.getPackageName());
        processLabel = isMainProcess ? "main" : StringUtils.substringAfterLast(processName, ":");

        // Env conf and the shared store read the same preferences that the settings screen writes.
        String prefsName = getSharedPreferencesName(context);
        AndroidEnvConf envConf = new AndroidEnvConf(this, new AndroidPropertyStore(context, prefsName));
        envConf.load();
        SharedStore store = new SharedStore(envConf);
        // The runtime properties live in their own store, "<prefs>.runtime", apart from user
        // settings.
        IPropertyStore runtimeStore = createPropertyStore(prefsName + ".runtime");
        appRuntimeProperties = new AppRuntimeProperty(runtimeStore);
        // Debug logging is enabled early from the preferences so that the rest of init already
        // logs at the right level.
        logger.setDebug(store.isLogDebug() || envConf.isDebug());

        // initConf runs before the instance is published, so anything reaching the context through
        // getInstance or AppContext already sees the conf and stores.
        initConf(store, runtimeStore, envConf);
        instance = this;
        AppContext.setInstance(this, true);

        // The root defaults to "_external_", the app's external files directory, when the
        // preference is unset.
        initStorage(getStorageRoot(store.getEnvConf().getString(CACHE_LOCATION_PREF, CACHE_LOCATION_EXTERNAL)));
        // The file logger needs the storage directory, so it is added only after initStorage.
        // Debug is set again because the composed logger is a new object.
        logger = new ComposedLogger(logger, createFileLogger(getStorageDirectory(), store, false, processLabel));
        logger.setDebug(store.isLogDebug() || envConf.isDebug());

        // Classes resolve their dependencies through Koin in field initialisers, so the graph
        // has to exist before the first activity or service is created.
        if (GlobalContext.INSTANCE.getOrNull() != null) {
            // An existing graph is stopped first, so initKoin starts from an empty one if init
            // runs again within the same process.
            GlobalContext.INSTANCE.stopKoin();
        }
        bootstrap = new BootstrapAndroid(this);
        bootstrap.initKoin();

        hdmiStateProvider = new AndroidHdmiStateProvider(context);
        // Only the main process registers for HDMI updates. In other processes, getHdmiState reads
        // a provider that is not registered.
        if (isMainProcess) {
            hdmiStateProvider.register();
        }
        AndroidPlayerInfo playerInfo = new AndroidPlayerInfo();
        playerInfo.init(this, context);
        // Player info is set up after Koin, and is told which process it runs in.
        initInfo(playerInfo, isMainProcess, processLabel);
        initServices();

        // Created before startWebServer below, which reaches the web server client through it.
        applicationServices = new ApplicationServices();
        updateVideoTransitionMode();
        updateVideoLoopMode();
        // The web server starts only in the main process and only when the settings enable it.
        if (isMainProcess && store.getPrefWebServerEnabled()) {
            startWebServer();
        }
    }

    /**
     * Starts the local web server with the settings screen's port and TLS settings.
     */
    private void startWebServer() {
        // Any failure, including a missing preference or a service start error, is logged and
        // swallowed so that init still completes.
        try {
            IPropertyStore prefs = getEnvConf().getPreferences();
            WebServerParams params = new WebServerParams(getSharedStore().getPrefWebServerPort());
            // TLS is off unless the settings screen turned it on.
            params.setUseTls(prefs.getBoolean(context.getString(R.string.pref_web_server_use_tls_key), false));
            params.setKeystorePassword(prefs.getString(context.getString(R.string.pref_web_server_tls_keystore_password_key)));
            applicationServices.getWebServerServiceClient().startWebServerService(context, params);
        } catch (Throwable ex) {
            logError("web server start failed", ex);
        }
    }

    /**
     * Finds the process name from three sources in turn. On Android 9 and later, the platform call
     * supplies it. Otherwise, or when that is blank, the name is read from /proc/self/cmdline. If
     * that also fails, the package name is used. A name that does not start with the package name
     * is replaced by the package name.
     */
    private static String getProcessName(Application app) {
        String name = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            name = Application.getProcessName();
        }
        if (StringUtils.isBlank(name)) {
            try (InputStream in = new FileInputStream("/proc/self/cmdline")) {
                // cmdline holds the name followed by NUL bytes and arguments. trim removes leading
                // and trailing NULs, since they are control characters, and the cut at the first
                // remaining NUL drops any arguments.
                name = new String(IOUtils.toByteArray(in)).trim();
                int end = name.indexOf('\0');
                name = end >= 0 ? name.substring(0, end) : name;
            } catch (IOException | RuntimeException ex) {
                // A read error falls through to the package-name fallback below.
                name = null;
            }
        }
        // A JVM host has no Android process name: it runs the main process.
        if (StringUtils.isBlank(name) || !name.startsWith(app.getPackageName())) {
            name = app.getPackageName();
        }
        return name;
    }

    // ---- statics used across the app

    /**
     * The preferences of the settings screen (the PreferenceManager default name).
     */
    public static String getSharedPreferencesName(Context context) {
        // For package "a.b", this yields "a.b_preferences".
        return context.getPackageName() + "_preferences";
    }

    public static boolean isSdk26Plus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static void startService(Context context, Intent intent) {
        // Services are started in the foreground by default on Android 8 and later, where the
        // system limits background starts.
        startService(context, intent, isSdk26Plus());
    }

    /**
     * A foreground start (Android 8+) obliges the service to call startForeground.
     */
    public static void startService(Context context, Intent intent, boolean foreground) {
        // Below Android 8, a foreground request falls back to a plain start.
        if (foreground && isSdk26Plus()) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static int immutableUpdateCurrentFlags() {
        // FLAG_IMMUTABLE exists from Android 6. Android 12 and later require a PendingIntent to
        // state its mutability, so the flag is added wherever it is available.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    /**
     * On Android 8 and later, the low-importance channel is created the first time it is needed
     * and the builder is attached to it. Earlier versions use the channel-less builder.
     */
    public static Notification buildNotification(Context context, int icon, String title, String text, boolean ongoing) {
        Notification.Builder builder;
        if (isSdk26Plus()) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channel creation is skipped once the channel exists, so repeated notifications do
            // not touch it again.
            if (nm != null && nm.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        "Signage player", NotificationManager.IMPORTANCE_LOW));
            }
            builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        return builder.setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(ongoing)
                .build();
    }

    /**
     * Exact where the system allows it (Android 12+ may deny exact alarms), inexact otherwise.
     */
    public static void setExactAlarm(AlarmManager am, int type, long triggerAt, PendingIntent operation, Intent intent) {
        // On Android 12 and later the alarm is exact only if the app may schedule exact alarms;
        // otherwise it falls back to an inexact set and logs a warning. Android 6 to 11 use
        // setExactAndAllowWhileIdle so the alarm also fires in Doze. Older versions use setExact.
        // The intent is used only in the warning text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            AppContext.logger().warn(AndroidAppContext.class, "exact alarms are not permitted, setting an inexact alarm for " + intent);
            am.set(type, triggerAt, operation);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(type, triggerAt, operation);
        } else {
            am.setExact(type, triggerAt, operation);
        }
    }

    // ---- Android services

    public WifiManager getWifiManager() {
        // WifiManager is requested from the application context rather than from whatever context
        // this object was given.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public TelephonyManager getTelephonyManager() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public Context getUiContext(Context uiContext) {
        // Falls back to the application context when the caller has no UI context.
        return uiContext != null ? uiContext : context;
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }

    @Override
    public InputStream getResource(String resourcePath) throws IOException {
        try {
            // Only a missing asset yields null. Any other I/O error reaches the caller.
            return context.getAssets().open(resourcePath);
        } catch (FileNotFoundException ex) {
            return null;
        }
    }

    @Override
    public IPropertyStore createPropertyStore(String name) {
        return new AndroidPropertyStore(context, name);
    }

    /**
     * Hidden configuration values are not part of the code: a deployment supplies them in its
     * configuration; without them this returns null.
     */
    @Override
    public String getConfBin(int version) {
        // For version 2 this reads the conf key "CONF_BIN_2".
        return getEnvConf().getConfString(CONF_BIN_PREFIX + version, null);
    }

    /**
     * The seed comes from the deployment's configuration (comma-separated numbers); without it
     * the seed is empty.
     */
    @Override
    public int[] getEnvSeed() {
        // A String[] value is used as it is, and any other value is split on commas. For example,
        // "7, 11,13" becomes {7, 11, 13}, because each item is trimmed before parsing. An item
        // that is not an integer throws NumberFormatException. No value at all gives an empty
        // array.
        Object value = getEnvConf().getConfObject(ENV_SEED_KEY, null);
        String[] items = value instanceof String[] ? (String[]) value
                : value != null ? value.toString().split(",") : new String[0];
        int[] seed = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            seed[i] = Integer.parseInt(items[i].trim());
        }
        return seed;
    }

    @Override
    public String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public long getAvailableSpace(File storage) {
        // Bytes that this app may still write on the volume holding storage.
        return storage.getUsableSpace();
    }

    @Override
    public HdmiState getHdmiState() {
        // Reports UNDEFINED until init has created the provider.
        return hdmiStateProvider != null ? hdmiStateProvider.getCurrentHdmiState() : HdmiState.UNDEFINED;
    }

    @Override
    public synchronized ISoundService getSoundService() {
        // Created once on first request. The method is synchronized so that concurrent callers
        // share one instance.
        if (soundService == null) {
            soundService = new SoundServiceMediaPlayer();
        }
        return soundService;
    }

    @Override
    public synchronized IMediaProcessor getMediaPreprocessor() {
        if (mediaPreprocessor == null) {
            // Also created lazily under the same lock as the other getters here.
            mediaPreprocessor = new AndroidVideoPreprocessor();
        }
        return mediaPreprocessor;
    }

    @Override
    public EventsHandler getEventsHandler() {
        // Resolved from the Koin graph on every call, so it depends on init having started Koin.
        return KoinJavaComponent.get(EventsHandler.class);
    }

    @Override
    public IPlayerApiServiceClient getPlayerApi() {
        // The client knows whether to call the API in process or through the bound service.
        return PlayerApiService.getRuntimeClient(context);
    }

    @Override
    public synchronized IPropertyStore getUserProfileProperties() {
        if (userProfileProperties == null) {
            // Opened lazily as a separate store named "<package>_preferences.user".
            userProfileProperties = createPropertyStore(getSharedPreferencesName(context) + ".user");
        }
        return userProfileProperties;
    }

    @Override
    public synchronized IScreensDataBaseWrapper getScreensDataBaseWrapper() {
        if (screensDataBaseWrapper == null) {
            // Created on first request and kept for the life of the process.
            screensDataBaseWrapper = new ScreensDataBaseWrapper(new AppDatabase());
        }
        return screensDataBaseWrapper;
    }

    // ---- UI

    @Override
    public void runOnUIThread(Runnable runnable) {
        // Runs inline on the main thread, so callers already on it see the effect before the call
        // returns; from other threads the runnable is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            uiHandler.post(runnable);
        }
    }

    @Override
    public void runOnUIThread(Runnable runnable, int delay) {
        // Always posted, even on the main thread. The delay is in milliseconds.
        uiHandler.postDelayed(runnable, delay);
    }

    @Override
    public void displaySystemMessage(IView uiView, String message, int color) {
        // The view is ignored, and the toast uses the application context.
        displayMessage(context, message, color);
    }

    @Override
    public void displayMessage(Context uiView, String message, int color) {
        final Context toastContext = getUiContext(uiView);
        // Toasts must be shown from a looper thread, so the toast is routed through the UI thread.
        runOnUIThread(() -> Toast.makeText(toastContext, message, Toast.LENGTH_LONG).show());
    }

    @Override
    public void displayNotification(String tag, int id, int icon, String title, String text, boolean ongoing) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Tag and id together identify the notification. A later call with the same pair
            // replaces it.
            nm.notify(tag, id, buildNotification(context, icon, title, text, ongoing));
        }
    }

    @Override
    public void keepScreenOn(boolean newState) {
        // Window flags are changed on the UI thread. Nothing happens when there is no viewer or it
        // has no window.
        runOnUIThread(() -> {
            Activity player = getCurrentPlayer();
            Window window = player != null ? player.getWindow() : null;
            if (window != null) {
                if (newState) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    @Override
    public void printMemoryInfo(StringBuilder sb) {
        Runtime rt = Runtime.getRuntime();
        // Bytes are divided by 1024 with integer division. A heap of 52,428,800 bytes prints as
        // 51200 KB, and any remainder below 1 KB is dropped.
        sb.append("heap: used ").append((rt.totalMemory() - rt.freeMemory()) / 1024).append(" KB")
                .append(", total ").append(rt.totalMemory() / 1024).append(" KB")
                .append(", max ").append(rt.maxMemory() / 1024).append(" KB");
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            // System figures are appended only when the activity manager is available; heap
            // figures are always written.
            am.getMemoryInfo(mi);
            sb.append("; system: available ").append(mi.availMem / 1024).append(" KB")
                    .append(", total ").append(mi.totalMem / 1024).append(" KB")
                    .append(", low ").append(mi.lowMemory);
        }
    }

    @Override
    public Activity getCurrentPlayer() {
        return playerActivityRef.get();
    }

    @Override
    public void setPlayerActivity(ViewerActivity viewerActivity) {
        // A new weak reference replaces the old one, and passing null clears it.
        playerActivityRef = new WeakReference<>(viewerActivity);
    }

    @Override
    public Activity getRecentActivity() {
        return activityState.getRecentActivity();
    }

    // ---- video modes ("AUTO" or a mode name, optionally prefixed "X-", in the preferences)

    private static String modeName(String value) {
        // null or "AUTO" gives null, meaning the default mode. "X-FAST" gives "FAST", and any
        // other text is used as it is.
        if (value == null || "AUTO".equals(value)) {
            return null;
        }
        return value.startsWith("X-") ? value.substring(2) : value;
    }

    @Override
    public VideoTransitionMode getVideoTransitionMode() {
        return videoTransitionMode;
    }

    @Override
    public VideoTransitionMode getVideoPresentationMode() {
        // Returns the same field as getVideoTransitionMode.
        return videoTransitionMode;
    }

    @Override
    public VideoLoopMode getVideoLoopMode() {
        return videoLoopMode;
    }

    @Override
    public void updateVideoTransitionMode() {
        // Falls back to PERFORMANCE for "AUTO", for an unset preference and for a name that is not
        // an enum constant; the last case is logged as a warning.
        String name = modeName(getEnvConf().getString("videoTransitionsMode", "AUTO"));
        VideoTransitionMode mode = VideoTransitionMode.PERFORMANCE;
        if (name != null) {
            try {
                mode = VideoTransitionMode.valueOf(name);
            } catch (IllegalArgumentException ex) {
                logWarning("unknown video transition mode " + name);
            }
        }
        videoTransitionMode = mode;
    }

    @Override
    public void updateVideoLoopMode() {
        // Same rules as the transition mode, with REWIND as the default.
        String name = modeName(getEnvConf().getString("videoLoopMode", "AUTO"));
        VideoLoopMode mode = VideoLoopMode.REWIND;
        if (name != null) {
            try {
                mode = VideoLoopMode.valueOf(name);
            } catch (IllegalArgumentException ex) {
                logWarning("unknown video loop mode " + name);
            }
        }
        videoLoopMode = mode;
    }

    // ---- storage

    /**
     * Storage root for a cache location value: "_external_" (app's external files, internal
     * when there is none), "_internal_" or a directory path.
     */
    public File getStorageRoot(String location) {
        // A blank value or "_external_" selects the app's external files directory; when the
        // platform reports none, the internal files directory is used instead. "_internal_" always
        // selects the internal directory, and any other text is taken as a path.
        if (StringUtils.isBlank(location) || CACHE_LOCATION_EXTERNAL.equals(location)) {
            File external = context.getExternalFilesDir(null);
            return external != null ? external : context.getFilesDir();
        } else if (CACHE_LOCATION_INTERNAL.equals(location)) {
            return context.getFilesDir();
        }
        return new File(location);
    }

    @Override
    public File getCacheDirectory(String location) {
        // For "_internal_" this is the "cache" folder inside the app's files directory.
        return new File(getStorageRoot(location), "cache");
    }

    // ---- runtime state

    @Override
    public AppRuntimeProperty getAppRuntimeProperties() {
        return appRuntimeProperties;
    }

    @Override
    public void setFastRestart() {
        // Fast restart is kept in the runtime properties, which have their own preferences file.
        appRuntimeProperties.setFastRestart();
    }

    @Override
    public boolean clearFastRestart() {
        return appRuntimeProperties.clearFastRestart();
    }

    @Override
    public void setUpgradeRestart() {
        // Stored in the player store; clearUpgradeRestart reads it back.
        PREF_UPGRADE_RESTART.set(getPlayerStore(), true);
    }

    @Override
    public boolean clearUpgradeRestart() {
        return PREF_UPGRADE_RESTART.clear(getPlayerStore());
    }

    // ---- services

    @Override
    public IApplicationServices getApplicationServices() {
        return applicationServices;
    }

    /**
     * Swaps the placeholder device service for the Device 360 one when the remote config enables
     * it.
     */
    @Override
    public void enableDevice360() {
        // Does nothing before init has created the bootstrap, or when the remote config leaves the
        // feature off.
        if (bootstrap != null && bootstrap.isDevice360Enabled()) {
            bootstrap.loadDevice360Modules();
        }
    }

    /**
     * The device backend assigned another screen (Device 360): it is reported as playing, as
     * EntryActivity.startPlay does, and the viewer plays it (the running one gets the intent and
     * recreates its screen, so no stop-play of a destroyed viewer follows).
     */
    @Override
    public void onScreenChanged() {
        // The screen is marked as playing before the viewer starts.
        KoinJavaComponent.<IDevicePullingService>get(IDevicePullingService.class).startScreenPlay();
        Intent intent = new Intent(context, ViewerActivity.class);
        // NEW_TASK is required because the application context is not an activity. CLEAR_TOP with
        // SINGLE_TOP hands the intent to a viewer that is already running instead of stacking a
        // second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    public boolean enableLogRecording(boolean enable, boolean manual) {
        try {
            // The preference is stored before the recorder is touched, so it keeps the requested
            // state even when the start or stop throws.
            getEnvConf().getPreferences().putBoolean(SharedStore.PREF_LOG_RECORDER_ENABLED, enable);
            if (enable) {
                // The recording is tagged "manual" when a user asked for it and "app" when the app
                // started it.
                applicationServices.getLogRecorder().startRecord(context, manual ? "manual" : "app");
            } else {
                applicationServices.getLogRecorder().stopRecord(context, false);
            }
            return true;
        } catch (Throwable ex) {
            logError("log recording " + (enable ? "start" : "stop") + " failed", ex);
            // Only requests made by hand show a toast; automatic ones are just logged.
            if (manual) {
                displayMessage(context, "Log recording failed: " + ex.getMessage(), 0xFFFF0000);
            }
            return false;
        }
    }

    @Override
    public boolean enableRestartKeepAlive(boolean enable, boolean showError) {
        try {
            // As with log recording, the preference is written before the guard service is started
            // or stopped.
            getEnvConf().getPreferences().putBoolean(SharedStore.PREF_RESTART_KEEP_ALIVE, enable);
            if (enable) {
                applicationServices.getGuardMonitor().guardMonitorStartService(context);
            } else {
                applicationServices.getGuardMonitor().guardMonitorStopService(context);
            }
            return true;
        } catch (Throwable ex) {
            logError("restart keep alive " + (enable ? "start" : "stop") + " failed", ex);
            if (showError) {
                displayMessage(context, "Restart keep alive failed: " + ex.getMessage(), 0xFFFF0000);
            }
            return false;
        }
    }

    @Override
    public boolean enableManageConsole(boolean enable, boolean testMode) {
        try {
            if (enable) {
                // Unlike the two switches above, this stores no preference; it only starts or
                // stops the console service. testMode is passed through to it.
                ManageConsoleService.getRuntimeClient().start(context, true, testMode);
            } else {
                ManageConsoleService.getRuntimeClient().stop(context, testMode);
            }
            return true;
        } catch (Throwable ex) {
            logError("manage console " + (enable ? "start" : "stop") + " failed", ex);
            return false;
        }
    }
}
