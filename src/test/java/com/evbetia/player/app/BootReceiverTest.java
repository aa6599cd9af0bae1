/*
 * Checks how the app reacts to the boot and package-replaced broadcasts. With the startAtBoot
 * preference set, the receiver schedules an alarm whose PendingIntent opens EntryActivity; without
 * it, no alarm is set. startupAlarm() reads that alarm back from the shadow alarm manager.
 */
package com.evbetia.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.evbetia.stubs.backend.ContentBackendStandIn;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The boot broadcast starts the startup activity when the settings say so. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootStartsThePlayerWhenItStartsAtBoot() {
        // commit() writes synchronously, so the receiver sees the preference.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("startAtBoot", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Robolectric delivers the broadcast on the main looper, so the looper must be idled
        // before the alarm exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EntryActivity.class.getName(), startupAlarm().getComponent().getClassName());
    }

    @Test
    public void anUpdateOfTheAppStartsItToo() throws Exception {
        // the installed app is signed (here with the stand-ins' certificate, not a debug one)
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ContentBackendStandIn.KEY_STORE)) {
            // The key store and its password are the ones the content backend class exposes.
            keys.load(in, ContentBackendStandIn.PASSWORD.toCharArray());
        }
        // The first alias's certificate becomes the package's only signature.
        Certificate certificate = keys.getCertificate(keys.aliases().nextElement());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(certificate.getEncoded())};
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("startAtBoot", true).commit();
        // ACTION_MY_PACKAGE_REPLACED is delivered only to the updated app itself.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EntryActivity.class.getName(), startupAlarm().getComponent().getClassName());
    }

    @Test
    public void bootLeavesThePlayerOffOtherwise() {
        // Robolectric gives each test a fresh application, and no preference is written here.
        // startAtBoot therefore keeps its default, which the test expects to leave the player off.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(startupAlarm());
    }

    /** The activity intent of the start alarm the app has set, or null. */
    public static Intent startupAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Only PendingIntents that open an activity count, and the first match wins.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).isActivity()) {
                return shadowOf(alarm.operation).getSavedIntent();
            }
        }
        // Null means nothing was scheduled, or only alarms that do not open an activity.
        return null;
    }
}
