/*
 * Robolectric tests of the player's device-owner wiring. The app's package and admin receiver must
 * match what DeviceAdminHelper hands to the device-owner commands. Once the shadow
 * DevicePolicyManager names the admin component as owner,
 * AndroidInstallUtil.installApkAsDeviceOwner must open a package-installer session for the app's
 * own package. That session's success must reach the app as an INSTALL_COMPLETE broadcast, which
 * needs the receiver registered before the install and the main looper run after the session is
 * marked successful.
 */
package com.evbetia.player.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;

import com.evbetia.android.player.AdminReceiver;
import com.evbetia.player.BuildConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The player sees itself as device owner through its admin receiver and installs an upgrade through a package-installer session. */
@RunWith(RobolectricTestRunner.class)
public class DeviceOwnerTest {

    @Test
    public void theDeviceOwnerCommandsNameTheAppsOwnPackageAndReceiver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("the installed package", BuildConfig.APPLICATION_ID, app.getPackageName());
        assertEquals("Remove device owner clears the app's package", app.getPackageName(), DeviceAdminHelper.getAdminReceiverPackage());
        ComponentName receiver = ComponentName.unflattenFromString(DeviceAdminHelper.getAdminReceiverComponent());
        // getReceiverInfo throws NameNotFoundException when no such receiver is declared, so a
        // wrong component fails the test by that exception rather than by this assertion.
        assertNotNull("dpm set-device-owner names the app's receiver", app.getPackageManager().getReceiverInfo(receiver, 0));
    }

    @Test
    public void deviceOwnerInstallsThroughASession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName admin = DeviceAdminHelper.getAdminComponent(app);
        assertEquals(AdminReceiver.class.getName(), admin.getClassName());
        // Checked before anything is set on the shadow, so the true results below come only from
        // the two shadow calls.
        assertFalse(DeviceAdminHelper.isDeviceOwner(app));

        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        assertTrue(DeviceAdminHelper.isDeviceOwner(app));
        assertTrue(AndroidInstallUtil.isApplicationIsDeviceOwner(app));

        // An AtomicReference because the anonymous receiver can only capture effectively final
        // locals; it stays null until the broadcast arrives.
        AtomicReference<Intent> complete = new AtomicReference<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                complete.set(intent);
            }
        }, new IntentFilter("com.evbetia.player.INSTALL_COMPLETE"), Context.RECEIVER_NOT_EXPORTED);

        File apk = File.createTempFile("upgrade", ".apk");
        // Only a ZIP signature, not a real package; the test checks the session that was opened,
        // not an installed app.
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        AndroidInstallUtil.installApkAsDeviceOwner(apk, app);

        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals(app.getPackageName(), sessions.get(0).getAppPackageName());
        // Until this call the shadow session has no outcome, so no result broadcast is sent.
        shadowOf(installer).setSessionSucceeds(sessions.get(0).getSessionId());
        // The broadcast is delivered through the main looper, so complete stays null until the
        // looper is idled.
        ShadowLooper.idleMainLooper();
        assertNotNull("the session's result comes back as INSTALL_COMPLETE", complete.get());
    }
}
