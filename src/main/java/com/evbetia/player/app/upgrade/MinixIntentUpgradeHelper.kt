/*
 * Installs upgrades on two Minix device models by handing the downloaded APK to a separate
 * installer app through an explicit activity intent. Support depends only on whether that
 * installer package is present, and both capability checks and the unsupported reason go through
 * isPackageInstalled. installApk exposes the file through a FileProvider URI, grants the installer
 * read access and starts its activity. The boot-must-start pair is fixed, so no upgrade state is
 * stored.
 */
package com.evbetia.player.app.upgrade

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import com.evbetia.player.app.conf.IAndroidAppContext
import java.io.File

class MinixIntentUpgradeHelper : UpgradeHelperBase() {

    val FLAG_RECEIVER_INCLUDE_BACKGROUND = 0x01000000

    val appInstallerPackageName: String = "com.evbetia.android.appinstaller"

    override fun isAutoUpdateSupported(context: Context): Boolean {
        return isPackageInstalled(context)
    }

    override fun canInstallUpdates(context: Context): Boolean {
        return isPackageInstalled(context)
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, so reaching the next line
     * means it exists; other exceptions propagate to the caller.
     */
    private fun isPackageInstalled(context: Context): Boolean {
        return try {
            val pm = context.packageManager
            pm.getPackageInfo(appInstallerPackageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    override fun getUnsupportedReason(context: Context): String {
        return if (!isPackageInstalled(context)) {
            "Installation app is not installed"
        } else {
            "Supported"
        }
    }


    @SuppressLint("SdCardPath")
    override fun installApk(lastApkFile: File, appContext: IAndroidAppContext) {
        logger.debug("Installing apk...")

        lastApkFile.setWritable(true)

        // The authority is the app's package name plus ".upgradefileprovider" and must match a
        // FileProvider declared for this app, otherwise getUriForFile throws
        // IllegalArgumentException.
        val fileUri = FileProvider.getUriForFile(
            appContext.context,
            appContext.context.packageName + ".upgradefileprovider",
            lastApkFile
        )

        val intent = Intent("evbetia.intent.action.UPDATE_APK")
        intent.putExtra(Intent.EXTRA_STREAM, fileUri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Needed because the context passed in need not be an Activity, and starting an activity
        // from a non-activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.addFlags(FLAG_RECEIVER_INCLUDE_BACKGROUND);
        }

        intent.component =
            ComponentName(
                appInstallerPackageName,
                "com.evbetia.android.appinstaller.MainActivity"
            )

        // Grants read access to the installer package directly, alongside the read flag already on
        // the intent.
        appContext.context.grantUriPermission(
            appInstallerPackageName,
            fileUri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        )

        logger.debug("Extras: " + intent.extras)

        appContext.context.startActivity(intent)

        logger.debug("Installing apk. Broadcast send")
    }

    /**
     * Always true, and clearBootMustStart does nothing, so there is no stored state to reset.
     */
    override fun upgradeBootMustStart(appContext: IAndroidAppContext): Boolean {
        return true
    }

    override fun clearBootMustStart(appContext: IAndroidAppContext) {
    }

    companion object {
        fun isMinix35I() : Boolean {
            // All three build fields must match exactly; the two models report different
            // manufacturer strings.
            return Build.MANUFACTURER == "MINIX" && Build.PRODUCT == "rk3566_x66i" && Build.MODEL == "rk3566"
        }

        fun isMinix36Mini() : Boolean {
            return Build.MANUFACTURER == "rockchip" && Build.PRODUCT == "rk3566_t" && Build.MODEL == "X36"
        }
    }
}
