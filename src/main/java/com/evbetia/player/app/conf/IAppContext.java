/*
 * Declares the platform-neutral services the player relies on: network timeouts and intervals,
 * server URL builders, cache and storage locations, bundled resources, logging, the synchronized
 * play clock, environment configuration, named property stores, diagnostics switches and UI-thread
 * scheduling. The two default message-display builders route output to displaySystemMessage, so an
 * implementation provides that one method and gets both displays. PlaySyncClock relies on this
 * context for its logger, property store, shared store and system messages.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.log.MessageDisplay;
import com.evbetia.player.app.service.sound.ISoundService;
import com.evbetia.player.app.status.hdmi.HdmiState;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.platform.IOfflineSupport;
import com.evbetia.player.ui.IImageProcessor;
import com.evbetia.player.ui.view.IView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface IAppContext extends IDependenciesProvider {

    /**
     * Timeout for getting update status from the server
     */
    public int getConnectionTimeout();

    /**
     * Timeout for getting update status from the server
     */
    public int getReadTimeout();

    int getReportInteval();

    /**
     * Screen update interval
     */
    public int getScreenUpdateInterval();

    long getQueueUpdateIntervalMs();

    public ISoundService getSoundService();

    public boolean isUpdateConnectivityEnabled();

    public boolean isReportingEnabled();

    public String getQueueServerUrl();

    public String getAnalyticsServerUrl();

    public String getOnboardingServerUrl();

    public String getOnboardingWebSocketServerUrl();

    /**
     * Each builder turns an id, token or url into a server address; how the address is composed is
     * up to the implementation.
     */
    public String getServerUrl(String url);
    public String getCreativeUrl(String id);
    public String getScreenPlaylistUrl(String screenId);
    public String getPlayerConfUrl(String token);
    public String staticMediaUrl();
    public String getScreenUrl(String id);
    public String getContentUrl(String id);
    public String getDeviceEndpointUrl(String id);
    public String getAppServerUrl(String deviceApiId);

    /**
     * Publicly accessible URL to send bug report
     */
    public String getBugReportUrl();

    public String getMediaReportUrl();

    public String getMonitorReportUrl();

    /**
     * File or directory for exclusive use by application which can be wiped at run time
     */
    public File getCacheDirectory();

    /**
     * Root of play storage used to deploy files to devices, e.g like images.
     */
    public File getStorageDirectory();

    /**
     * Copies a named bundled resource to the given file; getResource returns it as a stream
     * instead.
     */
    public void extractResource(String resourcePath, File file) throws IOException;
    public InputStream getResource(String resourcePath) throws IOException;

    /**
     * Low level log information and errors
     */
    public ILogger getLogger();

    /**
     * The returned clock supplies the time used to line up synchronized playback, and it falls
     * back to system time while sync is off.
     */
    public PlaySyncClock getPlayClock();

    public String getConfBin(int version);

    public String getFetchKey(int[] seed);

    public int[] getEnvSeed();

    public boolean isOfflineIfCacheAvailable();

    public IOfflineSupport getOfflineSupport();

    public boolean isMainProcess();

    public void startDevicePullingService();

    public String getPlaybackScreenKey();

    public void updatePreferences();

    public boolean isRemoteConfigUpdated();
    /**
     * Pairs with isRemoteConfigUpdated, which reads the flag set here.
     */
    public void setRemoteConfigUpdated(boolean updated);

    public IEnvConf getEnvConf();

    /**
     * PlaySyncClock calls this with "play.clock.properties" to keep its clock offset across
     * restarts.
     */
    IPropertyStore createPropertyStore(String name);
    void initScreenServices();
    void destroyScreenServices();

    public default MessageDisplay<IView> createMessageDisplay(IView uiView) {
        // The view itself is used as the message source.
        return new MessageDisplay<>(getLogger(), this::displaySystemMessage, uiView, uiView);
    }

    public default MessageDisplay<IView> createMessageDisplay(IView uiView, Object source) {
        return new MessageDisplay<>(getLogger(), this::displaySystemMessage, uiView, source);
    }

    /**
     * PlaySyncClock calls this with a null view for clock errors, so implementations receive null
     * here.
     */
    public void displaySystemMessage(IView uiView, String message, int color);

    public void printMemoryInfo(StringBuilder sb);

    void reportUnexpectedError(IView view, String reportSource, Throwable throwable);

    /**
     * Each switch takes the desired state and returns a boolean result.
     */
    boolean enableLogRecording(boolean enable, boolean manual);

    boolean enableRestartKeepAlive(boolean enable, boolean showError);

    boolean enableManageConsole(boolean enable, boolean testMode);

    HdmiState getHdmiState();

    long getAvailableSpace(File storage);

    void keepScreenOn(boolean newState);

    String getProcessLabel();

    String getAndroidId();

    String getUserAgentString();

    void shutdownAllServices();

    String getSafeMessage(String localizationCode);

    void displayNotification(String title, int priority, int visibility, String text, String category, boolean ongoing);

    void runOnUIThread(Runnable runnable);

    public void runOnUIThread(Runnable runnable, int delay);

    public IPlayerInfo getPlayerInfo();

    public IImageProcessor getImageProcessor();
}
