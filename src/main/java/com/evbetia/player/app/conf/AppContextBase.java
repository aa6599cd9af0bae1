/*
 * Central context for a player process: it holds the configuration stores, builds backend URLs
 * from the active environment profile, and starts and stops the background workers that screen
 * playback needs. Startup runs through initConf, which stores the stores and resolves the server
 * URL once, then initInfo, initStorage and initServices. After that, initScreenServices creates
 * the thread and report managers and turns per-feature executors on or off according to
 * SharedStore flags. destroyScreenServices and shutdownAllServices undo this in reverse. Every
 * feature executor is created and shut down through the shared updateManager, so that manager must
 * exist before any feature is initialised.
 */
package com.evbetia.player.app.conf;

import com.evbetia.app.player.tv.TvSettings;
import com.evbetia.app.player.tv.TvSettingsSupervisor;
import com.evbetia.player.app.event.camera.HTTPAudienceProvider;
import com.evbetia.player.app.event.camera.seemetrix.SeemetrixAudienceProvider;
import com.evbetia.player.app.event.camera.sony.ISonyCameraManager;
import com.evbetia.player.app.event.camera.sony.SonyAudienceProvider;
import com.evbetia.player.app.event.camera.trumedia.TruMediaAudienceProvider;
import com.evbetia.player.app.event.custom.CustomEventsProvider;
import com.evbetia.player.app.event.pricer.PricerProvider;
import com.evbetia.player.app.log.FileLogger;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.report.AppReportManager;
import com.evbetia.player.app.report.IReportManager;
import com.evbetia.player.app.service.content.AppContentService;
import com.evbetia.player.app.service.device.IDevicePullingService;
import com.evbetia.player.app.service.device.IScreenChangeCallback;
import com.evbetia.player.app.service.events.AblyClient;
import com.evbetia.player.app.service.events.IServerEventsService;
import com.evbetia.player.app.service.events.ServerEventService;
import com.evbetia.player.app.service.user.AccessService;
import com.evbetia.player.app.service.user.IAccessService;
import com.evbetia.player.app.service.user.UserService;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.propstore.RemoteEventPropertiesStore;
import com.evbetia.player.model.update.IThreadManager;
import com.evbetia.player.model.update.UpdateThreadManager;
import com.evbetia.player.offline.OfflineSupport;
import com.evbetia.player.platform.IOfflineSupport;
import com.evbetia.player.ui.IImageProcessor;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.util.Objects;
import com.evbetia.player.util.Strings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.koin.java.KoinJavaComponent;

/**
 * Implements IScreenChangeCallback with empty handlers, so subclasses that care about screen
 * changes must override onScreenChanged and onEmptyScreenReceived.
 */
public abstract class AppContextBase extends Loggable implements IAppContext, IScreenChangeCallback {

    /**
     * Resolved against the storage directory, not the working directory; both the file logger and
     * unexpected.log write here.
     */
    public final static String FILE_LOGGER_DIRECTORY = "log/app";
    public final static String LOGS_DIRECTORY = "log";

    /**
     * Stays the process working directory until initStorage replaces it, so paths built before
     * that point are relative to ".".
     */
    protected File storageDirectory = new File(".");

    protected final PlayerStatus playerStatus = new PlayerStatus();
    protected SharedStore sharedStore;
    protected IEnvConf appEnvConf;
    protected boolean isMainProcess;
    protected String processLabel = "undefined";

    private IPlayerInfo playerInfo;
    private String fkey;
    private IPropertyStore runtimeStore;
    private EnvProfileConf envProfileConf;
    private PlaySyncClock playClock;
    private RemoteEventPropertiesStore remoteEventPropertiesStore;

    /**
     * Must run before any URL getter or initScreenServices, because those read appEnvConf and
     * sharedStore without null checks.
     */
    public void initConf(SharedStore sharedStore, IPropertyStore runtimeStore, IEnvConf envConf) {
        this.sharedStore = sharedStore;
        this.appEnvConf = envConf;
        this.runtimeStore = runtimeStore;

        // Called only for its side effect: it fills serverUrl, appServerUrl and envProfileConf,
        // which the onboarding URL getters read directly.
        serverUrl(); //initialize serverUrl
    }

    @Override
    public void updatePreferences() {
        // Requires initServices to have run first, since playClock is created there and is not
        // null-checked.
        playClock.enable(sharedStore.isClockSyncMode());
    }

    @Override
    public PlaySyncClock getPlayClock() {
        return playClock;
    }

    /**
     * Creates the user service and clock on each call; only the main process enables the clock
     * here, while initScreenServices enables it in any process that calls it.
     */
    public void initServices() {
        logDebug("initServices");
        userService = new UserService(this);
        playClock = new PlaySyncClock(this);
        if (isMainProcess) {
            playClock.enable(sharedStore.isClockSyncMode());
        }
    }

    public void initStorage(File storageDirectory) {
        this.storageDirectory = storageDirectory;
        // The cache manager is created and initialised only on the first call; later calls change
        // just the directory, and the existing manager keeps whatever it captured at init.
        if (this.cacheManager == null) {
            cacheManager = createCacheManager();
            cacheManager.init(this);
        }
    }

    public void initInfo(IPlayerInfo playerInfo, boolean isMainProcess, String processLabel) {
        this.playerInfo = playerInfo;
        this.isMainProcess = isMainProcess;
        this.processLabel = processLabel;
        // Download and HDMI status tracking is initialised only in the main process; other
        // processes keep them uninitialised.
        if (isMainProcess) {
            getPlayerStatus().getDownloadStatus().init(this);
            getPlayerStatus().getHdmiStatus().init(this);
        }
    }

    @Override
    public synchronized void initScreenServices() {
        logDebug("initScreenServices");
        // Re-applies the clock-sync preference so a restart of screen services picks up a changed
        // setting.
        this.playClock.enable(sharedStore.isClockSyncMode());
        // The thread manager must exist before the feature initialisers below, because each one
        // creates or shuts down its executor through it.
        if(updateManager==null) {
            updateManager = createThreadManager();
            updateManager.init(this);
        }
        // The report manager is kept across destroyScreenServices and is released only by
        // shutdownAllServices, so it is created at most once per full lifecycle.
        if(reportManager==null) {
            this.reportManager = new AppReportManager(this);
            this.reportManager.init(this);
        }

        // Each initialiser reads its own SharedStore flag and either starts its worker or shuts
        // down a running one, so calling this again after a preference change reconciles the
        // running services.
        initExternalCamera();
        initControlTv();
        initExternalCustomEventTransmitter();
        initPricerService();
        initRemoteEventsTransmitter();
        initPlayerEventsService();
    }

    @Override
    public synchronized void startDevicePullingService() {
        // The Koin lazy resolves the pulling service on first getValue; non-main processes never
        // start pulling.
        if (isMainProcess) {
            deviceService.getValue().startScreenKeyPulling(this);
        }
    }

    @Override
    public synchronized void destroyScreenServices() {
        // Nulling the manager makes the next initScreenServices build a fresh one. The feature
        // shutdowns below still call updateManager, so they run only when their executor exists
        // and do not reach a null manager in that path.
        if(updateManager!=null) {
            updateManager.shutdown(this);
            updateManager = null;
            getLogger().info(this,"update manager is stopped");
        }

        shutdownExternalCamera();
        shutdownControlTv();
        shutdownExternalCustomEventTransmitter();
        shutdownPlayerEventService();
    }

    @Override
    public synchronized void shutdownAllServices() {
        destroyScreenServices();
        if(reportManager!=null) {
            reportManager.shutdown();
            reportManager = null;
        }
        // Runs regardless of isMainProcess, even though pulling is only started in the main
        // process.
        deviceService.getValue().stopScreenKeyPulling();
        getLogger().info(this,"report manager is stopped");
        getLogger().close();
    }

    public UpdateThreadManager createThreadManager() {
        return new UpdateThreadManager();
    }

    public IContentCacheManager createCacheManager() {
        return new ContentCacheManager();
    }

    @Override
    public IContentCacheManager getCacheManager() {
        return cacheManager;
    }

    @Override
    public IThreadManager getUpdateManager() {
        return updateManager;
    }

    @Override
    public IReportManager getReportManager() {
        return reportManager;
    }

    @Override
    public boolean isReportingEnabled() {
        // Reporting stays off unless the environment configuration explicitly sets
        // reporting.enabled.
        return appEnvConf.getBool("reporting.enabled", false);
    }

    @Override
    public int getReportInteval() {
        // The default 600000 ms equals ten minutes; the long is narrowed to int by intValue.
        return appEnvConf.getLong("reporting.interval", 600000L).intValue();
    }

    /**
     * Implemented by whatever is loading content, so the loader can ask to stay offline when
     * cached content exists.
     */
    public static interface LoadContext {

        boolean isOfflineIfCacheAvailable();

    }

    @Override
    public SharedStore getSharedStore() {
        return sharedStore;
    }

    @Override
    public RemoteEventPropertiesStore getRemoteEventPropertiesStore() {
        // Built lazily on first request from the cache manager, logger and shared store, so
        // initStorage should have run to supply a non-null cache manager.
        if (remoteEventPropertiesStore == null) {
            remoteEventPropertiesStore = new RemoteEventPropertiesStore(getCacheManager(), getLogger(), getSharedStore());
        }
        return remoteEventPropertiesStore;
    }

    public LoadContext getLoadContext() {
        // The volatile field is read once into a local so the null check and get() act on the same
        // reference; after the referent is collected, the result is null.
        WeakReference<LoadContext> ref = loadContextRef;
        return ref != null ? ref.get() : null;
    }

    public void setLoadContext(LoadContext loadContext) {
        this.loadContextRef = new WeakReference<LoadContext>(loadContext);
    }

    @Override
    public boolean isOfflineIfCacheAvailable() {
        LoadContext loadContext = getLoadContext();
        // Because && binds tighter than ||, this is true when a live load context asks for offline
        // mode, or whenever the current time falls outside the configured connectivity window.
        return loadContext != null && loadContext.isOfflineIfCacheAvailable() ||
                !isUpdateConnectivityEnabled();
    }

    @Override
    public boolean isUpdateConnectivityEnabled() {
        // Connectivity is allowed only while the current time matches the time span stored in
        // SharedStore.
        return getSharedStore().getConnectivityTimeSpan().matchesCurrentTime();
    }

    @Override
    public int getConnectionTimeout() {
        // Fixed at 40000 ms for connecting, separate from the 60000 ms read timeout below.
        return 40 * 1000;
    }

    @Override
    public int getReadTimeout() {
        return 60 * 1000;
    }

    static final String SCREEN_API_VERSION = "v2";

    public static final String HTTPS_PROTOCOL_PREFIX = "https://";
    public static final String HTTP_PROTOCOL_PREFIX = "http://";

    /**
     * Cached results of serverUrl(); both stay null until its first call.
     */
    String serverUrl = null;
    String appServerUrl = null;

    private String ensureHttpsProtocol(String value) {
        if (value.contains(HTTPS_PROTOCOL_PREFIX)) {
            return value;
        }
        return value.replace(HTTP_PROTOCOL_PREFIX, HTTPS_PROTOCOL_PREFIX);
    }

    /**
     * Recomputes only when nothing is cached yet or the profile configuration no longer equals the
     * stored one; otherwise it returns the cached URL without reading any configuration keys.
     */
    public String serverUrl() {
        final EnvProfileConf newConfig = appEnvConf.getProfileConf();
        // The short-circuit on serverUrl==null keeps envProfileConf from being dereferenced before
        // it has been set.
        if (serverUrl==null || !envProfileConf.equals(newConfig)) {
            envProfileConf = newConfig;
            String confKey = null;
            // A CUSTOM profile takes the URL directly from the profile; DEV and TEST map to their
            // own keys, and any other profile uses the app key.
            if (envProfileConf.envProfile == EnvProfileConf.EnvProfile.CUSTOM) {
                serverUrl = envProfileConf.customContentUrl;
            } else {
                switch (envProfileConf.envProfile) {
                    case DEV:
                        confKey = "signage.backend.dev";
                        break;
                    case TEST:
                        confKey = "signage.backend.test";
                        break;
                    default:
                        confKey = "signage.backend.app";
                        break;
                }
                // The plain URL is read first; the SSL key for the same profile is chosen in the
                // following switch, even for CUSTOM, which falls to the default app key.
                serverUrl = appEnvConf.getString(confKey, "http://backend.example");
            }

            switch (envProfileConf.envProfile) {
                case DEV:
                    confKey = "signage.backend.dev.ssl";
                    break;
                case TEST:
                    confKey = "signage.backend.test.ssl";
                    break;
                default:
                    confKey = "signage.backend.app.ssl";
                    break;
            }
            appServerUrl = appEnvConf.getString(confKey, "https://backend.example");
            // A blank SSL URL falls back to the main server URL, so appServerUrl is never left
            // empty while serverUrl has a value.
            if (StringUtils.isBlank(appServerUrl)) {
                appServerUrl = serverUrl;
            }
            serverUrl = ensureHttpsProtocol(serverUrl);
            appServerUrl = ensureHttpsProtocol(appServerUrl);

            serverUrl = addSlash(serverUrl);
            appServerUrl = addSlash(appServerUrl);
        }
        return serverUrl;
    }

    @Override
    public String getOnboardingServerUrl() {
        // Reads envProfileConf as last cached by serverUrl() rather than the current profile, so
        // it reflects the most recent URL resolution. An empty string means no onboarding URL is
        // configured.
        if(envProfileConf.envProfile == EnvProfileConf.EnvProfile.DEV){
            return appEnvConf.getString("dev.signage.backend.onboarding", "");
        } else if(envProfileConf.envProfile == EnvProfileConf.EnvProfile.TEST){
            return appEnvConf.getString("test.signage.backend.onboarding", "");
        }else{
            return appEnvConf.getString("signage.backend.onboarding", "");
        }
    }

    @Override
    public String getOnboardingWebSocketServerUrl() {
        if(envProfileConf.envProfile == EnvProfileConf.EnvProfile.DEV){
            return appEnvConf.getString("dev.signage.backend.websocket.onboarding", "");
        } else if(envProfileConf.envProfile == EnvProfileConf.EnvProfile.TEST){
            return appEnvConf.getString("test.signage.backend.websocket.onboarding", "");
        }else{
            return appEnvConf.getString("signage.backend.websocket.onboarding", "");
        }
    }

    /**
     * Plain flag with no synchronisation; callers set and read it to mark that remote
     * configuration has been applied.
     */
    private boolean remoteConfigUpdated;

    @Override
    public void setRemoteConfigUpdated(boolean updated) {
        this.remoteConfigUpdated = updated;
    }

    @Override
    public boolean isRemoteConfigUpdated() {
        return remoteConfigUpdated;
    }

    private String addSlash(String url) {
        // Adds a slash only when missing, so "x/" stays "x/" and never becomes "x//".
        return url.endsWith("/") ? url : (url + "/");
    }

    @Override
    public String staticMediaUrl() {
        // The SSL key wins when present; otherwise the plain key, or its default, is used. The
        // result is then forced to HTTPS and slash-terminated.
        String url = appEnvConf.getString("static.media.server", "http://static.backend.example/");
        url = appEnvConf.getString("static.media.server.ssl", url);
        url = ensureHttpsProtocol(url);
        if (!url.endsWith("/")) {
            url += "/";
        }

        return url;
    }

    @Override
    public String getServerUrl(String postfix) {
        return postfix != null ? serverUrl() + postfix : serverUrl();
    }

    @Override
    public String getAppServerUrl(String postfix) {
        // Called for its side effect of refreshing appServerUrl when the profile has changed,
        // since appServerUrl has no getter of its own.
        serverUrl();
        return postfix != null ? appServerUrl + postfix : appServerUrl;
    }

    @Override
    public String getScreenUrl(String screenKey) {
        return serverUrl() + "PlayerBackend/screen/screen/" + screenKey;
    }

    @Override
    public String getScreenPlaylistUrl(String screenKey) {
        // Produces a query string of the form ...playlistItems/KEY?apiv2.
        return serverUrl() + "PlayerBackend/screen/playlistItems/" + screenKey
                + "?api" + SCREEN_API_VERSION;
    }

    @Override
    public String getCreativeUrl(String creative) {
        return serverUrl() + "PlayerBackend/creative/get/" + creative;
    }

    @Override
    public String getContentUrl(String contentKey) {
        return serverUrl() + "PlayerBackend/creative/getcontent/" + contentKey;
    }

    @Override
    public String getPlayerConfUrl(String playerConfKey) {
        return serverUrl() + "PlayerBackend/playerConf/get/" + playerConfKey;
    }

    @Override
    public String getDeviceEndpointUrl(String endpointName) {
        // The endpoint name is appended directly after "device" with no separator, so callers pass
        // it with its own leading slash, e.g. "/status" gives .../device/status.
        return getDevicesUrl() + "DevicesService/api/player/device" + endpointName;
    }

    @Override
    public String getMediaReportUrl() {
        String url = appEnvConf.getString("signage.backend.report", "http://collector.backend.example");
        return ensureHttpsProtocol(url);
    }

    private String getDevicesUrl() {
        // Unlike the report URLs, the devices base is slash-terminated because a path is appended
        // to it.
        String url = appEnvConf.getString("signage.backend.devices.ssl", "http://host1.devices.backend.example");
        return addSlash(ensureHttpsProtocol(url));
    }

    @Override
    public String getMonitorReportUrl() {
        String url = appEnvConf.getString("signage.backend.monitor", "http://collector.backend.example");
        return ensureHttpsProtocol(url);
    }

    @Override
    public String getBugReportUrl() {
        String url = appEnvConf.getString("signage.backend.bugreport", "https://reports.backend.example");
        return ensureHttpsProtocol(url);
    }

    @Override
    public String getAnalyticsServerUrl() {
        // Reads the profile fresh on each call instead of using the cached envProfileConf, and
        // adds no trailing slash.
        EnvProfileConf serverConfig = appEnvConf.getProfileConf();
        final String analyticsServerUrl;
        if (serverConfig.envProfile == EnvProfileConf.EnvProfile.CUSTOM) {
            analyticsServerUrl = serverConfig.customContentUrl;
        } else {
            analyticsServerUrl = appEnvConf.getString("signage.backend.analytics", "http://backend.example");
        }
        return ensureHttpsProtocol(analyticsServerUrl);
    }

    @Override
    public String getQueueServerUrl() {
        String queueServerUrl = appEnvConf.getString("signage.queue.server", "https://queue.backend.example");
        return ensureHttpsProtocol(queueServerUrl);
    }

    @Override
    public String getSafeMessage(String message) {
        // Each match of the listed patterns in the message is replaced with "signage"; a null
        // message returns null.
        return message!=null ? message.replaceAll("(acmeplayer)|(203.0.113.10)|(203.0.113.11)", "signage") : null;
    }

    @Override
    public PlayerStatus getPlayerStatus() {
        return playerStatus;
    }

    @Override
    public IPlayerInfo getPlayerInfo() {
        return playerInfo;
    }


    @Override
    public boolean isMainProcess() {
        return isMainProcess;
    }

    @Override
    public String getProcessLabel() {
        return processLabel;
    }

    @Override
    public int getScreenUpdateInterval() {
        // The store holds the frequency in minutes as a float, e.g. 0.5 gives 0.5 * 60 * 1000 =
        // 30000 ms; the cast truncates toward zero.
        return (int) (getSharedStore().getScreenSyncFrequency() * 60f * 1000);
    }

    @Override
    public long getQueueUpdateIntervalMs() {
        return getSharedStore().getQueueSyncFrequencyMs();
    }

    @Override
    public File getStorageDirectory() {
        return storageDirectory;
    }

    @Override
    public File getCacheDirectory() {
        // Always a fresh File under the current storage directory, so it follows later initStorage
        // calls.
        return new File(storageDirectory, "cache");
    }

    @Override
    public IEnvConf getEnvConf() {
        return appEnvConf;
    }

    @Override
    public String getFetchKey(int[] data){
        // Computed once and cached, so the data array passed on later calls is ignored.
        if(fkey==null){
            String encoded = getEnvConf().getConfString("FKEY", null);
            // The configured value is base64-decoded to bytes before being unmasked.
            byte[] decoded = Strings.base64Decode(encoded);
            char[] chars = new char[decoded.length];
            for (int idx = 0; idx<chars.length; idx++) {
                int x = (decoded[idx])&0xFF;
                // Each byte, read as 0..255, is XORed with the data array cycled by index; with a
                // three-element array, byte 4 uses data[1].
                chars[idx] = (char) (x^data[idx % data.length]);
            }
            this.fkey = new String(chars);
        }
        return fkey;
    }

    @Override
    public IPropertyStore getPlayerStore() {
        return runtimeStore;
    }

    /**
     * Both services are resolved through Koin only on their first getValue call, not when this
     * object is constructed.
     */
    private final Lazy<IDevicePullingService> deviceService = KoinJavaComponent.inject(IDevicePullingService.class);
    private final Lazy<ISonyCameraManager> sonyCameraManager = KoinJavaComponent.inject(ISonyCameraManager.class);

    protected UserService userService;

    @Override
    public UserService getUserService() {
        return userService;
    }

    @Override
    public void onScreenChanged() {
    }

    @Override
    public void onEmptyScreenReceived() {
    }

    @Override
    public IAccessService getAccessService() {
        return accessService;
    }

    @Override
    public AppContentService createAppContentService() {
        return new AppContentService(this);
    }


    @Override
    public void extractResource(String inPath, File outFile) throws IOException {
        // The stream comes from getResource; a null result becomes an IOException, so a missing
        // resource never produces an empty output file.
        InputStream in = getResource(inPath);
        try {
            if (in == null) {
                throw new IOException("resource " + inPath + " does not exist");
            }
            FileUtils.copyInputStreamToFile(in, outFile);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                    // A failure while closing is printed and swallowed, so it cannot mask the copy
                    // result or an earlier exception.
                    ex.printStackTrace();
                }
            }
        }
    }

    public ILogger createFileLogger(File storageRoot, SharedStore sharedStore, boolean instantFlush, String logName) {
        // Log settings such as the debug flag, total size and file count are read from the store
        // once, when the logger is created.
        return new FileLogger(new File(storageRoot, FILE_LOGGER_DIRECTORY), sharedStore.isLogDebug(),
                sharedStore.getLogTotalSize(), sharedStore.getLogFilesCount(), instantFlush, logName);
    }

    @Override
    public void reportUnexpectedError(IView currentView, String message, Throwable throwable) {
        try {
            logError(message, throwable);
            // The on-screen notice appears only when notifications are enabled; the file log below
            // is written in every case.
            if (getSharedStore().isNotifyOn()) {
                // opaque red
                displaySystemMessage(currentView, message + " /" + throwable + "/", 0xFFFF0000);
            }
            // mkdirs makes sure the log directory exists before the FileWriter opens the file.
            File logFileDir = new File(storageDirectory, FILE_LOGGER_DIRECTORY);
            logFileDir.mkdirs();
            final File logFile = new File(logFileDir, "unexpected.log");
            final StringWriter log = new StringWriter();
            log.write("[");
            log.write(FastDateFormat.getInstance("dd/MM/yy hh:mm:ss.SSS").format(new Date()));
            log.write("] ");
            log.write(message);
            log.write('\n');
            throwable.printStackTrace(new PrintWriter(log));

            // Once the file exceeds 128 * 1024 = 131072 bytes, it is overwritten instead of
            // appended to, which keeps its size bounded to roughly one entry beyond that limit.
            boolean truncate = logFile.exists() && logFile.length() > 128 * 1024;
            try (FileWriter fw = new FileWriter(logFile, !truncate)) {
                fw.write(log.toString());
            }
        } catch (Throwable th) {
            // Any failure while reporting, including a null throwable, is passed to the logger's
            // wtf so error reporting itself never throws.
            getLogger().wtf(this, message, th);
        }
    }

    String uaString = null;

    @Override
    public String getUserAgentString() {
        // Built once and cached; later changes to player info or branding do not alter it.
        if (uaString == null) {
            IPlayerInfo playerInfo = getPlayerInfo();
            StringBuilder uaStr = new StringBuilder();
            IEnvConf envConf = getEnvConf();
            // A brandless environment uses a generic product token; otherwise the branded token is
            // used.
            if (envConf.isBrandless()) {
                uaStr.append("GenericPlayer");
            } else {
                uaStr.append("AcmePlayer");
            }
            // The result has the form Product/version (os;osVersion) type brand.
            uaStr.append('/')
                    .append(playerInfo.getPlayerVersion())
                    .append(" (")
                    .append(playerInfo.getOsName())
                    .append(';')
                    .append(playerInfo.getOsVersion())
                    .append(") ")
                    .append(playerInfo.getPlayerType())
                    .append(' ')
                    .append(playerInfo.getPlayerBrand());
            uaString = uaStr.toString();
        }
        return uaString;
    }

    /**
     * Runs when screen services start; it reconciles the camera executor with the current enable
     * flag and vendor.
     */
    private void initExternalCamera() {
        final boolean useExternalCamera = sharedStore.isUseExternalCamera();
        final String vendor = sharedStore.getCameraVendor();

        getLogger().info(this, "initExternalCamera: useExternalCamera=" + useExternalCamera + ", vendor=" + vendor);

        // If external camera support is enabled, schedule the audience provider of the selected vendor.
        if (useExternalCamera) {
            // Restart service if the camera vendor changed.
            if (!Objects.equal(currentCameraVendor, sharedStore.getCameraVendor()) &&
                    cameraExecutorService != null &&
                    !cameraExecutorService.isShutdown()) {

                // Stopping the old executor here makes the following check see it as shut down, so
                // a provider for the new vendor is scheduled.
                updateManager.shutdownExecutor(cameraExecutorService, 0L);
            }
            // A running executor for an unchanged vendor is left alone, so repeated calls do not
            // stack polling tasks.
            if (cameraExecutorService == null ||
                    cameraExecutorService.isShutdown()) {

                final HTTPAudienceProvider audience = getAudienceProvider();
                if (audience != null) {
                    cameraExecutorService = updateManager.createSingleThreadExecutor("camera", 1);
                    // The provider first runs after 1000 ms and then 500 ms after each previous
                    // run ends.
                    cameraExecutorService.scheduleWithFixedDelay(audience, 1000L, 500L, TimeUnit.MILLISECONDS);
                    getLogger().info(this, "initExternalCamera: scheduled provider=" + audience.getClass().getSimpleName());

                    // For Sony: start the camera manager on the same camera executor.
                    if ("Sony".equalsIgnoreCase(vendor) && sharedStore.isSonyInferenceDesired()) {
                        try {
                            // Runs on the same single-thread executor as the polling, so the
                            // manager start and the provider polls never overlap. Errors from the
                            // start, or from a rejected submission, are ignored. The vendor test
                            // ignores case, but a provider exists only for the exact spelling
                            // "Sony", so this step is reached only with that spelling.
                            cameraExecutorService.execute(() -> {
                                try {
                                    sonyCameraManager.getValue().start();
                                } catch (Throwable ignored) { }
                            });
                        } catch (Throwable ignored) { }
                    }
                } else {
                    getLogger().warn(this, "initExternalCamera: no provider for vendor=" + vendor);
                }
            }
        } else {
            if (cameraExecutorService != null &&
                    !cameraExecutorService.isShutdown()) {

                updateManager.shutdownExecutor(cameraExecutorService, 0L);
            }
        }
    }

    private void initControlTv() {
        // A running TV supervisor is always stopped first, so every call restarts it with the
        // current frequency.
        if (controlTvExecutorService != null &&
            !controlTvExecutorService.isShutdown()) {
            updateManager.shutdownExecutor(controlTvExecutorService, 0L);
        }

        if (sharedStore.isControlTv()) {
            final TvSettingsSupervisor tvSupervisor = TvSettings.createTvSupervisor(this);
            // When no supervisor can be created for this device, TV control stays off; any earlier
            // executor has already been shut down above.
            if (tvSupervisor == null) {
                return;
            }
            controlTvExecutorService = updateManager.createSingleThreadExecutor("controlTv", 1);
            // Unlike the camera, this uses a fixed rate: the first check comes after 1 s, then one
            // every getControlTvCheckFrequency seconds.
            controlTvExecutorService.scheduleAtFixedRate(tvSupervisor,
                    1, sharedStore.getControlTvCheckFrequency(), TimeUnit.SECONDS);
        }
    }

    private void initExternalCustomEventTransmitter() {
        if (sharedStore.isUseCustomExternalEventsTransmitter()) {
            // A running transmitter is kept; a new provider is created only when none exists or
            // the previous executor was shut down.
            if (customExternalEventTransmitterExecutorService == null ||
                    customExternalEventTransmitterExecutorService.isShutdown()) {
                final CustomEventsProvider customExternalEventsProvider = new CustomEventsProvider();
                customExternalEventTransmitterExecutorService =
                        updateManager.createSingleThreadExecutor("customExternalEvents", 1);
                // Starts after 1000 ms with 500 ms between the end of one run and the start of the
                // next.
                customExternalEventTransmitterExecutorService.scheduleWithFixedDelay(
                        customExternalEventsProvider, 1000L, 500L, TimeUnit.MILLISECONDS);
            }
        } else {
            if (customExternalEventTransmitterExecutorService != null &&
                    !customExternalEventTransmitterExecutorService.isShutdown()) {

                updateManager.shutdownExecutor(customExternalEventTransmitterExecutorService, 0L);
            }
        }
    }

    private void initPricerService() {
        if (sharedStore.isUsePricerIntegration()) {
            // Same reuse rule as the other executors; the provider receives this context and is
            // polled every 500 ms after a 1000 ms delay.
            if (pricerExecutorService == null || pricerExecutorService.isShutdown()) {
                logInfo("AppContextBase - initPricerService - scheduleWithFixedDelay");
                final PricerProvider pricerProvider = new PricerProvider(this);
                pricerExecutorService =
                        updateManager.createSingleThreadExecutor("pricerIntegration", 1);
                pricerExecutorService.scheduleWithFixedDelay(pricerProvider, 1000L, 500L, TimeUnit.MILLISECONDS);
            }
        } else {
            if (pricerExecutorService != null && !pricerExecutorService.isShutdown()) {
                logInfo("AppContextBase - initPricerService - shutdownExecutor");
                updateManager.shutdownExecutor(pricerExecutorService, 0L);
            }
        }
    }

    private void initRemoteEventsTransmitter() {
        getLogger().info(this, "AppContextBase - initRemoteEventsTransmitter - start");
        if (sharedStore.isPrefUseRemoteEventsIntegration()) {
            if (remoteEventsExecutorService == null || remoteEventsExecutorService.isShutdown()) {
                // This path can run through getRemoteEventsExecutor before initScreenServices, so
                // the thread manager is created here if it does not exist yet.
                if (updateManager == null) {
                    updateManager = createThreadManager();
                    updateManager.init(this);
                }
                getLogger().info(this, "AppContextBase - initRemoteEventsTransmitter - init");
                // Only the executor is created and nothing is scheduled; callers obtain it from
                // getRemoteEventsExecutor and submit their own tasks.
                remoteEventsExecutorService = updateManager.createSingleThreadExecutor
                        ("remoteEventsExecutor", 1);
            }
        } else {
            if (remoteEventsExecutorService != null && !remoteEventsExecutorService.isShutdown()) {
                getLogger().info(this, "AppContextBase - initRemoteEventsTransmitter - shutdown");
                updateManager.shutdownExecutor(remoteEventsExecutorService, 0L);
            }
        }
    }

    @Override public ScheduledExecutorService getRemoteEventsExecutor() {
        // Recreates the executor on demand. When the preference is off, the result is the stored
        // executor, which may be null or already shut down.
        if (remoteEventsExecutorService == null || remoteEventsExecutorService.isShutdown()) {
            initRemoteEventsTransmitter();
        }
        return remoteEventsExecutorService;
    }

    private HTTPAudienceProvider getAudienceProvider() {
        HTTPAudienceProvider result;

        // The chosen vendor is recorded even when no provider matches, so initExternalCamera can
        // detect a later vendor change.
        currentCameraVendor = sharedStore.getCameraVendor();
        getLogger().info(this, "getAudienceProvider: vendor=" + currentCameraVendor);
        // Only "Seemetrix", "Sony" and "TruMedia" are matched, case-sensitively. A null or other vendor yields
        // no provider.
        if (currentCameraVendor == null) {
            result = null;
        } else {
            // A switch on a null String would throw, which is why null is handled separately
            // above.
            switch (currentCameraVendor) {
                case "Seemetrix":
                    result = new SeemetrixAudienceProvider();
                    break;
                case "Sony":
                    result = new SonyAudienceProvider();
                    break;
                case TruMediaAudienceProvider.VENDOR:
                    result = new TruMediaAudienceProvider();
                    break;
                default:
                    result = null;
                    break;
            }
        }

        getLogger().info(this, "getAudienceProvider: selected=" + (result==null ? "null" : result.getClass().getSimpleName()));
        return result;
    }

    /**
     * Starts the listening of server events
     */
    private void initPlayerEventsService() {
        // Nothing starts unless server events are enabled and a non-empty channel id is
        // configured; a missing id only logs a warning.
        if (sharedStore.isUseServerEvents()) {
            final String channelId = sharedStore.getServerEventsChannelId();
            if (StringUtils.isEmpty(channelId)) {
                logWarning("Please set channel id for server events");
            } else {
                // The service and its client are created once and reused, so stop and start cycles
                // go through the same instance.
                if (serverEventsService == null) {
                    serverEventsService = new ServerEventService(new AblyClient(this));
                }
                // Started and subscribed on every call, including repeated initScreenServices
                // calls.
                serverEventsService.start();
                serverEventsService.subscribeEvents(channelId);
            }
        }
    }

    private void shutdownExternalCamera() {
        // Acts only while the camera preference is on and an executor exists; the log line is
        // written even if the executor had already stopped.
        if (sharedStore.isUseExternalCamera() && cameraExecutorService != null) {
            if (!cameraExecutorService.isShutdown()) {
                updateManager.shutdownExecutor(cameraExecutorService, 0L);
            }
            getLogger().info(this, "camera service is stopped");
        }
    }

    private void shutdownControlTv() {
        if (sharedStore.isControlTv() && controlTvExecutorService != null) {
            if (!controlTvExecutorService.isShutdown()) {
                updateManager.shutdownExecutor(controlTvExecutorService, 0L);
            }
            getLogger().info(this, "control TV service is stopped");
        }
    }

    private void shutdownExternalCustomEventTransmitter() {
        if (sharedStore.isUseCustomExternalEventsTransmitter() && customExternalEventTransmitterExecutorService != null) {
            if (!customExternalEventTransmitterExecutorService.isShutdown()) {
                updateManager.shutdownExecutor(customExternalEventTransmitterExecutorService, 0L);
            }
            getLogger().info(this, "custom external event transmitter service is stopped");
        }
    }

    private void shutdownPlayerEventService() {
        // Stops the service but keeps the instance, so the next initPlayerEventsService restarts
        // the same object.
        if (serverEventsService != null) {
            serverEventsService.stop();
        }
    }

    private String currentCameraVendor = null;

    /**
     * Created during construction with this context, before any init method has run.
     */
    private final IAccessService accessService = new AccessService(this);

    /**
     * Holds the load context weakly, so this context never keeps a finished loader alive.
     */
    private volatile WeakReference<LoadContext> loadContextRef = null;

    protected AppReportManager reportManager;
    private IContentCacheManager cacheManager;
    protected UpdateThreadManager updateManager;
    private ScheduledExecutorService cameraExecutorService;
    private ScheduledExecutorService controlTvExecutorService;
    private ScheduledExecutorService customExternalEventTransmitterExecutorService;
    private ScheduledExecutorService remoteEventsExecutorService;
    private ScheduledExecutorService pricerExecutorService;
    private IServerEventsService serverEventsService;

    /**
     * Assigned by a field initialiser, so it is computed during construction and is fixed for the
     * object's lifetime.
     */
    final IOfflineSupport offlineSupport = createOfflineSupport();

    public IOfflineSupport createOfflineSupport() {
        try {
            // Instantiated reflectively; any failure, including errors raised while loading the
            // class, yields null instead of propagating.
            IOfflineSupport offlineSupport = (IOfflineSupport) OfflineSupport.class.newInstance();
            logInfo("offline import: supported");
            return offlineSupport;
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    public IOfflineSupport getOfflineSupport() {
        // A null result is returned to the caller after the warning, so callers must check for it.
        if (offlineSupport == null) {
            logWarning("offline support is not available in this product version");
        }
        return offlineSupport;
    }

    @Override
    public String getPlaybackScreenKey() {
        SharedStore sharedStore = getSharedStore();
        String result = sharedStore.getScreenKey();
        // The stored screen key is returned unless embed mode is on, the player works offline,
        // offline support exists and that support reports a non-blank offline key.
        if (sharedStore.isEmbedModeOn()) {
            // If embed mode is on without offline work, the blue notice is displayed on every call
            // and the regular key is returned.
            if (sharedStore.isWorkingOffline()) {
                IOfflineSupport offlineSupport = getOfflineSupport();
                if (offlineSupport != null) {
                    String offlinePlaylistDir = IOfflineSupport.OfflineSettings.getImportDirectory(this);
                    String offlineScreenKey = offlineSupport.getOfflineScreenKey(this);
                    if (StringUtils.isNotBlank(offlineScreenKey)) {
                        if (isLogDebug()) {
                            logDebug(String.format("offline embed mode: import directory %s, offline key %s", offlinePlaylistDir, offlineScreenKey));
                        }
                        result = offlineScreenKey;
                    } else {
                        logDebug("embed mode offline is disabled");
                    }
                }
            } else {
                // opaque blue
                displaySystemMessage(null, "Embed mode is on but work offline is not enabled, playing regular content", 0xFF0000FF);
            }
        }
        return result;
    }

    @Override
    public IImageProcessor getImageProcessor() {
        // No image processor is provided here; callers receive null unless a subclass overrides
        // this.
        return null;
    }

}
