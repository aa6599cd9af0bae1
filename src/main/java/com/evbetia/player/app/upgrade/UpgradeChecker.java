/*
 * Checks for a newer app version and, when one is found, downloads and installs it. A check runs
 * either on a schedule through run() or interactively on its own thread, and the interactive one
 * calls back on the UI thread. A static flag allows only one check at a time across all instances.
 * The target version comes from the shared store: "off" or blank stops the check, and "latest" is
 * resolved first from an OS-specific overrides file for the current SDK level and otherwise from
 * the "latest" field of the versions file. If the target is newer than the installed version, or
 * equal on an interactive check, the APK is built from product, channel and version, fetched and
 * handed to the injected IUpgradeHelper.
 */
package com.evbetia.player.app.upgrade;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.log.MessageDisplay;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.upgrade.models.OsOverridesResponse;
import com.evbetia.player.model.update.Http;
import com.evbetia.player.util.AndroidUtil;
import com.evbetia.util.OsUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Lazy;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

public class UpgradeChecker implements Runnable {
    private final MessageDisplay<Context> toast;
    private final ObjectLogger logger;
    private final IAndroidAppContext appContext;
    /**
     * Resolved through Koin on the first getValue() call, not at construction.
     */
    private final Lazy<IUpgradeHelper> upgradeHelper = KoinJavaComponent.inject(IUpgradeHelper.class);
    /**
     * Consecutive download failures; reset after a successful install attempt and after any
     * non-download error.
     */
    private int downloadFailCount = 0;

    public UpgradeChecker(IAndroidAppContext appContext) {
        this.appContext = appContext;
        toast = appContext.createMessageDisplay(appContext.getContext(), this);
        logger = new ObjectLogger(appContext.getLogger(), this);
        logger.debug("os support upgrade url " + appContext.getSharedStore().getStaticUpgradeVersionsSupportFile());
        logger.debug("upgrade url " + appContext.getSharedStore().getStaticUpgradeVersionsFile());
    }

    /**
     * onComplete always runs afterwards, because invokeUpdate catches every Throwable and also
     * returns when another check holds the lock.
     */
    public void checkInteractively(Runnable onComplete) {
        new Thread(() -> {
            invokeUpdate(true);
            appContext.runOnUIThread(() -> {
                onComplete.run();
            });
        }, "InteractiveUpgrade").start();
    }

    @Override
    public void run() {
        invokeUpdate(false);
    }

    private void invokeUpdate(boolean isInteractive) {
        // compareAndSet claims the static flag atomically; a concurrent caller gets a warning
        // instead of waiting.
        if (isUpdateRunning.compareAndSet(false, true)) {
            try {
                runUpdate(isInteractive);
            } catch (Throwable t) {
                toast.warn.show("Unexpected upgrade error", t);
            } finally {
                // Released in finally so an exception cannot block every later check.
                isUpdateRunning.set(false);
            }
        } else
            toast.warn.show("An upgrade is already running");
    }

    private void runUpdate(boolean isInteractive) {
        String upgradeVersion = appContext.getSharedStore().getUpgradeVersion();
        if ("off".equals(upgradeVersion) || StringUtils.isBlank(upgradeVersion)) {
            toast.debug.showIf("Upgrade is off", isInteractive);
            return;
        }

        if (upgradeHelper.getValue().notifyIfUnsupported(appContext))
            return;
        String currentVersion = AndroidUtil.getApplicationVersion(appContext.getContext());
        if ("latest".equals(upgradeVersion)) {
            try {
                upgradeVersion = loadUpgradeVersion(isInteractive);
            } catch (Exception ex) {
                String message = "Failed to get the latest version: " + ex.getMessage();
                toast.warn.showIf(message, ex, isInteractive);
                return;
            }
        }
        // Negative means the remote version is newer, e.g. current "1.2.3" vs "1.2.10" gives 3−10
        // = −7 and the update proceeds. Zero stops background checks, but an interactive check
        // goes on and reinstalls the same version. Positive stops both kinds of check.
        int compareRes = VERSION_COMPARATOR.compare(currentVersion, upgradeVersion);
        if (compareRes >= 0) {
            toast.debug.showIf(String.format("Up to date: %s (remote is %s)", currentVersion, upgradeVersion), isInteractive);
            if (!isInteractive || compareRes != 0)
                return;
            toast.warn.show(String.format("Updating the same version for interactive check (background updates will skip such version"));
        }
        // For example "evbetia" + "-rel-" + "1.2.3" gives the file name "evbetia-rel-1.2.3.apk".
        downloadAndInstall(appContext.getEnvConf().isBrandless()?"signage":"evbetia",
            appContext.getEnvConf().isDebug() ?"-dev-":"-rel-",
            upgradeVersion,
            isInteractive);
    }

    @NonNull
    private String loadUpgradeVersion(boolean isInteractive) throws IOException, JSONException {
        logger.trace("checking for new version");
        // Interactive checks use the shorter timeout because a user is waiting on them.
        int timeout = isInteractive ? 8000 : 20000;
        SharedStore sharedStore = appContext.getSharedStore();
        // An IOException from the overrides file propagates and aborts the check. Only a null
        // result, meaning no override or a parse failure, falls back to the versions file.
        String upgradeVersion = fetchSupportVersion(timeout, sharedStore.getStaticUpgradeVersionsSupportFile());
        if (upgradeVersion == null) {
            upgradeVersion = fetchLatestVersion(timeout, sharedStore.getStaticUpgradeVersionsFile());
        }
        return upgradeVersion;
    }

    private String fetchSupportVersion(int timeout, String versionsSupportUrl) throws IOException {
        String versionsSupportFileContent = Http.fetchString(new URL(versionsSupportUrl), timeout);
        String osOverrideVersion = parseAndFindOsOverridesVersion(versionsSupportFileContent);

        logger.info("versionsSupportFileContent: " + versionsSupportFileContent);
        logger.info("overrideVersion: " + osOverrideVersion);
        return osOverrideVersion;
    }

    @Nullable
    private String parseAndFindOsOverridesVersion(String versionsFileContent) {
        try {
            // Any exception here, such as malformed JSON or a null response from empty content,
            // yields null so the caller falls back to the "latest" field.
            OsOverridesResponse response = new Gson().fromJson(versionsFileContent, OsOverridesResponse.class);
            return response.tryGetOsOverridesVersion(OsUtil.getAndroidSdkInt());
        } catch (Exception e) {  //it's ok if we fail
            logger.error("Can not parse osOverrides: " + versionsFileContent, e);
            return null;
        }
    }

    private String fetchLatestVersion(int timeout, String url) throws IOException, JSONException {
        URL upgradeVersionsUrl = new URL(url);
        String versionsFileContent = Http.fetchString(upgradeVersionsUrl, timeout);
        return readLatestVersion(versionsFileContent);
    }

    @NonNull
    private String readLatestVersion(String versionsFileContent) throws JSONException {
        JSONObject jObj = new JSONObject(versionsFileContent);
        // Throws JSONException if "latest" is missing, which runUpdate reports as a failure to get
        // the latest version.
        return jObj.getString("latest");
    }

    /**
     * "-SNAPSHOT" becomes "-0", versions split on runs of dots and hyphens, and parts compare
     * numerically. "1.10" vs "1.9" gives 10−9 = 1, so it ranks newer, unlike a string compare. On
     * an equal prefix the longer one wins: "1.2" vs "1.2.1" gives −1. A non-numeric part throws
     * NumberFormatException, which invokeUpdate catches.
     */
    private final static Comparator<String> VERSION_COMPARATOR = (ver1, ver2) -> {
        ver1 = ver1.replace("-SNAPSHOT", "-0");
        ver2 = ver2.replace("-SNAPSHOT", "-0");
        String[] ver1Splitted = ver1.split("[\\.\\-]+");
        String[] ver2Splitted = ver2.split("[\\.\\-]+");

        for (int i = 0, l = Math.min(ver1Splitted.length, ver2Splitted.length); i < l; i++) {
            int partDiff = Integer.parseInt(ver1Splitted[i]) - Integer.parseInt(ver2Splitted[i]);
            if (partDiff != 0)
                return partDiff;
        }

        return ver1Splitted.length - ver2Splitted.length;
    };
    /**
     * Passed back into downloadApk on the next attempt and replaced by whatever it returns.
     */
    private File lastApkFile = null;

    /**
     * The second parameter holds the channel infix ("-rel-" or "-dev-"), not a version number.
     */
    private void downloadAndInstall(String product, String version, String upgradeVersion, boolean isInteractive) {
        String apkFileName = product + version + upgradeVersion + ".apk";
        // The server value is concatenated directly, so it must already end with a path separator.
        final String apkFileUrl = appContext.getSharedStore().getStaticUpgradeServer() + apkFileName;
        try {
            toast.info.showIf("Downloading remote version " + apkFileName, isInteractive);
            downloadAndInstallApk(apkFileName, apkFileUrl, appContext);
            downloadFailCount = 0;
        } catch (RootUpgradeHelper.DownloadException ex) {
            String msg = String.format("Upgrade download error from %s, %s", apkFileUrl, ex.getMessage());
            boolean showError;
            // With 24 as the limit, failure 1 and failures 25 onward are shown. Failures 2–24 are
            // suppressed unless the build is debug or the check is interactive.
            if (++downloadFailCount == 1 || downloadFailCount > 24 || appContext.getEnvConf().isDebug() || isInteractive) {
                showError = true; //first failure, long-lasting failure, debug build or interactive check
            } else
                showError = false; //понижаем приоритета лога если проблема стала продолжительной
            toast.error.showIf(msg + " " + ex.getMessage(), ex, showError);
        } catch (Exception ex) {
            // Any other error comes after the download succeeded, so the download-failure streak
            // ends.
            downloadFailCount = 0;
            String msg = String.format("Upgrade install error %s: %s", apkFileName, ex.getMessage());
            toast.error.show(msg, ex);
        }
    }

    private void downloadAndInstallApk(String apkFileName, String apkFileUrl, IAndroidAppContext appContext) throws Exception {
        IUpgradeHelper upgradeHelper = this.upgradeHelper.getValue();
        if (!upgradeHelper.isAutoUpdateSupported(appContext.getContext()))
            throw new RootUpgradeHelper.InstallException("Upgrade is not supported");

        this.lastApkFile = upgradeHelper.downloadApk(apkFileName, apkFileUrl, appContext, lastApkFile);

        String msg = "Installing upgrade " + apkFileName;
        appContext.getLogger().info("downloadAndInstallApk", msg);
        appContext.displaySystemMessage(null, msg, Color.argb(255, 251, 145, 1));

        // A helper whose install relaunches the app does not normally return here, so the next
        // line logs the return as unexpected.
        upgradeHelper.installApk(lastApkFile, appContext);
        appContext.getLogger().warn("installApk", "finished upgrade (unexpected)");
    }

    /**
     * Static, so the single-check lock covers every UpgradeChecker instance in the process.
     */
    private static final AtomicBoolean isUpdateRunning = new AtomicBoolean(false);
}
