/*
 * Answers device capability and permission questions from Android platform APIs. The
 * restart-on-inactivity check combines two others: inactivity can be detected through overlay
 * permission or a running user interaction listener service, and a background launch needs overlay
 * permission from Android 10 on. Also reads system properties through reflection, adds the mutable
 * PendingIntent flag where the platform requires it, and looks up the app version and declared
 * services.
 */
package com.evbetia.player.util;

import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.services.restore.UserInteractionListenerService;

import java.lang.reflect.Method;
import java.util.List;

public class AndroidUtil {

    /**
     * From Android 12 the mutable flag is ORed in, e.g. 0 becomes FLAG_MUTABLE; on older versions
     * the flags are returned unchanged.
     */
    public static int addMutableFlag(int flags) {
        int newFlags = flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            newFlags = flags | PendingIntent.FLAG_MUTABLE;
        }
        return newFlags;
    }

    public static boolean canDrawOverlay(Context ctt) {
        return Settings.canDrawOverlays(ctt);
    }

    public static boolean canBackgroundLaunch(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return canDrawOverlay(context);
        } else {
            return true; // on Android <10 will assume not required
        }
    }

    /**
     * Both inactivity detection and background launch must be possible.
     */
    public static boolean canRestartOnInactivity(Context ctt) {
        return hasInactivityDetectPermission(ctt) && canBackgroundLaunch(ctt);
    }

    /**
     * Either overlay permission or the running listener service is enough.
     */
    public static boolean hasInactivityDetectPermission(Context ctt) {
        return canDrawOverlay(ctt) || UserInteractionListenerService.isServiceRunning();
    }

    /**
     * Reflective handle to SystemProperties.get, looked up on the first call and reused
     * afterwards.
     */
    public static Method systemPropertiesGet;

    /**
     * Returns an empty string when the lookup fails or yields a non-String; any Throwable is
     * logged rather than rethrown.
     */
    public static String getSystemProperty(String identifier) {
        String ret = "";

        try {
            if (systemPropertiesGet == null) {
                Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
                systemPropertiesGet = systemPropertiesClass.getMethod("get", String.class);
            }

            Object value = systemPropertiesGet.invoke(null, identifier);
            if (value instanceof String) {
                ret = (String) value;
            }
        } catch (Throwable e) {
            AppContext.logger().error(AndroidUtil.class, "getSystemProperty, failed to get " + identifier, e);
        }

        return ret;
    }

    public static boolean isAndroidTv(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // True only when the current UI mode type is television.
        return (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
    }

    /**
     * Overlays count as unsupported only on TV devices older than Android 9.
     */
    public static boolean isOverlaySupported(Context context) {
        return !isOldAndroidTv(context);
    }

    // TV device on Android before 9, detected by the leanback feature
    public static boolean isOldAndroidTv(Context context){
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    public static boolean hasTouchSupport(Context context) {
        return context.getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    /**
     * Returns null after logging when the package cannot be found.
     */
    public static String getApplicationVersion(Context ctt) {
        try {
            PackageInfo packageInfo = ctt.getPackageManager().getPackageInfo(ctt.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppContext.logger().wtf(AndroidUtil.class, "", e);
            return null;
        }
    }

    /**
     * True when at least one service resolves for an explicit intent to the given class with
     * MATCH_DEFAULT_ONLY.
     */
    public static boolean isServiceDeclared(Context context, Class<?> clazz) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(context, clazz);
        List<ResolveInfo> resolveInfo = packageManager.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo != null && resolveInfo.size() > 0;
    }
}
