/*
 * Checks and changes whether this app is registered as a device admin or device owner.
 * isDeviceOwner scans the DevicePolicyManager's active admins for the app's own package,
 * tryToSetDeviceOwner queues a dpm set-device-owner command on a root shell, and clearDeviceOwner
 * asks DevicePolicyManager to drop owner status for the receiver's package. The receiver class
 * from getAdminReceiver supplies the package name, the dpm component string and the ComponentName
 * built by the helpers below. The set and clear calls report failures as DeviceOwnerException,
 * with messages that point to provisioning in Android settings.
 */
package com.evbetia.player.util;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.evbetia.android.player.AdminReceiver;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.signage.android.player.SignageAdminReceiver;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootShell.execution.Shell;
import com.stericson.RootTools.RootTools;

import java.util.List;

public class DeviceAdminHelper {
    /**
     * The class object itself is passed to the logger as the tag.
     */
    public static final Object TAG = DeviceAdminHelper.class;

    public static final String MSG_SYS_SETTINGS_OWNER = "try to provision in Android settings Security / Device Administrators";
    public static final int DEVICE_OWNER_REFRESH_DELAY = 3000;

    public static class DeviceOwnerException extends Exception {
        public DeviceOwnerException(String message) {
            super(message);
        }

        public DeviceOwnerException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static boolean isDeviceOwnerSupported() {
        return true;
    }

    /**
     * Requires root access actually granted to the app, not just an su binary being present,
     * before a root shell can run dpm.
     */
    public static boolean isPossibleToSetAsDeviceOwner() {
        return RootTools.isAccessGiven() && isDeviceOwnerSupported();
    }

    /**
     * Matches by package name only, so any active admin receiver of this app yields true; a null
     * DevicePolicyManager or an empty admin list gives false.
     */
    public static boolean isDeviceOwner(final Context context) {
        if (!isDeviceOwnerSupported()) {
            AppContext.logger().trace(TAG, "isApplicationIsDeviceOwner: not supported ");
            return false;
        }

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm != null) {
            List<ComponentName> activeAdmins = dpm.getActiveAdmins();
            if (!CollectionsUtil.isEmpty(activeAdmins)) {
                for (ComponentName admins : activeAdmins) {
                    String packageName = admins.getPackageName();
                    if (context.getPackageName().equals(packageName))
                        return true;
                }
            }
        }

        AppContext.logger().trace(TAG, "isApplicationIsDeviceOwner: player not a device owner");
        return false;
    }

    public static void tryToSetDeviceOwner() throws DeviceOwnerException {
        try {
            if (!isDeviceOwnerSupported())
                throw new DeviceOwnerException("Device owner activation: device owner not supported");

            // Only root availability is checked here; getShell(true) asks for a root shell, and an
            // exception from it lands in the catch below.
            if (RootTools.isRootAvailable()) {
                // Builds e.g. "dpm set-device-owner com.evbetia.android.player/.AdminReceiver".
                // Nothing here waits for the command's result, so returning normally does not show
                // that dpm succeeded.
                final Command command = new Command(825, "dpm set-device-owner " + getAdminReceiverComponent());
                Shell shell = RootTools.getShell(true);
                shell.add(command);
            } else
                throw new DeviceOwnerException("Device owner activation: no root, try to provision in Android settings Security / Device Administrators");
        } catch(Exception e) {
            throw new DeviceOwnerException("dpm set-device-owner has failed, try to provision in Android settings Security / Device Administrators");
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static void clearDeviceOwner(final IAndroidAppContext appContext) throws DeviceOwnerException {
        if (!isDeviceOwnerSupported()) {
            throw new DeviceOwnerException("Device owner is not supported");
        }

        try {
            DevicePolicyManager dpm = (DevicePolicyManager)appContext.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Any failure here, including a null service, is wrapped together with its cause;
            // clearDeviceOwnerApp takes the receiver's package name.
            dpm.clearDeviceOwnerApp(getAdminReceiverPackage());
        } catch (Exception ex) {
            throw new DeviceOwnerException("Can't clear device owner, try to provision in Android settings Security / Device Administrators", ex);
        }
    }

    public static String getAdminReceiverPackage() {
        Class<? extends DeviceAdminReceiver> receiver = getAdminReceiver();
        // A null receiver class gives an empty package name instead of an exception.
        return receiver != null ? receiver.getPackage().getName() : "";
    }

    public static String getAdminReceiverComponent() {
        Class<? extends DeviceAdminReceiver> clazz = getAdminReceiver();
        // The receiver's Java package is used as the app package in the 'package/.Class' form, so
        // dpm resolves it only when both names are the same.
        return clazz.getPackage().getName() + "/." + clazz.getSimpleName();
    }

    @SuppressWarnings("WeakerAccess")
    public static ComponentName getAdminComponent(Context context) {
        Class<? extends DeviceAdminReceiver> clazz = getAdminReceiver();
        if (clazz == null)
            return null;
        // The component pairs this context's package with the receiver class name.
        return new ComponentName(context, clazz);
    }

    public static Class<? extends DeviceAdminReceiver> getAdminReceiver() {
        if ("evbetia".startsWith("evbetia"))
            return AdminReceiver.class;

        return SignageAdminReceiver.class;
    }
}
