/*
 * Process-wide static access point for the app context, plus shared backend path constants and
 * test switches. setInstance installs the IAppContext once unless forced, and logger and
 * sharedStore delegate to it. logger tolerates a missing instance, but sharedStore does not, so
 * store access must wait until setInstance has run.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.log.ConsoleLogger;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.store.SharedStore;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class AppContext {

    /**
     * Relative paths with no scheme or host, so they only work once joined to a base address.
     */
    public static final String CREATIVE_URL = "PlayerBackend/creative/get/";
    public static final String DEVICE_URL = "DevicesService/api/player/device";
    public static final String CONTENT_URL = "PlayerBackend/creative/getcontent/";
    public static final String SCREEN_URL = "PlayerBackend/screen/screen/";
    public static final String SCREEN_PLAYLIST_URL = "PlayerBackend/screen/playlistItems/";
    public static final String PLAYERCONF_URL = "PlayerBackend/playerConf/get/";
    public static final String BACKEND_URL = "PlayerBackend/";
    public static final String PREVIEW_URL = "PlayerBackend/creative/getpreview/";
    public static final String PROPSTORE_URL= "PlayerBackend/services/propstore/get";

    private static final Set<String> BYPASS_SSL_HOSTS = new HashSet<>();

    // hosts for which ssl certificate check should be bypassed
    static {
        BYPASS_SSL_HOSTS.add("dev.player.example");
        BYPASS_SSL_HOSTS.add("snap.player.example");
        BYPASS_SSL_HOSTS.add("local.player.example");
    }

    /**
     * Exact, case-sensitive match on the host alone, so port, path and scheme play no part; a
     * subdomain of a listed host does not match.
     */
    public static boolean isBypassSSLHost(URL url) {
        return BYPASS_SSL_HOSTS.contains(url.getHost());
    }

    /**
     * Only this switch is final; the others are mutable statics that any code may change at
     * runtime, without synchronization.
     */
    public static final boolean TEST_FORCE_VIDEO_TRANSITION_RELOAD = false;
    public static boolean TEST_FORCE_UPDATE_SCREEN = false;
    public static int TEST_FORCE_UPDATE_INTERVAL = 12000;
    public static boolean TEST_FORCE_RELOAD_SCREEN = false;
    public static boolean TEST_FORCE_CACHED_RELOAD =
            false;
    public static boolean TEST_IS_FIRST_LOAD = true;

    private static IAppContext instance;

    public static IAppContext getInstance() {
        return instance;
    }

    /**
     * Without an instance, each call builds a fresh ConsoleLogger with debug on, so early log
     * calls work but share no logger state.
     */
    public static ILogger logger() {
        if (instance == null) {
            ILogger logger = new ConsoleLogger();
            logger.setDebug(true);
            return logger;
        }
        return instance.getLogger();
    }

    public static SharedStore sharedStore() {
        if (instance == null) {
            throw new RuntimeException(
                    "AppContext instance is not initialized, review app lifecycle");
        }
        return instance.getSharedStore();
    }

    /**
     * Returns true only when the given instance was stored: the first call wins, and later calls
     * are ignored unless force is true. Passing null with force true clears the instance, after
     * which sharedStore throws.
     */
    public static boolean setInstance(IAppContext implInstance, boolean force) {
        synchronized (AppContext.class) {
            if (instance == null || force) {
                instance = implInstance;
                return true;
            }
        }
        return false;
    }

}
