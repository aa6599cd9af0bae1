/*
 * Maps each player setting to a preference key and gives it a typed getter with a fallback value,
 * plus setters for the few settings the player changes itself. Getters go through private helpers
 * that ask the env conf for a boxed value and use the given default when it returns null, so every
 * primitive getter yields a value. Setters, and a few reads (restart schedule, USB permissions,
 * bug report cookies), go straight to the env conf's property store. The only state is the env
 * conf, fixed at construction. Nothing is cached, so each call sees the current value.
 */
package com.evbetia.player.app.store;

import com.evbetia.player.app.conf.AndroidDeviceOrientation;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IEnvConf;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.util.DailyInterval;
import com.evbetia.player.util.StringDateUtil;

import java.util.Calendar;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Typed facade over the player preferences. Values are read through the env conf, so a loaded
 * configuration wins over the stored preference, and the defaults file over the values given here;
 * they are written to the stored preferences (the settings screen's SharedPreferences).
 */
public class SharedStore {

    /**
     * Fallback of getManageConsolePort when no port is configured.
     */
    public static final int PREF_MANAGE_CONSOLE_DEFPORT = 8090;

    // start and lifecycle
    public static final String PREF_SCREEN_KEY = "screenKey";
    /**
     * These string values are the keys under which values are saved. Changing one leaves values
     * saved under the old key unread, so keep the strings stable even where a constant's name
     * differs from its value.
     */
    public static final String PREF_DEFAULT_SCREEN_KEY = "defaultScreenKey";
    public static final String PREF_AUTO_START = "startAtBoot";
    public static final String PREF_DISMISS_START_SCREEN = "dismissStartScreen";
    public static final String PREF_ENTRY_AUTO_START_SUPPRESSED = "entryAutoStartSuppressed";
    public static final String PREF_START_ON_INACTIVITY = "startOnInactivity";
    public static final String PREF_START_ON_INACTIVITY_INTERVAL = "startOnInactivityInterval";
    public static final String PREF_RESTART_KEEP_ALIVE = "restartKeepAlive";
    public static final String PREF_RESTART_SCHEDULE_ENABLED = "restartScheduleEnabled";
    public static final String PREF_RESTART_SCHEDULE = "restartSchedule";
    public static final String PREF_SCHEDULE_RESTART_ON_ITEM = "scheduleRestartOnItem";
    public static final String PREF_SCHEDULE_RESTART_FORCE_DELAY = "scheduleRestartForceDelay";
    public static final String PREF_START_FROM_CACHE = "startFromCache";
    public static final String PREF_START_ON_SLIDE_READY = "startOnSlideReady";
    public static final String PREF_KEEP_SCREEN_ON = "keepScreenOn";
    public static final String PREF_FULL_SCREEN = "fullScreen";
    public static final String PREF_ONBOARDING_IS_SHOWN = "onboardingIsShown";
    // debug, logging, notifications
    public static final String PREF_LOG_DEBUG = "logDebug";
    public static final String PREF_LOG_FILES_COUNT = "logFilesCount";
    public static final String PREF_LOG_TOTAL_SIZE = "logTotalSize";
    public static final String PREF_LOG_RECORDER_ENABLED = "recordLogsEnabled";
    public static final String PREF_RUNTIME_DEBUG = "runtimeDebug";
    public static final String PREF_FORCE_NOTIFICATIONS = "forceNotifications";
    public static final String PREF_BUG_REPORT_COOKIES = "bugReportCookies";
    // manage console
    public static final String PREF_MANAGE_CONSOLE_ENABLED = "manageConsoleEnable";
    public static final String PREF_MANAGE_CONSOLE_USER = "manageConsoleUser";
    public static final String PREF_MANAGE_CONSOLE_PASSWORD = "manageConsolePassword";
    public static final String PREF_MANAGE_CONSOLE_PORT = "manageConsolePort";
    // cache and downloads
    public static final String PREF_AUTO_CLEAN_CACHE = "autoCleanCache";
    public static final String PREF_MAX_FILE_AGE = "maxFileAge";
    public static final String PREF_MIN_FREE_CACHE = "minFreeCache";
    public static final String PREF_MAX_FREE_CACHE = "maxFreeCache";
    public static final String PREF_DISABLE_SIGNATURE_VERIFICATION = "disableSignatureVerification";
    public static final String PREF_RETRY_FAILED_DOWNLOADS = "retryFailedDownloads";
    public static final String PREF_WORKING_OFFLINE = "workingOffline";
    public static final String PREF_EMBED_MODE_ENABLED = "embedModeEnabled";
    public static final String PREF_EMBED_MODE_ON = "embedModeOn";
    public static final String PREF_LOCAL_CONFIG_PATH = "localConfigPath";
    public static final String PREF_CONNECTIVITY_TIME_SPAN = "connectivityTimeSpan";
    // clock sync
    public static final String PREF_CLOCK_SYNC_MODE = "playSyncEnable";
    public static final String PREF_CLOCK_SERVER = "playSyncNtpServer";
    public static final String PREF_CLOCK_SYNC_TRACE = "playSyncTrace";
    public static final String PREF_CLOCK_SYNC_LOCAL_FALLBACK = "playSyncLocalFallback";
    public static final String PREF_CLOCK_SYNC_SPREAD_LOAD = "playSyncSpreadLoad";
    public static final String PREF_CLOCK_SYNC_WAIT = "playSyncWait";
    public static final String PREF_CLOCK_REFRESH_INTERVAL = "playSyncRefreshInterval";
    public static final String PREF_CLOCK_REF_TIME = "playSyncRefTime";
    public static final String PREF_CLOCK_VIDEO_DELAY = "playSyncVideoDelay";
    public static final String PREF_CLOCK_VIDEO_DELAY_ADAPTIVE = "playSyncVideoDelayAdaptive";
    // content and display
    public static final String PREF_CONTENT_PARAMS_KEY = "contentParamsKey";
    public static final String PREF_CONTENT_PARAMS_NAME = "contentParamsName";
    public static final String PREF_CONTENT_PARAMS_VISIBLE = "contentParamsVisible";
    public static final String PREF_CONTENT_RESOLUTION_LIMIT_ENABLED = "contentResolutionLimitEnabled";
    public static final String PREF_CONTENT_RESOLUTION_LIMIT_FORCE = "contentResolutionLimitForce";
    public static final String PREF_REQUESTED_ORIENTATION = "requestOrientation";
    public static final String PREF_ROLLING_TEXT_ACCELERATED = "rollingTextAccelerated";
    public static final String PREF_ROLLING_TEXT_RENDERER = "rollingTextRenderer";
    public static final String PREF_SCREEN_SYNC_FREQUENCY = "syncFrequency";
    public static final String PREF_SCREEN_SYNC_RANDOM_START = "screenSyncRandomStart";
    public static final String PREF_QUEUE_SYNC_FREQUENCY_MS = "queueSyncFrequencyMs";
    public static final String PREF_SCREEN_COLOR = "screenColor";
    public static final String PREF_CUSTOM_EXTRA_INFO = "customExtraInfo";
    public static final String PREF_TOTAL_CLICKS_UPDATE_INTERVAL = "totalClicksUpdateInterval";
    public static final String PREF_WEB_IMAGE_REFRESH_MINUTES = "webImageWidgetRefreshPeriodMinutes";
    // playback and transitions
    public static final String PREF_RESUME_PLAYLIST = "resumePlaylist";
    public static final String PREF_RESUME_SLIDESHOW = "resumeSlideshow";
    public static final String PREF_SCHEDULE_PLAYLIST_UPDATE_ON_END = "schedulePlaylistUpdateOnPlaylistEnd";
    public static final String PREF_SKIP_INCOMPLETE_SLIDES = "skipIncompleteSlides";
    public static final String PREF_SKIP_INCOMPLETE_SLIDES_NOTIFY = "skipIncompleteSlidesNotify";
    public static final String PREF_SKIP_SLIDESHOW_INCOMPLETE_SLIDES = "skipSlideshowIncompleteSlides";
    public static final String PREF_SLIDESHOW_TRANSITION_ENABLED = "slideshowTransitionEnabled";
    public static final String PREF_PLAYLIST_ITEMS_TRANSITION_TYPE = "playlistItemsTransitionType";
    /**
     * This is a prefix, not a full key: getEventTransitionConf appends the event type after the
     * dot, so each event type has its own key. PREF_EVENT_TRANSITION_DURATION on the next line
     * works the same way.
     */
    public static final String PREF_EVENT_TRANSITION_TYPE = "eventTransitionType.";
    public static final String PREF_EVENT_TRANSITION_DURATION = "eventTransitionDuration.";
    public static final String PREF_VIDEO_TRANSITION_WAIT_INIT = "videoTransitionWaitInit";
    public static final String PREF_VIDEO_TRANSITION_DURATION = "videoTransitionDuration";
    public static final String PREF_VIDEO_TRANSITION_COMP_DELAY = "videoTransitionCompDelay";
    public static final String PREF_VIDEO_TRANSITION_COMP_COUNT = "videoTransitionCompCount";
    public static final String PREF_VIDEO_TRANSITION_COMP_AUTO = "videoTransitionCompAuto";
    public static final String PREF_RESET_NEXT_ITEM_COUNTDOWN = "resetNextItemCountdown";
    // touch and input
    public static final String PREF_LAUNCH_ON_SWIPE = "launchOnSwipe";
    public static final String PREF_LAUNCH_ON_SWIPE_APP_PACKAGE = "launchOnSwipeAppPackage";
    public static final String PREF_LAUNCH_ON_SWIPE_APP_EXTRA = "launchOnSwipeAppExtra";
    public static final String PREF_LAUNCH_ON_TOUCH = "launchOnTouch";
    public static final String PREF_LAUNCH_ON_TOUCH_APP_PACKAGE = "launchOnTouchAppPackage";
    public static final String PREF_LAUNCH_ON_TOUCH_APP_EXTRA = "launchOnTouchAppExtra";
    public static final String PREF_NAVIGATE_ON_TOUCH = "navigateOnTouch";
    public static final String PREF_STOP_ON_TOUCH = "stopOnTouch";
    public static final String PREF_USE_RFID_READER = "useRfIdReader";
    /**
     * Holds a string set of "vendorId:productId" entries, which isUsbDevicePermissionGranted reads
     * and saveUsbDevicePermissionDevice extends.
     */
    public static final String PREF_USB_PERMISSION_DEVICES = "usbPermissionDevices";
    // integrations
    public static final String PREF_CONTROL_TV = "controlTv";
    public static final String PREF_CONTROL_TV_IP = "controlTvIp";
    public static final String PREF_CONTROL_TV_VENDOR = "controlTvVendor";
    public static final String PREF_CONTROL_TV_VOLUME_LEVEL = "controlTvVolumeLevel";
    public static final String PREF_CONTROL_TV_CHECK_FREQUENCY = "controlTvCheckFrequency";
    public static final String PREF_CONTROL_TV_ENSURE_HDMI1 = "controlTvEnsureHdmi1";
    public static final String PREF_USE_EXTERNAL_CAMERA = "useExternalCamera";
    public static final String PREF_CAMERA_VENDOR = "cameraVendor";
    public static final String PREF_EXTERNAL_CAMERA_IP = "externalCameraIP";
    public static final String PREF_SONY_INFERENCE_DESIRED = "sonyInferenceDesired";
    public static final String PREF_SONY_DEVICE_ID = "sonyDeviceId";
    public static final String PREF_SONY_CLIENT_ID = "sonyClientId";
    public static final String PREF_SONY_CLIENT_SECRET = "sonyClientSecret";
    public static final String PREF_SONY_HOST_IP = "sonyHostIp";
    public static final String PREF_SONY_CONSOLE_BASE = "sonyConsoleBase";
    public static final String PREF_USE_CUSTOM_EXTERNAL_EVENTS = "useCustomExternalEventsTransmitter";
    public static final String PREF_EXTERNAL_EVENT_TRANSMITTER_IP = "externalEventTransmitterIP";
    public static final String PREF_USE_REMOTE_EVENTS = "useRemoteEventsIntegration";
    public static final String PREF_IOT_REMOTE_EVENT_PREFIX = "iotRemoteEventPrefix";
    public static final String PREF_REMOTE_EVENT_SCREEN_PROPERTY_CHILD = "remoteEventScreenPropertyChildName";
    public static final String PREF_REMOTE_EVENTS_API_KEY = "remoteEventsApiKey";
    public static final String PREF_REMOTE_EVENTS_API_URL = "remoteEventsApiUrl";
    public static final String PREF_USE_PRICER_INTEGRATION = "usePricerIntegration";
    public static final String PREF_USE_PRICER_LOCAL_INTEGRATION = "usePricerLocalIntegration";
    public static final String PREF_USE_PRICER_SERVER_INTEGRATION = "usePricerServerIntegration";
    public static final String PREF_PRICER_INTEGRATION_HOST = "pricerIntegrationHost";
    public static final String PREF_USE_SERVER_EVENTS = "useServerEvents";
    public static final String PREF_SERVER_EVENTS_CHANNEL_ID = "serverEventsChannelId";
    public static final String PREF_USE_BASIC_AUTH = "useBasicAuth";
    public static final String PREF_BASIC_AUTH_LOGIN = "basicAuthLogin";
    public static final String PREF_BASIC_AUTH_PASSWORD = "basicAuthPassword";
    public static final String PREF_NEXMOSPHERE_VENDOR_ID = "prefNexmosphereVendorId";
    public static final String PREF_NEXMOSPHERE_PRODUCT_ID = "prefNexmosphereProductId";
    public static final String PREF_SERIAL_EVENTS_VENDOR_ID = "prefSerialEventsVendorId";
    public static final String PREF_SERIAL_EVENTS_PRODUCT_ID = "prefSerialEventsProductId";
    // thermometer
    public static final String PREF_THERMOMETER_ENABLED = "thermometerEventsIntegrationDefaultEnabled";
    public static final String PREF_THERMOMETER_PREFIX = "thermometerEventsPrefix";
    public static final String PREF_THERMOMETER_FEVER_THRESHOLD = "feverThermometerThreshold";
    public static final String PREF_THERMOMETER_READING_THRESHOLD = "readingThermometerThreshold";
    public static final String PREF_THERMOMETER_EVENTS_PAUSE = "thermometerEventsPause";
    // web server and web view
    public static final String PREF_WEB_SERVER_ENABLED = "webServerDefaultEnabled";
    public static final String PREF_WEB_SERVER_PORT = "webServerDefaultPort";
    public static final String PREF_WEB_SERVER_COUNTER = "webServerDefaultCounter";
    public static final String PREF_WEB_SERVER_COUNTER_GO_PARAM = "webServerCounterGoParam";
    public static final String PREF_WEB_SERVER_COUNTER_STOP_PARAM = "webServerCounterStopParam";
    public static final String PREF_WEB_SERVER_COUNTER_PARAM = "webServerCounterParam";
    public static final String PREF_WEB_SERVER_USE_LOCAL_PROPERTIES = "webServerUseLocalPropertiesDefaultEnabled";
    public static final String PREF_USE_LOCAL_PROPERTIES = "useLocalProperties";
    public static final String PREF_WEBVIEW_TRUST_ALL_SSL = "webviewTrustAllSSL";
    public static final String PREF_WEBVIEW_CUSTOM_USER_AGENT = "webviewCustomUserAgent";
    public static final String PREF_WEBVIEW_DEBUG = "webViewDebug";
    public static final String PREF_WEBVIEW_SYNC_LOAD = "webViewSyncLoad";
    public static final String PREF_DISABLE_WEBPAGE_EVENTS = "disableWebPageEvents";
    public static final String PREF_DISABLE_WEBVIEW_OVERLAY = "disableWebViewOverlay";
    // upgrade
    public static final String PREF_UPGRADE_VERSION = "upgradeVersion";
    public static final String PREF_STATIC_UPGRADE_SERVER = "staticUpgradeServer";
    public static final String PREF_STATIC_UPGRADE_VERSIONS_FILE = "staticUpgradeVersionsFile";
    public static final String PREF_STATIC_UPGRADE_VERSIONS_SUPPORT_FILE = "staticUpgradeVersionsSupportFile";

    /**
     * Source of every read and of the property store that the setters write to. It is set once in
     * the constructor and never replaced.
     */
    private final IEnvConf envConf;

    /**
     * No null check is made here, so a null env conf fails only at the first getter or setter that
     * uses it.
     */
    public SharedStore(IEnvConf envConf) {
        this.envConf = envConf;
    }

    public IEnvConf getEnvConf() {
        return envConf;
    }

    /**
     * Fetched on every call instead of being held in a field, so a setter always writes to
     * whatever store the env conf returns at that moment.
     */
    private IPropertyStore prefs() {
        return envConf.getPreferences();
    }

    private boolean bool(String key, boolean defaultValue) {
        // The default is passed along, but getBool returns a Boolean that may still be null.
        Boolean value = envConf.getBool(key, defaultValue);
        // Falling back to defaultValue on null keeps the unboxing to boolean from throwing, so
        // every boolean getter returns a plain value.
        return value != null ? value : defaultValue;
    }

    private String str(String key, String defaultValue) {
        // Unlike the other helpers, this one returns the env conf's result unchanged. Callers that
        // pass null as the default (getCameraVendor, getSonyConsoleBase, getConnectivityTimeSpan)
        // can therefore get null back.
        return envConf.getString(key, defaultValue);
    }

    private long lng(String key, long defaultValue) {
        // getLong returns a boxed Long, and a null here would throw when unboxed to long. The
        // check makes absence fall back to defaultValue instead.
        Long value = envConf.getLong(key, defaultValue);
        return value != null ? value : defaultValue;
    }

    private int integer(String key, int defaultValue) {
        // Reads through lng and narrows with a cast, which keeps only the low 32 bits. For
        // example, 2147483648 comes back as -2147483648. The result is a plain int and is never
        // null.
        return (int) lng(key, defaultValue);
    }

    private Integer optInteger(String key) {
        // Null is passed as the default so that an absent key stays distinguishable from any
        // number.
        Long value = envConf.getLong(key, null);
        // intValue narrows the same way as the cast in integer. An absent key gives null rather
        // than a fallback.
        return value != null ? value.intValue() : null;
    }

    private float flt(String key, float defaultValue) {
        // Same null-to-default pattern as bool and lng, applied to floats.
        Float value = envConf.getFloat(key, defaultValue);
        return value != null ? value : defaultValue;
    }

    // ---- start and lifecycle

    public String getDefaultScreenKey() {
        // Empty string when unset. This is also the last fallback of getScreenKey.
        return str(PREF_DEFAULT_SCREEN_KEY, "");
    }

    public String getScreenKey() {
        // Two-step fallback: the screen key, then the default screen key, then an empty string.
        // The inner lookup runs on every call, even when the screen key is set.
        return str(PREF_SCREEN_KEY, getDefaultScreenKey());
    }

    public void setScreenKey(String screenKey) {
        // Writes only the stored preferences. Reads go through the env conf, so a loaded
        // configuration that holds this key still shadows the written value.
        prefs().putString(PREF_SCREEN_KEY, screenKey);
    }

    public boolean isAutoStart() {
        return bool(PREF_AUTO_START, false);
    }

    public void setAutoStart(boolean autoStart) {
        prefs().putBoolean(PREF_AUTO_START, autoStart);
    }

    public boolean isDismissStartScreen() {
        return bool(PREF_DISMISS_START_SCREEN, false);
    }

    public boolean isEntryAutoStartSuppressed() {
        return bool(PREF_ENTRY_AUTO_START_SUPPRESSED, false);
    }

    public void setEntryAutoStartSuppressed(boolean suppressed) {
        prefs().putBoolean(PREF_ENTRY_AUTO_START_SUPPRESSED, suppressed);
    }

    public boolean isStartOnInactivity() {
        return bool(PREF_START_ON_INACTIVITY, false);
    }

    /**
     * In milliseconds; the preference holds seconds.
     */
    public long getStartOnInactivityInterval() {
        // Default of 300 seconds: 300 * 1000 gives 300000 ms. A stored value is multiplied the
        // same way, so it must be given in seconds.
        return lng(PREF_START_ON_INACTIVITY_INTERVAL, 300L) * 1000L;
    }

    public boolean isRestartKeepAlive() {
        return bool(PREF_RESTART_KEEP_ALIVE, false);
    }

    public boolean isRestartScheduleEnabled() {
        return bool(PREF_RESTART_SCHEDULE_ENABLED, false);
    }

    /**
     * Next of the scheduled restart times (hour entries such as "03:30"); midnight when none is
     * chosen.
     */
    public Calendar getNextRestartScheduleTime() {
        // Read straight from the property store, not through the env conf, so a loaded
        // configuration cannot supply the schedule.
        Set<String> hours = prefs().getStringSet(PREF_RESTART_SCHEDULE, null);
        if (hours == null || hours.isEmpty()) {
            // A missing set and an empty set are handled alike: both become a one-entry set built
            // from hour 0 and minute 0.
            hours = Collections.singleton(StringDateUtil.getHourString(0, 0));
        }
        // Computed against the current time on each call, so the result moves forward as scheduled
        // times pass.
        return StringDateUtil.getNextScheduleHourTime(hours, Calendar.getInstance());
    }

    public boolean isScheduleRestartOnItem() {
        // On by default, so a scheduled restart waits for an item unless this key turns that off.
        return bool(PREF_SCHEDULE_RESTART_ON_ITEM, true);
    }

    /**
     * Milliseconds to wait for the end of an item before a scheduled restart is forced.
     */
    public long getScheduleRestartForceDelay() {
        // 10 * 60 * 1000 = 600000 ms, which is ten minutes.
        return lng(PREF_SCHEDULE_RESTART_FORCE_DELAY, 10 * 60 * 1000L);
    }

    public boolean isStartFromCache() {
        // On by default, like isSkipIncompleteSlides, keepScreenOn and isFullScreen.
        return bool(PREF_START_FROM_CACHE, true);
    }

    public boolean isStartOnSlideReady() {
        return bool(PREF_START_ON_SLIDE_READY, false);
    }

    public boolean keepScreenOn() {
        return bool(PREF_KEEP_SCREEN_ON, true);
    }

    public boolean isFullScreen() {
        return bool(PREF_FULL_SCREEN, true);
    }

    public boolean getPrefOnboardingIsShown() {
        return bool(PREF_ONBOARDING_IS_SHOWN, false);
    }

    public void setPlayerName(String playerName) {
        // getInstance may return null, and so may getPlayerInfo; both are checked before use.
        IAppContext appContext = AppContext.getInstance();
        if (appContext != null && appContext.getPlayerInfo() != null) {
            // When a player info object exists, the name goes only to it and the preference is not
            // written in this branch.
            appContext.getPlayerInfo().setPlayerName(playerName);
        } else {
            // Fallback when no player info is available: the name is kept under the fixed key
            // "pi.playerName" in the stored preferences.
            prefs().putString("pi.playerName", playerName);
        }
    }

    // ---- debug, logging, notifications

    public boolean isDebug() {
        // Taken from the env conf itself rather than from a preference key, so no default from
        // this class applies.
        return envConf.isDebug();
    }

    public boolean isLogDebug() {
        return bool(PREF_LOG_DEBUG, false);
    }

    public int getLogFilesCount() {
        // Default of five files, narrowed through integer.
        return integer(PREF_LOG_FILES_COUNT, 5);
    }

    /**
     * In bytes.
     */
    public long getLogTotalSize() {
        // 10 * 1024 * 1024 = 10485760 bytes, which is 10 MiB.
        return lng(PREF_LOG_TOTAL_SIZE, 10L * 1024 * 1024);
    }

    public boolean isLogRecorderEnabled() {
        return bool(PREF_LOG_RECORDER_ENABLED, false);
    }

    public boolean isRuntimeDebugEnabled() {
        return bool(PREF_RUNTIME_DEBUG, false);
    }

    public boolean isForceNotifications() {
        return bool(PREF_FORCE_NOTIFICATIONS, false);
    }

    public void setForceNotifications(boolean forceNotifications) {
        // Changes only the stored flag. isNotifyOn can still be true through isDebug after this is
        // set to false.
        prefs().putBoolean(PREF_FORCE_NOTIFICATIONS, forceNotifications);
    }

    /**
     * System messages are shown on screen when notifications are forced or in debug.
     */
    public boolean isNotifyOn() {
        return isForceNotifications() || isDebug();
    }

    public String getBugReportCookies() {
        // Read straight from the property store with a null default, so an unset value gives null
        // and a loaded configuration is never consulted. setBugReportCookies writes to the same
        // place.
        return prefs().getString(PREF_BUG_REPORT_COOKIES, null);
    }

    public void setBugReportCookies(String cookies) {
        prefs().putString(PREF_BUG_REPORT_COOKIES, cookies);
    }

    public boolean isManageConsoleEnabled() {
        return bool(PREF_MANAGE_CONSOLE_ENABLED, false);
    }

    public String getManageConsoleUser() {
        // Falls back to "admin" as the user name when none is configured.
        return str(PREF_MANAGE_CONSOLE_USER, "admin");
    }

    public String getManageConsolePassword() {
        return str(PREF_MANAGE_CONSOLE_PASSWORD, "");
    }

    public int getManageConsolePort() {
        return integer(PREF_MANAGE_CONSOLE_PORT, PREF_MANAGE_CONSOLE_DEFPORT);
    }

    // ---- cache and downloads

    public boolean isAutoCleanCache() {
        return bool(PREF_AUTO_CLEAN_CACHE, true);
    }

    /**
     * In days.
     */
    public long getMaxFileAge() {
        return lng(PREF_MAX_FILE_AGE, 30L);
    }

    /**
     * In MB: cleaning starts below this free space.
     */
    public long getMinFreeCache() {
        // Defaults of 500 MB here and 1000 MB for getMaxFreeCache put the stop point above the
        // start point. The two values are read separately and never compared here.
        return lng(PREF_MIN_FREE_CACHE, 500L);
    }

    /**
     * In MB: cleaning goes on until this free space is reached.
     */
    public long getMaxFreeCache() {
        return lng(PREF_MAX_FREE_CACHE, 1000L);
    }

    public boolean isDisableSignatureVerification() {
        return bool(PREF_DISABLE_SIGNATURE_VERIFICATION, false);
    }

    public boolean isRetryFailedDownloads() {
        return bool(PREF_RETRY_FAILED_DOWNLOADS, true);
    }

    public boolean isWorkingOffline() {
        return bool(PREF_WORKING_OFFLINE, false);
    }

    public boolean isEmbedModeEnabled() {
        return bool(PREF_EMBED_MODE_ENABLED, false);
    }

    public boolean isEmbedModeOn() {
        // Both flags must be true. A leftover embed mode on flag has no effect once embed mode is
        // disabled, and the short circuit skips reading it.
        return isEmbedModeEnabled() && bool(PREF_EMBED_MODE_ON, false);
    }

    public String getLocalConfigPath() {
        return str(PREF_LOCAL_CONFIG_PATH, "");
    }

    /**
     * Daily window ("hh:mm..hh:mm") in which the player may go online; always when not set.
     */
    public DailyInterval getConnectivityTimeSpan() {
        // The null default lets StringUtils.isBlank treat an absent key the same as empty or
        // whitespace text.
        String value = str(PREF_CONNECTIVITY_TIME_SPAN, null);
        // Any non-blank text goes to the DailyInterval constructor unchecked here, so how it
        // parses the text is decided there.
        return StringUtils.isBlank(value) ? new DailyInterval() : new DailyInterval(value);
    }

    // ---- clock sync

    public boolean isClockSyncMode() {
        return bool(PREF_CLOCK_SYNC_MODE, false);
    }

    public String getClockServer() {
        // Falls back to the public NTP pool host when no server is configured.
        return str(PREF_CLOCK_SERVER, "pool.ntp.org");
    }

    public boolean isClockSyncTrace() {
        return bool(PREF_CLOCK_SYNC_TRACE, false);
    }

    public boolean isClockSyncLocalFallback() {
        return bool(PREF_CLOCK_SYNC_LOCAL_FALLBACK, true);
    }

    public boolean isClockSyncSpreadLoad() {
        return bool(PREF_CLOCK_SYNC_SPREAD_LOAD, false);
    }

    public boolean isClockSyncWait() {
        return bool(PREF_CLOCK_SYNC_WAIT, false);
    }

    /**
     * In milliseconds.
     */
    public int getClockRefreshInterval() {
        // 10 * 60 * 1000 = 600000 ms, which is ten minutes, narrowed through integer.
        return integer(PREF_CLOCK_REFRESH_INTERVAL, 10 * 60 * 1000);
    }

    public long getClockRefTime() {
        return lng(PREF_CLOCK_REF_TIME, 0L);
    }

    public long getClockVideoDelay() {
        return lng(PREF_CLOCK_VIDEO_DELAY, 0L);
    }

    public boolean isClockVideoDelayAdaptive() {
        return bool(PREF_CLOCK_VIDEO_DELAY_ADAPTIVE, false);
    }

    // ---- content and display

    public String getContentParamsKey() {
        return str(PREF_CONTENT_PARAMS_KEY, "");
    }

    public void setContentParamsKey(String key) {
        // Written separately from setContentParamsName, so a caller changing both makes two
        // independent writes.
        prefs().putString(PREF_CONTENT_PARAMS_KEY, key);
    }

    public String getContentParamsName() {
        return str(PREF_CONTENT_PARAMS_NAME, "");
    }

    public void setContentParamsName(String name) {
        prefs().putString(PREF_CONTENT_PARAMS_NAME, name);
    }

    public boolean isContentParamsVisible() {
        return bool(PREF_CONTENT_PARAMS_VISIBLE, false);
    }

    public boolean isContentResolutionLimitEnabled() {
        return bool(PREF_CONTENT_RESOLUTION_LIMIT_ENABLED, false);
    }

    public boolean isContentResolutionLimitForce() {
        return bool(PREF_CONTENT_RESOLUTION_LIMIT_FORCE, false);
    }

    public AndroidDeviceOrientation getRequestedOrientation() {
        // A missing key passes null through to getOrientation. What that yields is decided there.
        return AndroidDeviceOrientation.getOrientation(str(PREF_REQUESTED_ORIENTATION, null));
    }

    /**
     * True for the software orientations, which rotate the player view instead of the display.
     */
    public boolean isPlayerViewRotated() {
        // Any non-zero rotation counts, whatever its sign or size.
        return AndroidDeviceOrientation.getViewRotation(getRequestedOrientation()) != 0;
    }

    public boolean isRollingTextAccelerated() {
        return bool(PREF_ROLLING_TEXT_ACCELERATED, true);
    }

    /**
     * "AUTO" or a RollingTextRendererMode name.
     */
    public String getRollingTextRenderer() {
        // Returned as text. Matching it to a renderer mode is left to the caller.
        return str(PREF_ROLLING_TEXT_RENDERER, "AUTO");
    }

    /**
     * In minutes.
     */
    public float getScreenSyncFrequency() {
        // A float, so fractions of a minute can be set: 0.5 means every 30 seconds.
        return flt(PREF_SCREEN_SYNC_FREQUENCY, 1f);
    }

    public boolean isScreenSyncRandomStart() {
        return bool(PREF_SCREEN_SYNC_RANDOM_START, false);
    }

    public long getQueueSyncFrequencyMs() {
        // Unlike getScreenSyncFrequency, this interval is in milliseconds. The default of 5000 is
        // five seconds.
        return lng(PREF_QUEUE_SYNC_FREQUENCY_MS, 5000L);
    }

    /**
     * ARGB colour behind the screen, null when not set.
     */
    public Integer getScreenColor() {
        // intValue keeps the ARGB bits. For example, a value read as 4278190080 (0xFF000000)
        // becomes -16777216, which is the same colour as an int.
        return optInteger(PREF_SCREEN_COLOR);
    }

    public String getCustomExtraInfo() {
        return str(PREF_CUSTOM_EXTRA_INFO, "");
    }

    /**
     * In milliseconds.
     */
    public int getTotalClicksUpdateInterval() {
        // 60 * 1000 = 60000 ms, which is one minute, narrowed through integer.
        return integer(PREF_TOTAL_CLICKS_UPDATE_INTERVAL, 60 * 1000);
    }

    public long getWebImageWidgetRefreshPeriodMinutes() {
        return lng(PREF_WEB_IMAGE_REFRESH_MINUTES, 5L);
    }

    // ---- playback and transitions

    public boolean isResumePlaylist() {
        return bool(PREF_RESUME_PLAYLIST, false);
    }

    public boolean isResumeSlideshow() {
        return bool(PREF_RESUME_SLIDESHOW, false);
    }

    public boolean isSchedulePlaylistUpdateOnPlaylistEnd() {
        return bool(PREF_SCHEDULE_PLAYLIST_UPDATE_ON_END, false);
    }

    public boolean isSkipIncompleteSlides() {
        return bool(PREF_SKIP_INCOMPLETE_SLIDES, true);
    }

    public boolean isSkipIncompleteSlidesNotify() {
        return bool(PREF_SKIP_INCOMPLETE_SLIDES_NOTIFY, false);
    }

    public boolean isSkipSlideshowIncompleteSlides() {
        // A separate flag from isSkipIncompleteSlides, so the two can differ. Both default to
        // true.
        return bool(PREF_SKIP_SLIDESHOW_INCOMPLETE_SLIDES, true);
    }

    public boolean isSlideshowTransitionEnabled() {
        return bool(PREF_SLIDESHOW_TRANSITION_ENABLED, true);
    }

    public String getPlaylistItemsTransitionType() {
        // "Default" is returned as plain text. This class does not turn it into a TransitionType.
        return str(PREF_PLAYLIST_ITEMS_TRANSITION_TYPE, "Default");
    }

    /**
     * Transition set for items started by the given event type (a TransitionType name and a
     * duration in ms under the event type's keys), null when none is set.
     */
    public TransitionConf getEventTransitionConf(String eventType) {
        // Keys are the prefix plus the event type: an event type T reads eventTransitionType.T and
        // eventTransitionDuration.T.
        String type = str(PREF_EVENT_TRANSITION_TYPE + eventType, null);
        // -1 marks an unset duration, so a stored 0 still counts as set and is applied.
        long duration = lng(PREF_EVENT_TRANSITION_DURATION + eventType, -1L);
        // Returns null only when neither key gives a value. Either one alone is enough to build a
        // conf.
        if (StringUtils.isBlank(type) && duration < 0) {
            return null;
        }
        TransitionConf.Builder builder = TransitionConf.builder();
        if (StringUtils.isNotBlank(type)) {
            // The stored name goes to TransitionType.valueOf unchanged, so its spelling and case
            // must match a constant name exactly.
            builder.setTransitionType(TransitionType.valueOf(type));
        }
        if (duration >= 0) {
            // A field left unset keeps whatever default the builder has.
            builder.setDuration(duration);
        }
        return builder.build();
    }

    public boolean isVideoTransitionWaitInit() {
        return bool(PREF_VIDEO_TRANSITION_WAIT_INIT, true);
    }

    /**
     * In milliseconds.
     */
    public long videoTransitionDuration() {
        return lng(PREF_VIDEO_TRANSITION_DURATION, 500L);
    }

    public int videoTransitionCompDelay() {
        return integer(PREF_VIDEO_TRANSITION_COMP_DELAY, 0);
    }

    public int videoTransitionCompCount() {
        return integer(PREF_VIDEO_TRANSITION_COMP_COUNT, 0);
    }

    public boolean videoTransitionCompAuto() {
        return bool(PREF_VIDEO_TRANSITION_COMP_AUTO, false);
    }

    public boolean getPrefResetNextItemCountdown() {
        return bool(PREF_RESET_NEXT_ITEM_COUNTDOWN, false);
    }

    // ---- touch and input

    public boolean isLaunchOnSwipe() {
        return bool(PREF_LAUNCH_ON_SWIPE, false);
    }

    public String getLaunchOnSwipeAppPackage() {
        return str(PREF_LAUNCH_ON_SWIPE_APP_PACKAGE, "");
    }

    public String getLaunchOnSwipeAppExtra() {
        return str(PREF_LAUNCH_ON_SWIPE_APP_EXTRA, "");
    }

    public boolean isLaunchOnTouch() {
        return bool(PREF_LAUNCH_ON_TOUCH, false);
    }

    public String getLaunchOnTouchAppPackage() {
        return str(PREF_LAUNCH_ON_TOUCH_APP_PACKAGE, "");
    }

    public String getLaunchOnTouchAppExtra() {
        return str(PREF_LAUNCH_ON_TOUCH_APP_EXTRA, "");
    }

    public boolean isNavigateOnTouch() {
        return bool(PREF_NAVIGATE_ON_TOUCH, false);
    }

    public boolean isStopOnTouch() {
        return bool(PREF_STOP_ON_TOUCH, false);
    }

    public boolean isUseRfIdReader() {
        return bool(PREF_USE_RFID_READER, false);
    }

    public boolean isUsbDevicePermissionGranted(int vendorId, int productId) {
        // Read straight from the property store, as saveUsbDevicePermissionDevice writes it, so
        // both use the same set.
        Set<String> devices = prefs().getStringSet(PREF_USB_PERMISSION_DEVICES, null);
        // Entries are decimal "vendorId:productId". For example, vendor 1234 with product 5678
        // matches "1234:5678". A missing set means no device has been granted.
        return devices != null && devices.contains(vendorId + ":" + productId);
    }

    public void saveUsbDevicePermissionDevice(int vendorId, int productId) {
        Set<String> stored = prefs().getStringSet(PREF_USB_PERMISSION_DEVICES, null);
        // Copies into a new set instead of adding to the one returned, because a set read from
        // SharedPreferences must not be changed in place. The fresh instance is what gets stored.
        Set<String> devices = new java.util.LinkedHashSet<>();
        if (stored != null) {
            devices.addAll(stored);
        }
        // Adding an entry that is already there leaves the set the same, but the set is still
        // written back.
        devices.add(vendorId + ":" + productId);
        prefs().putStringSet(PREF_USB_PERMISSION_DEVICES, devices);
    }

    // ---- integrations

    public boolean isControlTv() {
        return bool(PREF_CONTROL_TV, false);
    }

    public String getControlTvIp() {
        return str(PREF_CONTROL_TV_IP, "");
    }

    public String getControlTvVendor() {
        return str(PREF_CONTROL_TV_VENDOR, "Samsung");
    }

    public int getControlTvVolumeLevel() {
        return integer(PREF_CONTROL_TV_VOLUME_LEVEL, -1);
    }

    /**
     * In seconds.
     */
    public long getControlTvCheckFrequency() {
        return lng(PREF_CONTROL_TV_CHECK_FREQUENCY, 60L);
    }

    public boolean isControlTvEnsureHdmi1() {
        return bool(PREF_CONTROL_TV_ENSURE_HDMI1, false);
    }

    public boolean isUseExternalCamera() {
        return bool(PREF_USE_EXTERNAL_CAMERA, false);
    }

    public String getCameraVendor() {
        // Null rather than empty when unset, unlike most string getters here, because str passes
        // the null default through.
        return str(PREF_CAMERA_VENDOR, null);
    }

    public String getExternalCameraIP() {
        return str(PREF_EXTERNAL_CAMERA_IP, "");
    }

    public boolean isSonyInferenceDesired() {
        return bool(PREF_SONY_INFERENCE_DESIRED, false);
    }

    public String getSonyDeviceId() {
        return str(PREF_SONY_DEVICE_ID, "");
    }

    public String getSonyClientId() {
        return str(PREF_SONY_CLIENT_ID, "");
    }

    public String getSonyClientSecret() {
        return str(PREF_SONY_CLIENT_SECRET, "");
    }

    public String getSonyHostIp() {
        return str(PREF_SONY_HOST_IP, "");
    }

    /**
     * Base URL of the camera vendor's console, null when not configured.
     */
    public String getSonyConsoleBase() {
        return str(PREF_SONY_CONSOLE_BASE, null);
    }

    public boolean isUseCustomExternalEventsTransmitter() {
        return bool(PREF_USE_CUSTOM_EXTERNAL_EVENTS, false);
    }

    public String getExternalEventTransmitterIP() {
        // Empty when unset, like the other integration hosts, keys and ids below. Whether empty
        // means disabled is up to the callers.
        return str(PREF_EXTERNAL_EVENT_TRANSMITTER_IP, "");
    }

    public boolean isPrefUseRemoteEventsIntegration() {
        return bool(PREF_USE_REMOTE_EVENTS, false);
    }

    public String getPrefIotRemoteEventPrefix() {
        return str(PREF_IOT_REMOTE_EVENT_PREFIX, "");
    }

    public String getPrefRemoteEventScreenPropertyChildName() {
        return str(PREF_REMOTE_EVENT_SCREEN_PROPERTY_CHILD, "");
    }

    public String getPrefRemoteEventsApiKey() {
        return str(PREF_REMOTE_EVENTS_API_KEY, "");
    }

    public String getPrefRemoteEventsApiUrl() {
        return str(PREF_REMOTE_EVENTS_API_URL, "");
    }

    public boolean isUsePricerIntegration() {
        return bool(PREF_USE_PRICER_INTEGRATION, false);
    }

    public boolean isUsePricerLocalIntegration() {
        return bool(PREF_USE_PRICER_LOCAL_INTEGRATION, false);
    }

    public boolean isUsePricerServerIntegration() {
        return bool(PREF_USE_PRICER_SERVER_INTEGRATION, false);
    }

    public String getPricerIntegrationHost() {
        return str(PREF_PRICER_INTEGRATION_HOST, "");
    }

    public boolean isUseServerEvents() {
        return bool(PREF_USE_SERVER_EVENTS, false);
    }

    public String getServerEventsChannelId() {
        return str(PREF_SERVER_EVENTS_CHANNEL_ID, "");
    }

    public boolean isUseBasicAuth() {
        return bool(PREF_USE_BASIC_AUTH, false);
    }

    public String getBasicAuthLogin() {
        return str(PREF_BASIC_AUTH_LOGIN, "");
    }

    public String getBasicAuthPassword() {
        return str(PREF_BASIC_AUTH_PASSWORD, "");
    }

    public Integer getPrefNexmosphereVendorId() {
        // Null when unset, because optInteger passes no default. The product id getter below works
        // the same way.
        return optInteger(PREF_NEXMOSPHERE_VENDOR_ID);
    }

    public Integer getPrefNexmosphereProductId() {
        return optInteger(PREF_NEXMOSPHERE_PRODUCT_ID);
    }

    // an unset id is -1, which no USB device has
    public Integer getPrefSerialEventsVendorId() {
        // The int from integer is boxed, so unlike the two Nexmosphere getters above, this never
        // returns null.
        return integer(PREF_SERIAL_EVENTS_VENDOR_ID, -1);
    }

    public Integer getPrefSerialEventsProductId() {
        return integer(PREF_SERIAL_EVENTS_PRODUCT_ID, -1);
    }

    // ---- thermometer

    public boolean getPrefThermometerEventsEnabled() {
        return bool(PREF_THERMOMETER_ENABLED, false);
    }

    public String getPrefThermometerEventsPrefix() {
        return str(PREF_THERMOMETER_PREFIX, "");
    }

    public float getPrefThermometerEventsFeverThreshold() {
        // Float defaults of 37.5 here and 30 for the reading threshold. The two are read
        // separately and not compared.
        return flt(PREF_THERMOMETER_FEVER_THRESHOLD, 37.5f);
    }

    public float getPrefThermometerEventsReadingThreshold() {
        return flt(PREF_THERMOMETER_READING_THRESHOLD, 30f);
    }

    /**
     * In seconds.
     */
    public int getPrefThermometerEventsPause() {
        return integer(PREF_THERMOMETER_EVENTS_PAUSE, 5);
    }

    // ---- web server and web view

    public boolean getPrefWebServerEnabled() {
        return bool(PREF_WEB_SERVER_ENABLED, false);
    }

    public int getPrefWebServerPort() {
        // Port 8080 by default, which differs from the manage console's default of 8090.
        return integer(PREF_WEB_SERVER_PORT, 8080);
    }

    public int getPrefWebServerCounter() {
        return integer(PREF_WEB_SERVER_COUNTER, 0);
    }

    public String getPrefWebServerCounterGoParam() {
        // Default parameter names are "go", "stop" and "counter", each overridable by its own key.
        return str(PREF_WEB_SERVER_COUNTER_GO_PARAM, "go");
    }

    public String getPrefWebServerCounterStopParam() {
        return str(PREF_WEB_SERVER_COUNTER_STOP_PARAM, "stop");
    }

    public String getPrefWebServerCounterParam() {
        return str(PREF_WEB_SERVER_COUNTER_PARAM, "counter");
    }

    public boolean getPrefWebServerUseLocalPropertiesDefaultEnabled() {
        return bool(PREF_WEB_SERVER_USE_LOCAL_PROPERTIES, false);
    }

    public boolean getPrefUseLocalProperties() {
        return bool(PREF_USE_LOCAL_PROPERTIES, false);
    }

    public boolean getPrefWebViewTrustAllSSL() {
        return bool(PREF_WEBVIEW_TRUST_ALL_SSL, false);
    }

    public String getPrefWebViewCustomUserAgent() {
        return str(PREF_WEBVIEW_CUSTOM_USER_AGENT, "");
    }

    public boolean isWebViewDebugEnabled() {
        return bool(PREF_WEBVIEW_DEBUG, false);
    }

    public boolean isWebViewSyncLoad() {
        return bool(PREF_WEBVIEW_SYNC_LOAD, false);
    }

    public boolean isDisableWebPageEvents() {
        return bool(PREF_DISABLE_WEBPAGE_EVENTS, false);
    }

    public boolean isDisableWebViewOverlay() {
        return bool(PREF_DISABLE_WEBVIEW_OVERLAY, false);
    }

    // ---- upgrade

    /**
     * "off" (entry 0 of the settings list) or the version channel to upgrade to.
     */
    public String getUpgradeVersion() {
        return str(PREF_UPGRADE_VERSION, "off");
    }

    public String getStaticUpgradeServer() {
        // Empty when unset. The two file getters below use it as a prefix.
        return str(PREF_STATIC_UPGRADE_SERVER, "");
    }

    public String getStaticUpgradeVersionsFile() {
        // The default is built by plain concatenation, so the server value needs its own trailing
        // separator: "s/" gives "s/versions.json", and an unset server gives just "versions.json".
        // The server is read on every call, even when this key is set.
        return str(PREF_STATIC_UPGRADE_VERSIONS_FILE, getStaticUpgradeServer() + "versions.json");
    }

    public String getStaticUpgradeVersionsSupportFile() {
        // Same concatenation as getStaticUpgradeVersionsFile, with a different file name.
        return str(PREF_STATIC_UPGRADE_VERSIONS_SUPPORT_FILE, getStaticUpgradeServer() + "versions-support.json");
    }
}
