/*
 * Exercises the settings screen's upgrade check against ContentBackendStandIn, which serves
 * versions-support.json, versions.json and an APK. setUp sets the device identity and installs the
 * installer package, so UpgradeHelperFactory picks MinixIntentUpgradeHelper. It also points the
 * upgrade-server preference at the backend. checkFromSettings clicks the check preference and
 * pumps the main looper until the preference is enabled again. It then returns the activity that
 * was started, if any. The tests check the install intent and downloaded file, that an OS override
 * stops further requests, and that a missing APK raises a toast.
 */
package com.evbetia.player.app.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.evbetia.player.app.SettingsActivity;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IEnvConf;
import com.evbetia.stubs.backend.ContentBackendStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The settings' upgrade check against the upgrade server, on a device with the installer app. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentBackendStandIn server = new ContentBackendStandIn();

    @Before
    public void setUp() throws Exception {
        // Started first because the upgrade-server preference below needs the backend's base URL.
        server.start();
        // a device that UpgradeHelperFactory gives to the installer app
        ShadowBuild.setManufacturer("MINIX");
        ShadowBuild.setProduct("rk3566_x66i");
        ShadowBuild.setModel("rk3566");
        PackageInfo installer = new PackageInfo();
        installer.packageName = "com.evbetia.android.appinstaller";
        // Registering a PackageInfo under the installer's package name makes the package manager
        // report it as installed.
        shadowOf(app.getPackageManager()).installPackage(installer);
        // Files put on the backend are fetched under PlayerBackend/creative/get/, which is the
        // path the request checks use.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("upgradeVersion", "latest")
                .putString("staticUpgradeServer", server.baseUrl() + "PlayerBackend/creative/get/").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void versions(String osOverride, String latest) {
        // The first argument becomes osVersionBelow; the tests expect the override to apply with
        // 99 and the latest version to be used with 20.
        server.putMedia("versions-support.json", ("{\"osOverrides\":[{\"os\":\"Android\",\"osVersionBelow\":\"" + osOverride
                + "\",\"version\":\"6.0.0\"}]}").getBytes(StandardCharsets.UTF_8), "application/json");
        server.putMedia("versions.json", ("{\"latest\":\"" + latest + "\"}").getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static String apkName(String version) {
        IEnvConf env = AppContext.getInstance().getEnvConf();
        // For example, a brandless debug build gives signage-dev-99.1.0.apk.
        return (env.isBrandless() ? "signage" : "evbetia") + (env.isDebug() ? "-dev-" : "-rel-") + version + ".apk";
    }

    /** Runs the settings screen's upgrade check to its end; answers the activity it started, if any. */
    private Intent checkFromSettings() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference check = settings.findPreference("upgradeVersionCheckAction");
        // The listener is invoked directly; the test treats the disabled preference as the sign
        // that the check is still running.
        check.getOnPreferenceClickListener().onPreferenceClick(check);
        long end = System.currentTimeMillis() + 30000;
        // Background work posts its results to the main looper, so the looper is idled every 50 ms
        // until the preference is enabled again or 30 s pass.
        while (!check.isEnabled() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("the check ends", check.isEnabled());
        // Returns null when no activity was started; this call also removes the activity from the
        // queue.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aNewerVersionIsDownloadedAndHandedToTheInstallerApp() throws Exception {
        versions("20", "99.1.0");
        // Only this version's APK is served, so the download succeeds.
        server.putMedia(apkName("99.1.0"), "APK 99.1.0".getBytes(StandardCharsets.UTF_8), "application/vnd.android.package-archive");

        Intent install = checkFromSettings();
        assertNotNull(install);
        assertEquals("evbetia.intent.action.UPDATE_APK", install.getAction());
        assertEquals("com.evbetia.android.appinstaller.MainActivity", install.getComponent().getClassName());
        Uri apk = install.getParcelableExtra(Intent.EXTRA_STREAM);
        // The APK is shared through a file provider whose authority is the package name plus
        // .upgradefileprovider.
        assertEquals(app.getPackageName() + ".upgradefileprovider", apk.getAuthority());
        // The download is kept in the cache directory under the APK name with the nv-install_
        // prefix.
        File downloaded = new File(app.getCacheDir(), "nv-install_" + apkName("99.1.0"));
        assertTrue(apk.getPath().endsWith(downloaded.getName()));
        assertEquals("APK 99.1.0", new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void anOsOverrideBelowTheLatestKeepsTheCurrentVersion() throws Exception {
        versions("99", "99.1.0");
        assertEquals(null, checkFromSettings());
        // With the override taken, neither versions.json nor the APK is requested.
        assertTrue("the override is taken instead of the latest version", server.requests("/PlayerBackend/creative/get/versions.json").isEmpty());
        assertTrue(server.requests("/PlayerBackend/creative/get/" + apkName("99.1.0")).isEmpty());
    }

    @Test
    public void aFailedDownloadIsReported() throws Exception {
        // The backend serves no APK for 99.2.0, so the download fails and a toast reports the
        // error.
        versions("20", "99.2.0");
        assertEquals(null, checkFromSettings());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Upgrade download error"));
    }

    @Test
    public void theFactoryPicksTheInstallerOfTheDevice() {
        // With setUp's manufacturer and model, and the installer present, the factory picks the
        // intent helper; other manufacturers pick other helpers.
        assertTrue(new UpgradeHelperFactory().getUpgradeHelper() instanceof MinixIntentUpgradeHelper);
        ShadowBuild.setManufacturer("Philips");
        assertTrue(new UpgradeHelperFactory().getUpgradeHelper() instanceof PhilipsUpgradeHelper);
        ShadowBuild.setManufacturer("generic");
        assertTrue(new UpgradeHelperFactory().getUpgradeHelper() instanceof RootUpgradeHelper);
    }
}
