/*
 * Shared base for device upgrade helpers: downloads the APK into the cache directory, warns about
 * unsupported setups, clears upgrade-restart state and decides auto-update support from the
 * install source. Its two runtime-store properties, the upgrade-restart flag and the version
 * upgraded from, are written by subclasses during installApk and read back after the restart.
 * Subclasses supply the capability checks, installApk and the boot-must-start pair, and may
 * override changeFilePermission, which runs after each fresh download.
 */
package com.evbetia.player.app.upgrade

import android.annotation.SuppressLint
import android.content.Context
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.conf.AppPropertyStoreHelper
import com.evbetia.player.app.conf.IAndroidAppContext
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.log.ObjectLogger
import com.evbetia.player.app.store.IPropertyStore
import com.evbetia.player.model.update.Http
import com.evbetia.player.util.FileUtil
import com.evbetia.player.util.function.Function
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import kotlin.jvm.JvmField
import org.apache.commons.lang3.StringUtils

abstract class UpgradeHelperBase: IUpgradeHelper {
    private val INSTALLER_ADB = "adb"
    private val INSTALLER_PACKAGE_INSTALLER_NOUGAT = "com.google.android.packageinstaller"
    private val INSTALLER_PACKAGE_INSTALLER_NOUGAT2 = "com.android.packageinstaller"

    @JvmField
    val TAG: String? = this::class.simpleName
    @JvmField
    val logger: ObjectLogger = ObjectLogger(AppContext.logger(), TAG)

    // nv-install_...
    var NV_INSTALL_PREFIX: String = "nv-install_"

    /**
     * The last argument is built from RootUpgradeHelper's simple name for every subclass, so all
     * helpers use the same value here.
     */
    @JvmField
    val IS_UPGRADE_RESTART: AppPropertyStoreHelper.AppBoolProperty =
        AppPropertyStoreHelper.AppBoolProperty(
            Function<IAppContext, IPropertyStore> { appContext -> IAndroidAppContext.getRuntimeStore(appContext) },
            "isUpgradeRestart",
            RootUpgradeHelper::class.java.simpleName + ".IS_UPGRADE_RESTART"
        )

    /**
     * Contains the app version the upgrade was started from.
     */
    @JvmField
    val UPGRADED_FROM_VERSION: AppPropertyStoreHelper.AppProperty<String> =
        AppPropertyStoreHelper.AppProperty(
            Function<IAppContext, IPropertyStore> { appContext -> IAndroidAppContext.getRuntimeStore(appContext) },
            "upgradedFromVersion",
            String::class.java,
            "",
            RootUpgradeHelper::class.java.simpleName + ".UPGRADED_FROM_VERSION"
        )

    @SuppressLint("SetWorldReadable")
    @Throws(RootUpgradeHelper.DownloadException::class, IOException::class, InterruptedException::class)
    override fun downloadApk(apkFileName: String?, apkFileUrl: String?, appContext: IAndroidAppContext, lastApkFile: File?): File {
        val context = appContext.context
        val cacheDir = context.cacheDir
        // The prefix is prepended to apkFileName, so "player.apk" becomes "nv-install_player.apk"
        // inside the cache directory.
        val apkFile = File(cacheDir, NV_INSTALL_PREFIX + apkFileName)

        // The download is skipped only when the caller's last file is this same path and still
        // exists; a null lastApkFile or a missing file forces a fresh download.
        if (!(apkFile == lastApkFile && lastApkFile.exists())) {
            // apk files has a fixed name, so the previous one can confuse us
            logger.trace(if (lastApkFile != null) "last apk differs $lastApkFile exists: " + lastApkFile.exists() else "no last apk")

            // Removes earlier apk and aab files matching the install pattern before the new file
            // is written.
            FileUtil.deleteFiles(cacheDir, arrayOf("apk", "aab"), RootUpgradeHelper.NV_INSTALL_PATTERN) // clean

            logger.debug("downloading upgrade to $apkFile")

            try {
                // use closes the stream even if fetch throws; any exception here, including a
                // malformed or null URL, is rethrown as DownloadException.
                BufferedOutputStream(FileOutputStream(apkFile)).use { Http.fetch(URL(apkFileUrl), it, 1000 * 20) }
            } catch (e: Exception) {
                throw RootUpgradeHelper.DownloadException(e)
            }

            if (!apkFile.exists()) throw RootUpgradeHelper.DownloadException("file does not exist after download")

            // Runs only after a fresh download; a reused file keeps whatever permissions it
            // already had.
            changeFilePermission(apkFile)
        }
        else {
            logger.debug("using existing upgrade $apkFile")
        }
        return apkFile
    }

    /**
     * Hook called after each fresh download; does nothing in this class.
     */
    @Throws(IOException::class, InterruptedException::class)
    open fun changeFilePermission(file: File) {

    }

    override fun notifyIfUnsupported(appContext: IAndroidAppContext): Boolean {
        val context = appContext.context

        // Returns true after showing a warning with the subclass's reason, so the caller can tell
        // that the user was notified.
        if (!canInstallUpdates(context)) {
            val toast = appContext.createMessageDisplay(context, TAG)
            toast.warn.show("upgrade is ON but is not supported (" + getUnsupportedReason(appContext.context) + ")")
            return true
        } else {
            return false
        }
    }

    override fun clearIsUpgradeRestart(appContext: IAndroidAppContext): Boolean {
        // the same logic both philips and original devices:
        return IS_UPGRADE_RESTART.clear(appContext) || (appContext.appRuntimeProperties.isFastRestart && StringUtils.isEmpty(UPGRADED_FROM_VERSION.get(appContext)))
    }

    override fun isAutoUpdateSupported(context: Context): Boolean {
        // auto-update needs a manual install and a supported brand
        val disabled = "evbetia"
        // The brand check tests a fixed local string, so the result follows isInstalledManually.
        val enabledAndSupported = isInstalledManually(context) && (disabled.startsWith("evbetia") || disabled.startsWith("signage"))

        return enabledAndSupported
    }

    private fun isInstalledManually(context: Context): Boolean {
        return try {
            val appPackage = context.packageName
            val installer = context.packageManager.getInstallerPackageName(appPackage)

            // Counts as manual when no installer is recorded, the installer name starts with this
            // package name, or it is adb or one of the two stock package installers; any thrown
            // error yields false.
            StringUtils.isBlank(installer) || installer!!.startsWith(appPackage!!) || INSTALLER_ADB == installer || INSTALLER_PACKAGE_INSTALLER_NOUGAT == installer || INSTALLER_PACKAGE_INSTALLER_NOUGAT2 == installer
        } catch (e: Throwable) {
            false
        }
    }
}
