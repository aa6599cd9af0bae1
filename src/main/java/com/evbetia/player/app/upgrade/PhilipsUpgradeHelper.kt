/*
 * Installs upgrades on Philips devices by copying the APK to public storage and broadcasting an
 * install request with its path and package name. Before the broadcast it records in the runtime
 * store the version being upgraded from, the upgrade-restart flag and its own boot-must-start
 * flag, and may mark a fast restart. A callback delayed by 30 seconds runs onUpgradeFailed, which
 * resets all of that state and shows a red message. After a restart, upgradeBootMustStart reads
 * the stored flag and clearBootMustStart removes it.
 */
package com.evbetia.player.app.upgrade

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import com.evbetia.player.app.App
import com.evbetia.player.app.conf.AppPropertyStoreHelper
import com.evbetia.player.app.conf.IAndroidAppContext
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.store.IPropertyStore
import com.evbetia.player.util.AndroidUtil
import com.evbetia.player.util.function.Function
import java.io.File
import java.io.IOException

/**
 * Processing upgrades for Philips devices running PHP manager.
 */
class PhilipsUpgradeHelper : UpgradeHelperBase() {
    val FLAG_RECEIVER_INCLUDE_BACKGROUND = 0x01000000

    /**
     * Kept in the runtime store; set only by installApk and removed by clearBootMustStart, which
     * onUpgradeFailed also calls.
     */
    private val upgradeBootMustStart =
        AppPropertyStoreHelper.AppBoolProperty(
            Function<IAppContext, IPropertyStore> { appContext -> IAndroidAppContext.getRuntimeStore(appContext) },
            "UPGRADE_BOOT_MUST_START",
            PhilipsUpgradeHelper::class.java.simpleName + ".UPGRADE_BOOT_MUST_START"
        )

    override fun isAutoUpdateSupported(context: Context): Boolean {
        return true
    }

    override fun canInstallUpdates(context: Context): Boolean {
        return true
    }

    override fun getUnsupportedReason(context: Context): String {
        return "Supported"
    }

    @SuppressLint("SdCardPath")
    @Throws(IOException::class, InterruptedException::class)
    override fun installApk(lastApkFile: File, appContext: IAndroidAppContext) {
        logger.debug("Installing apk...")

        val externalFile = File("/sdcard/Download/", lastApkFile.name)
        logger.debug("Installing location: " + lastApkFile.path)
        // Overwrites any earlier copy with the same name; the last argument is the copy buffer
        // size.
        lastApkFile.copyTo(externalFile, true, 1024 * 64) // 64 KB

        // important, receiver app must have permission to read the file
        externalFile.setWritable(true)
        externalFile.setReadable(true)

        setIsFastRestart(appContext)

        // These three values let the restarted app recognise that it came from an upgrade; the
        // version read here is the one still running, before the new APK is installed.
        UPGRADED_FROM_VERSION.set(appContext, AndroidUtil.getApplicationVersion(appContext.context))
        IS_UPGRADE_RESTART.set(appContext, true)
        upgradeBootMustStart.set(appContext, true)

        // Takes the package name from the new APK rather than the running app, and throws if the
        // archive cannot be parsed or has no matching activity.
        val activity = getStartupActivity(appContext, externalFile)
        val intent = Intent()
        intent.action = "php.intent.action.UPDATE_APK"
        intent.putExtra("filePath", externalFile.path)
        intent.putExtra(
            "keep",
            false
        ) // if `true`, pm will not send a report to package installer after installation,
        // the application will keep running after upgrade, but RemotePlayer will not change the player

        // important, receiver package name, otherwise installer bypasses the installation
        intent.putExtra("packageName", activity?.packageName)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.addFlags(FLAG_RECEIVER_INCLUDE_BACKGROUND);
        }

        logger.info("Extras: " + intent.extras)

        // short pause before broadcasting the install request
        Thread.sleep(1000)

        appContext.context.sendBroadcast(intent)

        // if the app is still running after 30 sec, the upgrade is treated as failed
        appContext.runOnUIThread(
            { onUpgradeFailed(appContext) },
            1000 * 30
        )
        logger.info("Installing apk. Broadcast send")
    }

    override fun upgradeBootMustStart(appContext: IAndroidAppContext): Boolean {
        // The other properties are only logged; the return value comes from this helper's own flag
        // alone.
        val mustRestart = upgradeBootMustStart.get(appContext)

        logger.info("upgradeBootMustStart: $mustRestart")
        logger.info("UPGRADED_FROM_VERSION: " + UPGRADED_FROM_VERSION.get(appContext).toString())
        logger.info("IS_UPGRADE_RESTART: " + IS_UPGRADE_RESTART.get(appContext))

        return mustRestart
    }

    override fun clearBootMustStart(appContext: IAndroidAppContext) {
        logger.error("clearBootMustStart")
        upgradeBootMustStart.clear(appContext)
    }

    private fun onUpgradeFailed(appContext: IAndroidAppContext) {
        logger.error("Upgrade failed. The application was not finished by the system")

        // Clears fast restart, the boot flag, the upgrade-restart flag and the recorded version,
        // so the next launch starts as a normal one.
        appContext.appRuntimeProperties.clearFastRestart()
        clearBootMustStart(appContext)
        IS_UPGRADE_RESTART.clear(appContext)
        UPGRADED_FROM_VERSION.clear(appContext)
        appContext.displayMessage(appContext.context, "Upgrade failed", Color.RED)
        clearIsUpgradeRestart(appContext)
        clearBootMustStart(appContext)
    }

    /**
     * Parses the APK for its activities and returns the first whose class name ends with the
     * simple name of App's startup activity, so a flavor-specific package prefix still matches;
     * for example "a.b.flavor.MainActivity" matches "MainActivity". A null archive result, a null
     * activity array or no match all throw.
     */
    private fun getStartupActivity(appContext: IAndroidAppContext, apkFile: File): ActivityInfo? {
        val packageManager = appContext.context.packageManager
        val packageInfo =
            packageManager.getPackageArchiveInfo(
                apkFile.absolutePath,
                PackageManager.GET_ACTIVITIES or PackageManager.GET_RECEIVERS
            )!!
        val activities = packageInfo.activities
        val startUpActivity = App.getStartupActivity().simpleName

        return listOf(*activities!!).filter { f -> f.name.endsWith(startUpActivity) }.first()// for flavors nameswitch
    }

    private fun setIsFastRestart(appContext: IAndroidAppContext) {
        // A fast restart is requested when auto-start is on or a player is currently active; when
        // neither holds nothing is written, so an earlier flag stays as it was.
        val isFastRestart =
            appContext.sharedStore.isAutoStart || appContext.currentPlayer != null
        logger.trace("isFastRestart: $isFastRestart")

        if (isFastRestart) {
            appContext.appRuntimeProperties.setFastRestart()
        }
    }

}
