/*
 * Declares what an upgrade path offers: fetching an APK to a local file, installing it, and
 * answering whether this device can take updates at all and why not.
 */
package com.evbetia.player.app.upgrade;

import android.content.Context;

import com.evbetia.player.app.conf.IAndroidAppContext;

import java.io.File;
import java.io.IOException;

/** Downloads and installs player upgrades in the way the device supports (root, Philips, Minix). */
public interface IUpgradeHelper {
    /**
     * Returns a File holding the APK named apkFileName taken from apkFileUrl, with lastApkFile
     * passed in as well; failures surface as RootUpgradeHelper.DownloadException, I/O errors or
     * interruption.
     */
    File downloadApk(String apkFileName, String apkFileUrl, IAndroidAppContext appContext, File lastApkFile)
            throws RootUpgradeHelper.DownloadException, IOException, InterruptedException;

    void installApk(File apkFile, IAndroidAppContext appContext) throws Exception;

    /** Shows a warning and returns true when upgrades are on but cannot be installed here. */
    boolean notifyIfUnsupported(IAndroidAppContext appContext);

    boolean clearIsUpgradeRestart(IAndroidAppContext appContext);

    boolean isAutoUpdateSupported(Context context);

    boolean canInstallUpdates(Context context);

    String getUnsupportedReason(Context context);

    boolean upgradeBootMustStart(IAndroidAppContext appContext);

    void clearBootMustStart(IAndroidAppContext appContext);
}
