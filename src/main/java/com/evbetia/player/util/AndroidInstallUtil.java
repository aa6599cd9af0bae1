/*
 * Determines how the running app was installed and what privileges it holds, and installs an APK
 * over it by one of two routes. The root route writes a pm install plus am start script, runs it
 * under su, logs the merged output and fails on a nonzero exit code. The device-owner route
 * streams the APK into a PackageInstaller session and commits it, with the result broadcast back
 * to this app. The root checks split at API 23: checkRootAvailable passes only up to 23, while
 * isPossibleToSetAsDeviceOwner and tryToSetDeviceOwner proceed only above it.
 */
package com.evbetia.player.util;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Util class to upgrade application
 */
public class AndroidInstallUtil {

    /**
     * Returns true only when an installer name is recorded and is neither adb nor either
     * package-installer name; a blank name gives false, and any Throwable from the lookup gives
     * true.
     */
    public static boolean isInstalledFromMarket(Context context) {
        try {
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            if (StringUtils.isBlank(installer)) {
                return false;
            }
            if ("adb".equals(installer)) {
                // installed using ADB
                return false;
            }
            if ("com.google.android.packageinstaller".equals(installer) || "com.android.packageinstaller".equals(installer)) {
                // package installed using package installer
                return false;
            }
            return true;
        } catch (Throwable e) {
            // assume that it was installed from market
            return true;
        }
    }

    /**
     * Requires granted root access and API 23 or lower; for example API 24 with root returns
     * false, leaving such devices to the device-owner checks.
     */
    public static boolean checkRootAvailable() {
        if (!RootTools.isAccessGiven()) {
            return false;
        }
        if (Build.VERSION.SDK_INT > 23) {
            return false;
        }
        return true;
    }

    /**
     * Returns true when any active admin from the device policy manager belongs to this app's
     * package; below API 23, with no manager or with an empty admin list it logs and returns
     * false.
     */
    public static boolean isApplicationIsDeviceOwner(Context context) {
        if (Build.VERSION.SDK_INT < 23) { // marshmallow
            AppContext.logger().debug("AndroidInstallUtil", "isApplicationIsDeviceOwner: Android OS is too old " + Build.VERSION.SDK_INT);
            return false;
        }
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (null != devicePolicyManager) {
            List<ComponentName> componentNameList = devicePolicyManager.getActiveAdmins();
            if (!CollectionsUtil.isEmpty(componentNameList)) {
                for (ComponentName componentName : componentNameList) {
                    if (context.getPackageName().equals(componentName.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        AppContext.logger().debug("AndroidInstallUtil", "isApplicationIsDeviceOwner: player not a device owner");
        return false;
    }

    public static boolean isPossibleToSetAsDeviceOwner() {
        if (!RootTools.isAccessGiven()) {
            return false;
        }
        if (Build.VERSION.SDK_INT <= 23) { // marshmallow
            return false;
        }
        return true;
    }

    /**
     * Proceeds only above API 23, then asks dpm through a root shell to make the named admin
     * receiver, given in package/.Class form, the device owner.
     */
    public static void tryToSetDeviceOwner() {
        try {
            boolean isAndroidNewEnough = Build.VERSION.SDK_INT > 23;
            boolean isRootAvailable = RootTools.isRootAvailable();
            if (!isAndroidNewEnough) {
                AppContext.logger().debug("AndroidInstallUtil", "tryToSetDeviceOwner: Android OS is too old 23");
                return;
            }
            if (!isRootAvailable) {
                AppContext.logger().debug("AndroidInstallUtil", "tryToSetDeviceOwner: root unavailable");
            }
            String adminReceiverName = null;
            if ("evbetia".contains("evbetia")) {
                adminReceiverName = "com.evbetia.android.player/.AdminReceiver";
            } else if ("evbetia".contains("signage")) {
                adminReceiverName = "com.signage.android.player/.SignageAdminReceiver";
            }
            if (StringUtils.isEmpty(adminReceiverName)) {
                AppContext.logger().debug("AndroidInstallUtil", "tryToSetDeviceOwner: admin receiver name not detected");
                return;
            }
            // The command is queued on a root shell with id 825; any exception from opening the
            // shell or adding the command is logged here and not rethrown.
            RootTools.getShell(true)
                    .add(new Command(825, "dpm set-device-owner " + adminReceiverName));
        } catch (Exception e) {
            AppContext.logger().error("AndroidInstallUtil", "tryToSetDeviceOwner: dpm set-device-owner error: " + e);
        }
    }

    public static void installApk(File source, Context appContext) throws Exception {
        IAndroidAppContext androidAppContext = AndroidAppContext.getInstance();
        // set the upgrade restart flag on older Android versions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            androidAppContext.setUpgradeRestart();
        }
        // setup installation parameters
        PackageManager pm = appContext.getPackageManager();
        PackageInfo packageNewInfo = pm.getPackageArchiveInfo(source.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
        String packageNewName = packageNewInfo.packageName;
        // The archive must parse and declare at least one activity; a null info or an empty
        // activity array throws before any script is written.
        String activityNewName = packageNewInfo.activities[0].name;
        // create temporary bash script
        File upgradeShell = File.createTempFile("installSignage", ".sh");
        // For /data/x.apk with package a.b and first activity a.b.Main the script reads "pm
        // install -r -d /data/x.apk && sleep 5 && am start a.b/a.b.Main"; -r replaces the
        // installed app, -d allows a lower version, and the launch runs only if the install
        // succeeded.
        String upgradeCmd = "pm install -r -d " + source.getAbsolutePath() + " && sleep 5 && am start "
                + packageNewName + "/" + activityNewName;
        FileUtils.writeStringToFile(upgradeShell, upgradeCmd);
        // Execute permission is granted to all users because su runs the script directly by its
        // path.
        upgradeShell.setExecutable(true, false);
        // run our script with shell
        ProcessBuilder pb = new ProcessBuilder();
        pb.command("su", "-c", upgradeShell.getAbsolutePath());
        // Merging stderr into stdout lets one reader drain everything, so the process cannot stall
        // on a full error pipe and error text reaches both the log and the exception.
        pb.redirectErrorStream(true);
        Process process = pb.start();
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Strings.UTF8));
        String line;
        while ((line = reader.readLine()) != null) {
            androidAppContext.getLogger().debug("AndroidInstallUtil", "install: " + line);
            sb.append(line);
            sb.append('\n');
        }
        // waitFor comes only after the output is read to end of stream; a nonzero exit from su or
        // either command becomes an IOException carrying the collected output.
        int processResult = process.waitFor();
        if (processResult != 0) {
            throw new IOException("process failed with return code not equal to 0, output: " + sb);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void installApkAsDeviceOwner(File source, Context appContext) throws Exception{
        // The annotation affects only lint, so older devices are rejected here at runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new IllegalArgumentException("Android OS is too old");
        }
        PackageManager pm = appContext.getPackageManager();
        PackageInstaller packageInstaller = pm.getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Tying the session to this app's package name means the APK must be an update of the
        // running app.
        params.setAppPackageName(appContext.getPackageName());
        int sessionId = packageInstaller.createSession(params);
        PackageInstaller.Session session = packageInstaller.openSession(sessionId);
        // Length -1 marks the size as unknown; writing starts at offset 0 and the loop copies 64
        // KiB chunks until read returns -1.
        OutputStream os = session.openWrite("AndroidInstallUtil", 0, -1);
        byte[] buffer = new byte[65536];
        int c;
        InputStream in = new FileInputStream(source);
        while ((c = in.read(buffer)) != -1) {
            os.write(buffer, 0, c);
        }
        // The written bytes are flushed to storage before the streams close and the session is
        // committed.
        session.fsync(os);
        in.close();
        os.close();
        // commit returns at once; the outcome arrives later as the INSTALL_COMPLETE broadcast
        // built below.
        session.commit(createIntentSender(appContext, sessionId));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static IntentSender createIntentSender(Context context, int sessionId) {
        Intent intent = new Intent("com.evbetia.player.INSTALL_COMPLETE");
        // Restricting the intent to this package keeps the install result from going to other
        // apps' receivers.
        intent.setPackage(context.getPackageName());
        // Using the session id as the request code gives each install session its own
        // PendingIntent.
        // The installer fills in the session status extras, so the PendingIntent must be mutable.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        return pendingIntent.getIntentSender();
    }
}
