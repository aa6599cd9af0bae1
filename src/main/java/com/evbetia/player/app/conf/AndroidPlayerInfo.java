/*
 * Gathers and caches identity and hardware facts about the Android device running the player. It
 * keeps a persistent player id, installation id and default name in the app's property store, and
 * also holds build, OS, GPU, CPU, network, WebView and license data. init must run first: it reads
 * stored values, generates missing ids and names in the main process, stores them back, probes
 * OpenGL through a throwaway EGL context and counts CPUs. Afterwards the getters mostly return the
 * fields init filled, while player id and names fall back to lazy reads from the shared store.
 * rebuild reruns init with the context it was last given.
 */
package com.evbetia.player.app.conf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.EGL14;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.AndroidDeviceUtilsKt;
import com.evbetia.player.util.NetworkUtil;
import com.evbetia.player.util.Pair;
import com.evbetia.player.util.Strings;
import com.evbetia.util.OsUtil;

import java.io.File;
import java.io.FileFilter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

public class AndroidPlayerInfo extends Loggable implements IPlayerInfo {

    public static final String PREF_PLAYER_ID = "pi.playerId";
    public static final String PREF_INSTALLATION_ID = "pi.installId";
    public static final String PREF_PLAYER_DEFAULT_NAME = "pi.defaultPlayerName";
    public static final String PREF_PLAYER_NAME = "pi.playerName";
    /**
     * Mixed into the MD5 input in generatePlayerId, so the same device identifiers and package
     * always hash to the same id under this salt.
     */
    static final String hashSalt = "YOUR_HASH_SALT";

    // stored player ids that must be regenerated
    private static final Set<String> BROKEN_IDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "w_737ae75c6a4898b1641ebd4f465e7ad3",
            "w_adcfd4cec40352e61d8da198b0e367aa",
            "w_608ff095591ea929c3f11352ffb6b524"))
    );

    /**
     * Pattern.matches requires the whole name to match, so cpu0 and cpu12 pass while cpufreq or
     * cpuidle in the same directory do not; fetchCpuCount counts what passes.
     */
    public static class CpuFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                return true;
            }
            return false;
        }
    }

    /**
     * Holds the GL renderer, vendor, version and extension strings; each stays "unknown" until
     * init reads it, so an init that fails part way keeps the default for every field it has not
     * reached.
     */
    public static class EGLInfo implements GLInfo {
        @Override
        public String getGlRenderer() {
            return glRenderer;
        }

        @Override
        public String getGlVendor() {
            return glVendor;
        }

        @Override
        public String getGlVersion() {
            return glVersion;
        }

        @Override
        public String getGlExtensions() {
            return glExtensions;
        }

        @Override
        public String toString() {
            return getInfo();
        }

        public String glRenderer = "unknown";
        public String glVendor = "unknown";
        public String glVersion = "unknown";
        public String glExtensions = "unknown";

        /**
         * Creates an offscreen OpenGL ES 2.0 context on the default display only to query the
         * driver strings, then releases it in finally. Any failure surfaces as a RuntimeException
         * to the caller; AndroidPlayerInfo.init catches and logs it.
         */
        public void init() {
            EGL10 egl = (EGL10) EGLContext.getEGL();

            EGLDisplay mEGLDisplay = EGL10.EGL_NO_DISPLAY;
            EGLContext mEGLContext = EGL10.EGL_NO_CONTEXT;
            EGLSurface mEGLSurface = EGL10.EGL_NO_SURFACE;

            try {
                mEGLDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                if (mEGLDisplay == EGL10.EGL_NO_DISPLAY) {
                    throw new RuntimeException("unable to get EGL14 display");
                }
                int[] version = new int[2];
                if (!egl.eglInitialize(mEGLDisplay, version)) {
                    mEGLDisplay = null;
                    throw new RuntimeException("unable to initialize EGL14");
                }

                // Configure EGL for pbuffer and OpenGL ES 2.0, 24-bit RGB.
                int[] attribList = {
                        EGL10.EGL_RED_SIZE, 8,
                        EGL10.EGL_GREEN_SIZE, 8,
                        EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_ALPHA_SIZE, 8,
                        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                        EGL10.EGL_NONE
                };
                // Only one matching config is requested, and configs[0] is then used for both the
                // context and the surface.
                EGLConfig[] configs = new EGLConfig[1];
                int[] numConfigs = new int[1];
                if (!egl.eglChooseConfig(mEGLDisplay, attribList, configs, configs.length, numConfigs)) {
                    throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
                }

                // Configure context for OpenGL ES 2.0.
                int[] attrib_list = {
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                        EGL10.EGL_NONE
                };
                mEGLContext = egl.eglCreateContext(mEGLDisplay, configs[0],
                        egl.EGL_NO_CONTEXT, attrib_list);
                checkEglError(egl, "eglCreateContext");
                if (mEGLContext == null) {
                    throw new RuntimeException("null context");
                }

                // A 2x2 pbuffer is enough because nothing is drawn; a surface exists only so the
                // context can be made current, which glGetString needs.
                int[] surfaceAttribs = {
                        EGL10.EGL_WIDTH, 2,
                        EGL10.EGL_HEIGHT, 2,
                        EGL10.EGL_NONE
                };
                mEGLSurface = egl.eglCreatePbufferSurface(mEGLDisplay, configs[0], surfaceAttribs);
                checkEglError(egl, "eglCreatePbufferSurface");

                if (!egl.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
                    throw new RuntimeException("eglMakeCurrent failed");
                }
                GL10 gl = (GL10) mEGLContext.getGL();
                glRenderer = gl.glGetString(GL10.GL_RENDERER);
                glVendor = gl.glGetString(GL10.GL_VENDOR);
                glVersion = gl.glGetString(GL10.GL_VERSION);
                glExtensions = gl.glGetString(GL10.GL_EXTENSIONS);
            } finally {
                // Each cleanup step compares against the EGL no-object sentinel so objects that
                // were never created are skipped; the display is terminated in every case.
                if (mEGLSurface != egl.EGL_NO_SURFACE) {
                    egl.eglDestroySurface(mEGLDisplay, mEGLSurface);
                }
                if (mEGLContext != egl.EGL_NO_CONTEXT) {
                    egl.eglDestroyContext(mEGLDisplay, mEGLContext);
                }
                if (mEGLSurface != egl.EGL_NO_SURFACE) {
                    egl.eglMakeCurrent(mEGLDisplay, egl.EGL_NO_SURFACE, egl.EGL_NO_SURFACE, egl.EGL_NO_CONTEXT);
                }
                egl.eglTerminate(mEGLDisplay);

            }
        }

        /**
         * Checks for EGL errors.
         */
        public final void checkEglError(EGL10 egl, String msg) {
            // Turns any pending EGL error into an exception whose message gives the code in hex,
            // for example error 12291 becomes "eglCreateContext: EGL error: 0x3003".
            int error;
            if ((error = egl.eglGetError()) != egl.EGL_SUCCESS) {
                throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
            }
        }

        /**
         * Short form returned by toString and logged at info level by init; getDebugInfo adds the
         * extension list and is logged only at trace level with a debug env config.
         */
        public String getInfo() {
            return "GPU " + getGlVersion() + " " + getGlVendor() + " " + getGlRenderer();
        }

        public String getDebugInfo() {
            return getGlVersion() + " " + getGlVendor() + " " + getGlRenderer() +
                " " + getGlExtensions();
        }
    }

    /**
     * Filled by init; before it runs, the getters that return these fields directly yield null,
     * false or the defaults set here.
     */
    String playerId;
    String playerName;
    String installationId;
    String defaultPlayerName;
    String deviceBrand;
    String deviceName;
    boolean rooted;
    String osName;
    String osVersion;
    String packageName;
    String playerVersion;
    String playerBrand;
    String playerType;
    String systemInfo;
    String wifiMacAddress;
    /**
     * Its hex nibbles choose the characters that getLicenseKey alters before hashing.
     */
    int appValData;
    /**
     * Built by init from the env seed outside ChromeOS and appended after dataKey in
     * getLicenseKey.
     */
    String appVal;
    IAppContext appContext;
    Context context;
    EGLInfo eglInfo = new EGLInfo();
    /**
     * Stays 1 until init replaces it with fetchCpuCount.
     */
    int cpuCount = 1;
    /**
     * Written by the main-thread task in getUserAgentFromMainThread and returned by the thread
     * waiting on lock, the monitor both sides use.
     */
    String userAgent = "";
    private Object lock = new Object();

    @Override
    public String getPlayerId() {
        // When init has not set the id, it is read lazily from the process-wide shared store
        // rather than the appContext that init was given.
        if (playerId == null) {
            playerId = getStoredPlayerId(AppContext.sharedStore().getEnvConf().getPreferences());
        }
        return playerId;
    }

    @Override
    public String getDefaultPlayerName() {
        if (defaultPlayerName == null) {
            defaultPlayerName = getStoredDefaultPlayerName(AppContext.sharedStore().getEnvConf().getPreferences());
        }
        return defaultPlayerName;
    }

    @Override
    public String getPlayerName() {
        if (playerName == null) {
            playerName = getStoredPlayerName(AppContext.sharedStore().getEnvConf().getPreferences());
        }
        // With no custom name stored, callers get the default name, so a cleared name shows the
        // generated default.
        return playerName != null ? playerName : getDefaultPlayerName();
    }

    @Override
    public void setPlayerName(String playerName) {
        // Stores the name, or removes the key for null or empty; in that case rebuild reruns init
        // so the default name is derived again. rebuild needs init to have run before, since it
        // reuses the saved appContext and context.
        this.playerName = playerName;
        storePlayerName(AppContext.getInstance().getSharedStore().getEnvConf().getPreferences(), playerName);
        if (playerName == null || playerName.isEmpty()) {
            rebuild();
        }
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String getDeviceBrand() {
        return deviceBrand;
    }

    @Override
    public String getDeviceModel() {
        // Returns the same field as getDeviceName, Build.MODEL after the trimming done in init.
        return deviceName;
    }

    @Override
    public boolean isRooted() {
        return rooted;
    }

    @Override
    public String getOsName() {
        return osName;
    }

    @Override
    public String getOsVersion() {
        return osVersion;
    }

    @Override
    public String getPlayerVersion() {
        return playerVersion;
    }

    @Override
    public String getPlayerBrand() {
        return playerBrand;
    }

    @Override
    public String getPlayerType() {
        return playerType;
    }

    @Override
    public int getCpuCount() {
        return cpuCount;
    }

    @Override
    public GLInfo getGlInfo() {
        return eglInfo;
    }

    /**
     * A null value removes the key, so a later getStoredValue returns null instead of an old
     * value.
     */
    public void storeValue(IPropertyStore preferences, String key, String value) {
        if (value != null) {
            preferences.putString(key, value);
        } else {
            preferences.remove(key);
        }
    }

    public String getStoredValue(IPropertyStore preferences, String key) {
        // null is the default, which is how callers tell that a key was never stored.
        return preferences.getString(key, null);
    }

    public String getStoredPlayerId(IPropertyStore preferences) {
        return getStoredValue(preferences, PREF_PLAYER_ID);
    }

    public void storePlayerId(IPropertyStore preferences, String id) {
        storeValue(preferences, PREF_PLAYER_ID, id);
    }

    public String getStoredInstallationId(IPropertyStore preferences) {
        return getStoredValue(preferences, PREF_INSTALLATION_ID);
    }

    public void storeInstallationId(IPropertyStore preferences, String id) {
        storeValue(preferences, PREF_INSTALLATION_ID, id);
    }


    public String getStoredDefaultPlayerName(IPropertyStore preferences) {
        return getStoredValue(preferences, PREF_PLAYER_DEFAULT_NAME);
    }

    public void storeDefaultPlayerName(IPropertyStore preferences, String value) {
        storeValue(preferences, PREF_PLAYER_DEFAULT_NAME, value);
    }

    public String getStoredPlayerName(IPropertyStore preferences) {
        return getStoredValue(preferences, PREF_PLAYER_NAME);
    }

    /**
     * Unlike storeValue, an empty string also counts as absent, so an empty name is removed rather
     * than saved.
     */
    public void storePlayerName(IPropertyStore preferences, String value) {
        if (value == null || value.isEmpty()) {
            preferences.remove(PREF_PLAYER_NAME);
        } else {
            storeValue(preferences, PREF_PLAYER_NAME, value);
        }
    }

    public void rebuild() {
        init(appContext, context);
    }

    public void init(IAppContext appContext, Context context) {
        this.appContext = appContext;
        this.context = context;
        IPropertyStore preferences = appContext.getSharedStore().getEnvConf().getPreferences();

        // defaultPlayerName starts as the stored custom name. When one exists, the network naming
        // below is skipped, and the final step still appends device data to it and stores the
        // result as the default.
        playerId = getStoredPlayerId(preferences);
        playerName = getStoredPlayerName(preferences);
        defaultPlayerName = playerName;
        String installationId = getStoredInstallationId(preferences);

        ILogger logger = AppContext.logger();
        boolean logTrace = logger.isTrace(this);

        deviceBrand = Build.BRAND;
        deviceName = Build.MODEL;
        rooted = AndroidDeviceUtilsKt.isRooted();

        osName = "Android";
        osVersion = Build.VERSION.RELEASE;
        // On ChromeOS the OS version is left null instead of the Android release.
        if (OsUtil.isChromeOS()) {
            osName = "ChromeOS";
            osVersion = null;
        }

        // One-line summary returned by getSystemInfo, in the form "cpu: ..., board: ..., ...,
        // product: ...".
        StringBuilder systemInfo = new StringBuilder();
        systemInfo.append("cpu: " + Build.CPU_ABI);
        systemInfo.append(", board: " + Build.BOARD);
        systemInfo.append(", device: " + Build.DEVICE);
        systemInfo.append(", display: " + Build.DISPLAY);
        systemInfo.append(", hardware: " + Build.HARDWARE);
        systemInfo.append(", fingerprint: " + Build.FINGERPRINT);
        systemInfo.append(", model: " + Build.MODEL);
        systemInfo.append(", product: " + Build.PRODUCT);
        this.systemInfo = systemInfo.toString();

        packageName = context.getPackageName();
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            // The empty-string concatenation turns a null versionName into "null"; any exception
            // from the lookup gives "unknown".
            playerVersion = "" + info.versionName;
        } catch (Exception e) {
            playerVersion = "unknown";
        }

        // replace acts on every occurrence, so "com.example.android.player" becomes "example" and
        // "com.example.player" also becomes "example".
        playerBrand = packageName.replace("com.", "").replace(".android.player", "").replace(".player", "");

        if (appContext.getSharedStore().isDebug() || packageName.contains("signagetest")) {
            playerType = "dev";
        } else {
            playerType = "prod";
        }

        appValData = 701566;
        // Ids, names, GPU and WebView probing happen only in the main process; other processes get
        // build data and CPU count here and read ids lazily through the getters.
        if (appContext.isMainProcess()) {
            if (installationId == null) {
                // 0x0200_0000 is 2^25 and 32^5 is 2^25, so the random id has at most five base-32
                // digits (0-9, a-v); for example 1000000 becomes "ugi0".
                installationId = Integer.toString((int)(0x0200_0000 * Math.random()), 32);
                storeInstallationId(preferences, installationId);
            }

            // Besides OsUtil, brand and manufacturer are checked; a match there also counts as
            // ChromeOS and is logged as an error because OsUtil disagreed.
            boolean isChromeOS = OsUtil.isChromeOS();
            if (isChromeOS) {
                logger.debug(this, "Detected ChromeOS");
            } else if (Build.BRAND.contains("chromimum") || Build.MANUFACTURER.contains("chromium")) {
                isChromeOS = true;
                logger.error(this, "ChromeOS detected, but OsUtil.isChromeOS does not return true!");
            }

            // A stored id in the list is dropped, so a new one is generated below and stored over
            // it.
            if (BROKEN_IDS.contains(playerId)) {
                playerId = null;
            }

            // On ChromeOS no Wi-Fi data is read, so the id and default name come from the
            // fallbacks further down.
            if (!isChromeOS) {
                WifiManager wifiMan = ((AndroidAppContext) appContext).getWifiManager();
                WifiInfo wifiInf = wifiMan == null ? null : wifiMan.getConnectionInfo();
                if (wifiInf != null && wifiInf.getMacAddress() != null) {
                    wifiMacAddress = wifiInf.getMacAddress();
                } else {
                    wifiMacAddress = null;
                }

                logger.debug(this, "wifiMacAddress = " + wifiMacAddress);

                // Both values count as no MAC, so they are not hashed into an id that many devices
                // would share.
                if ("00:00:00:00:00:00".equals(wifiMacAddress)) wifiMacAddress = null;
                if ("02:00:00:00:00:00".equals(wifiMacAddress)) wifiMacAddress = null;

                // decode the environment seed into the license value
                StringBuilder appVal = new StringBuilder();
                // The XOR key for the nth seed value (counting from 0) is 33 + n(n-1)/2, since l
                // grows by 0, 1, 2, ...: keys run 33, 33, 34, 36, 39.
                int l = 33;
                int j = 0;
                for (int i : appContext.getEnvSeed()) {
                    appVal.append((char) (i ^ l));
                    l += j++;
                }
                this.appVal = appVal.toString();

                // Wi-Fi data is used only while the id or the name is missing and a real MAC is
                // known.
                if ((playerId == null || playerName == null) && wifiMacAddress != null) {
                    if (playerId == null) {
                        // The same MAC and package always give the same "w_" id, and other
                        // packages on the device get different ids.
                        playerId = "w_" + DigestUtils.md5Hex(wifiMacAddress + packageName);
                        if (logTrace)
                            logger.debug(this, "generated player id " + playerId);
                        storePlayerId(preferences, playerId);
                    }

                    StringBuilder name = new StringBuilder();
                    int ip = wifiInf.getIpAddress();
                    // An address of 0 means none; the name is then left unset and the local-IP
                    // fallback below runs. Otherwise the result looks like "ugi0_hostlabel_ssid",
                    // with the SSID left off when unknown.
                    if (ip != 0) {
                        String ipHostLabel = NetworkUtil.instance().getHostName(Strings.intToIpString(ip));
                        name.append(ipHostLabel);
                        String ssid = wifiInf.getSSID();
                        if (ssid != null && !"<unknown ssid>".equals(ssid)) {
                            name.append('_').append(ssid);
                        }

                        defaultPlayerName = installationId + "_" + name.toString();

                        if (logTrace)
                            logger.debug(this, "generated default name prefix from wifi " + defaultPlayerName + " MAC=" + wifiMacAddress);

                    }
                }
            }

            // Reached when there was no stored id and no usable MAC, or on ChromeOS.
            if (playerId == null) {
                if (logTrace)
                    logger.debug(this, "no wifi mac, generating player id by other means");
                playerId = generatePlayerId(context, packageName);
                if (logTrace)
                    logger.debug(this, "generated player id " + playerId);

                storePlayerId(preferences, playerId);
            }

            // Next fallback for the name: the host name of the local IP, prefixed with the
            // installation id.
            if (defaultPlayerName == null) {
                Pair<String, String> host = NetworkUtil.instance().getLocalIpAddress();
                if (!host.first.isEmpty()) {

                    String hostStr = NetworkUtil.instance().getHostName(host.first);

                    defaultPlayerName = installationId + "_" + hostStr;
                }
            }

            // A stored default name already carries the device suffix, so this flag keeps it from
            // being suffixed again.
            boolean usingStoredDefaultName = false;
            if (defaultPlayerName == null) {
                defaultPlayerName = getStoredDefaultPlayerName(preferences);
                if (defaultPlayerName != null) {
                    usingStoredDefaultName = true;
                    if (logTrace) logger.debug(this, "using stored default name " + defaultPlayerName);
                }
                else {
                    defaultPlayerName = installationId;
                    if (logTrace)
                        logger.debug(this, "generated random default name prefix " + defaultPlayerName);
                }
            }

            if (!usingStoredDefaultName) {
                // "App Runtime for " is 16 characters, so substring(16) keeps the rest; this also
                // changes the value later returned by getDeviceName.
                if (deviceName != null && deviceName.startsWith("App Runtime for ")) {
                    deviceName = deviceName.substring(16);
                }
                // For example "ugi0_hostlabel" becomes "ugi0_hostlabel_ModelX_13_example" for
                // model ModelX, Android 13 and package com.example.player.
                defaultPlayerName = defaultPlayerName
                        + "_" + deviceName
                        + "_" + Build.VERSION.RELEASE
                        + "_" + packageName.replace("com.", "").replace(".android.player", "").replace(".player", "");

                storeDefaultPlayerName(preferences, defaultPlayerName);
            }

            logger.debug(this, "default player name " + defaultPlayerName);

            // A failed GPU probe is only logged; eglInfo then keeps "unknown" for the fields it
            // did not read.
            try {
                eglInfo.init();
                logger.info(this, eglInfo.toString());
                if (appContext.getEnvConf().isDebug()) {
                    logger.trace(this, eglInfo.getDebugInfo());
                }
            } catch (Exception ex) {
                logger.error(this, "failed to init OpenGL info", ex);
            }


            // getWebViewInfo can block here for up to a second when init runs off the main thread.
            logger.info(this, "WebView " + getWebViewInfo());
        }

        // Runs in every process, unlike the block above.
        cpuCount = fetchCpuCount();
    }

    /**
     * Builds an id from ANDROID_ID and the telephony device id. The prefix is "a_" when only the
     * Android id is non-null, "u_" when both are, "t_" when only the device id is, "i_" for a
     * hashed local MAC, and "r_" for a random UUID that only storage keeps stable.
     */
    private String generatePlayerId(Context context, String packageName) {
        Class clz = AndroidPlayerInfo.class;

        ILogger logger = AppContext.logger();
        boolean logTrace = logger.isTrace(clz);
        if (logTrace)
            logger.trace(clz, "generating player id");

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (logTrace)
            logger.trace(clz, "androidId: " + androidId);

        String tmId = null;
        TelephonyManager tm = ((AndroidAppContext) AppContext.getInstance()).getTelephonyManager();
        if (tm != null) {
            try {
                // A thrown exception, such as a missing permission, just leaves tmId null.
                tmId = tm.getDeviceId();
            } catch (Exception e) {

            }
            if (logTrace)
                logger.trace(clz, "tmId: " + tmId);
        }

        // This specific Android id is discarded so it is not used as an identifier.
        final String brokenIdFromSamsungTablets = "9774d56d682e549c";
        if (brokenIdFromSamsungTablets.equals(androidId)) {
            if (logTrace)
                logger.trace(clz, "androidId " + androidId + " is broken, discard");
            androidId = null;
        }

        String playerId = "";

        // Values of length 0 or 1 are not appended, but the prefix below still depends only on
        // null checks.
        if (androidId != null && androidId.length() > 1) {
            playerId += androidId;
        }

        if (tmId != null && tmId.length() > 1) {

            playerId += tmId;
        }

        if (playerId.isEmpty()) {
            Pair<String, String> host = NetworkUtil.instance().getLocalIpAddress();
            // host.second is used as the MAC input; when it is empty, a fresh UUID is hashed,
            // giving an id that differs on every call.
            if (!host.second.isEmpty()) {
                if (logTrace)
                    logger.trace(clz, "id mac " + host.second);
                playerId = "i_" + DigestUtils.md5Hex(host.second + hashSalt + packageName);
            } else {
                playerId = "r_" + DigestUtils.md5Hex(UUID.randomUUID().toString());
            }
        } else {
            playerId = DigestUtils.md5Hex(playerId + hashSalt + packageName);

            if (androidId != null) {
                if (tmId == null)
                    playerId = "a_" + playerId;
                else
                    playerId = "u_" + playerId;
            } else {
                playerId = "t_" + playerId;
            }
        }

        return playerId;
    }

    public static String intToIp(int i) {

        return (i >> 24 & 0xFF) + "."
                + (i >> 16 & 0xFF) + "."
                + (i >> 8 & 0xFF) + "."
                + (i & 0xFF);
    }

    @Override
    public String getAddressInfo() {
        Set<String> addresses = new HashSet<>();

        WifiManager wifiMan = ((AndroidAppContext) appContext).getWifiManager();
        WifiInfo wifiInf = wifiMan == null ? null : wifiMan.getConnectionInfo();
        if (wifiInf != null && wifiInf.getIpAddress() != 0) {
            addresses.add(intToIp(wifiInf.getIpAddress()));
        }

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                     enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        addresses.add(inetAddress.getHostAddress().toString());
                    }
                }
            }
        } catch (SocketException ignored) {

        }

        return addresses.toString();
    }

    /**
     * Counts the cpuN entries under sysfs. When listFiles returns null, the resulting exception is
     * caught and count stays 0, which switches to the runtime processor count.
     */
    public int fetchCpuCount() {
        int count = 0;

        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuFilter());

            count = files.length;
        } catch (Exception e) {

        }

        if (count == 0) {
            AppContext.logger().debug(this, "no cpu in /sys/devices/system/cpu/, using runtime");
            count = Runtime.getRuntime().availableProcessors();
        }

        return count;
    }

    public String getWifiMacAddress() {
        return wifiMacAddress;
    }

    /**
     * Models whose exact Build.MODEL requires a license key; isLicenseRequired is computed from
     * this list once, when the class loads.
     */
    private static final String[] authRequireModels = {
        "DSA2LS"
    };

    private static final boolean isLicenseRequired;

    static {
        String deviceModel = null;

        // Catching Throwable keeps class initialisation from failing; deviceModel then stays null
        // and no license is required.
        try {
            deviceModel = Build.MODEL;
        } catch (Throwable ignored) {
        }

        boolean required = false;
        for (String s : authRequireModels) {
            if (s.equals(deviceModel)) {
                required = true;
                break;
            }
        }

        isLicenseRequired = required;
    }

    @Override
    public String getLicenseKey(String dataKey) {
        String wifiMac = getWifiMacAddress();
        if (! isLicenseRequired || StringUtils.isEmpty(wifiMac)) {
            return null;
        }

        // Random hex salt below 0x7FFFFFFF; it is also the last field of the result, and two calls
        // give different keys.
        String slt = Integer.toHexString((int) (Math.random() * 0x7FFF_FFFF));
        StringBuilder str = new StringBuilder();
        
        str.append(dataKey).append(appVal);

        // scramble characters at positions taken from the nibbles of appValData
        int i = appValData;
	    // Each nibble of appValData, lowest first, picks the position length minus nibble. For
	    // nibble 3 on a 20-character string, index 17 is raised by the low four bits of (char 16
	    // XOR 2). The loop ends once the shifts leave 0.
	    while(i != 0) {
    		int j = str.length() - (i & 0xF);
            str.setCharAt(j, (char) ((str.charAt(j) + ((str.charAt(j-1) ^ 2) & 0xF))));
            i >>= 4;
	    }

        // Salt, MAC and model are added only after the scrambling, so they enter the hash
        // unchanged.
        str.append(slt).append(wifiMac).append(Build.MODEL);
        String licenseKey = DigestUtils.md5Hex(str.toString());
        str.setLength(0);
        // Result format: "<md5>;<model>;<MAC hashCode>;<salt>".
        return str.append(licenseKey).append(';')
                    .append(Build.MODEL).append(';')
                    .append(wifiMac.hashCode()).append(';')
                    .append(slt).toString();
    }

    @Override
    public String getSystemInfo() {
        return systemInfo;
    }

    @Override
    public String getWebViewInfo() {
        String userAgent = getUserAgentFromMainThread();

        StringBuilder output = new StringBuilder().append("User-Agent: ").append(userAgent).append("\n");

        // The WebView package is looked up only on API 26 and above; older versions report
        // "unknown" after the User-Agent line.
        if (Build.VERSION.SDK_INT >= 26) {
            PackageInfo webViewPackage = WebViewCompat.getCurrentWebViewPackage(context);

            if (webViewPackage != null) {
                output.append(" application: ");
                output.append(webViewPackage.applicationInfo != null ? webViewPackage.applicationInfo.nonLocalizedLabel : "unknown");
                output.append(" package name: ");
                output.append(webViewPackage.packageName);
                output.append(" version: ");
                output.append(webViewPackage.versionName);
            } else {
                output.append("unknown");
            }
        } else {
            output.append("unknown");
        }

        return output.toString();
    }

    private String getUserAgent() {
        // A WebView is created only to read its default user agent; any exception is logged and
        // gives "unknown".
        try {
            return new WebView(context).getSettings().getUserAgentString();
        } catch (Exception e) {
            logWarning("Error getting WebView info", e);
            return "unknown";
        }
    }

    private String getUserAgentFromMainThread() {
        // The WebView must be created on the main thread, so a caller already there gets the value
        // directly.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return getUserAgent();
        }

        // From another thread, the lookup is posted to the main looper, which stores the result in
        // the userAgent field and notifies lock.
        new Handler(Looper.getMainLooper()).post(() -> {
            userAgent = getUserAgent();
            synchronized (lock) {
                lock.notify();
            }
        });

        // The caller waits at most 1000 ms and then returns whatever the field holds, which is ""
        // or an earlier result when the main thread has not finished yet.
        synchronized (lock) {
            try {
                lock.wait(1000L);
            } catch (InterruptedException e) {
                logError("Error getting WebView info", e);
            }
        }

        return userAgent;
    }
}
