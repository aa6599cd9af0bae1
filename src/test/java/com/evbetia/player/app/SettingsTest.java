package com.evbetia.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.evbetia.player.app.event.camera.sony.SonyCameraTest.basic;
import static com.evbetia.player.app.event.camera.sony.SonyCameraTest.sonySettings;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.evbetia.player.R;
import com.evbetia.player.app.event.camera.trumedia.TruMediaAudienceProvider;
import com.evbetia.player.app.presentation.ui.SettingsExtraValueActivity;
import com.evbetia.player.app.services.ManageConsoleTest;
import com.evbetia.player.app.services.ViewerActivityGuardMonitorService;
import com.evbetia.player.app.services.webserver.CameraServerController;
import com.evbetia.player.app.services.webserver.EvbetiaWebServerService;
import com.evbetia.player.app.services.webserver.WebServerTest;
import com.evbetia.stubs.events.SonyAitriosStandIn;
import com.evbetia.player.app.settings.api.CustomApiSettingsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, its extra values and the custom API settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebServerTest.JobWork.class)
public class SettingsTest {

    /**
     * The default SharedPreferences, which the tests seed before an action and read afterwards to
     * check what the settings stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Keys the settings screen looks up or handles (those it removes outside debug builds aside). */
    private static final String[] KEYS = {
            "advanced", "player", "logging", "clearCache", "restoreSettingsDefaults", "clearBrowserCache",
            "createDebugInfoZip", "openPrivacyPage", "webViewVersionInfo", "apiIntegrationSettings",
            "upgradeVersion", "upgradeVersionCheckAction", "startOnInactivity", "startOnInactivityInterval",
            "cacheLocation", "playerId", "playerName", "useExternalCamera", "cameraVendor", "rollingTextRenderer",
            "requestOrientation", "useLocalProperties", "resetNextItemCountdown", "serialEventsVendorId",
            "serialEventsProductId", "keepScreenOn", "logDebug", "logFilesCount", "logTotalSize", "restartKeepAlive",
            "serverConfiguration", "playSyncEnable", "playSyncNtpServer", "videoTransitionsMode", "videoLoopMode",
            "syncFrequency", "pref_web_server_switch", "pref_web_server_port", "pref_web_server_use_tls",
            "pref_thermometer_switch", "pref_extra_info", "pref_local_config", "pref_webview_trust_ssl",
            "pref_webview_custom_user_agent_key", "pref_delete_device_owner_key"};

    @Test
    public void theSettingsScreenHoldsItsPreferencesAndRunsItsActions() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        List<String> missing = new ArrayList<>();
        for (String key : KEYS) {
            if (settings.findPreference(key) == null) {
                missing.add(key);
            }
        }
        // Every missing key is collected first and then compared with an empty list, so one
        // failure names all of them.
        assertEquals("preferences of R.xml.settings", new ArrayList<String>(), missing);
        // Order counts here, since lists from Arrays.asList are compared element by element.
        assertEquals("the camera vendors the code handles", Arrays.asList("Sony", "Seemetrix", TruMediaAudienceProvider.VENDOR),
                Arrays.asList(((ListPreference) settings.findPreference("cameraVendor")).getEntryValues()));

        click(settings, "clearCache");
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());

        // the web server switch starts its service
        SwitchPreference webServer = (SwitchPreference) settings.findPreference("pref_web_server_switch");
        // Cleared first because the recorded list is static and may still hold work from earlier
        // taps or tests.
        WebServerTest.JobWork.work.clear();
        // The change listener is called directly with true, and it must return true for the change
        // to be kept.
        assertTrue(webServer.getOnPreferenceChangeListener().onPreferenceChange(webServer, true));
        assertEquals(EvbetiaWebServerService.class.getName(), WebServerTest.JobWork.work.get(0).getComponent().getClassName());
        // the TLS switch restarts it with the new value
        SwitchPreference tls = (SwitchPreference) settings.findPreference("pref_web_server_use_tls");
        assertTrue(tls.getOnPreferenceChangeListener().onPreferenceChange(tls, true));
        // The last recorded work is the restart, so its USE_TLS extra must carry the new value.
        assertTrue(WebServerTest.JobWork.work.get(WebServerTest.JobWork.work.size() - 1).getBooleanExtra("USE_TLS", false));

        // the keep-alive switch starts and stops the guard monitor's service
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        click(settings, "restartKeepAlive");
        assertEquals("ALIVE_GUARD_MONITOR_START_SERVICE", ManageConsoleTest.nextStarted(ViewerActivityGuardMonitorService.class).getAction());
        // A second tap turns the switch back, which sends the stop action.
        click(settings, "restartKeepAlive");
        assertEquals("ALIVE_GUARD_MONITOR_STOP_SERVICE", ManageConsoleTest.nextStarted(ViewerActivityGuardMonitorService.class).getAction());

        // the privacy page, and the system's WebView settings from the WebView entry that shows its user agent
        click(settings, "openPrivacyPage");
        Intent privacy = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(settings.getString(R.string.privacyLink), privacy.getDataString());
        click(settings, "webViewVersionInfo");
        assertEquals(Settings.ACTION_WEBVIEW_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        // The summary holds the WebView's user agent, so only its prefix is checked.
        assertTrue(settings.findPreference("webViewVersionInfo").getSummary().toString().startsWith("User-Agent: "));

        // restore defaults, once confirmed
        prefs.edit().putString("syncFrequency", "7").putBoolean("keepScreenOn", false).putString("customExtraInfo", "x").commit();
        click(settings, "restoreSettingsDefaults");
        // Nothing is reset until the dialog's positive button is pressed; the looper then runs so
        // the reset and its toast complete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(settings.getString(R.string.restore_settings_defaults_done), ShadowToast.getTextOfLatestToast());
        assertEquals("1", prefs.getString("syncFrequency", null));
        assertTrue(prefs.getBoolean("keepScreenOn", false));
        assertFalse(prefs.contains("customExtraInfo"));
    }

    @Test
    public void startCameraStartsTheSonyInferenceAndStopCameraStopsIt() throws Exception {
        SonyAitriosStandIn cloud = new SonyAitriosStandIn("client-1", "secret-1", "cam-1");
        try {
            // Runs before the activity is built, so whatever it stores is in place when the
            // settings screen is created.
            sonySettings(cloud, "secret-1");
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            click(settings, "cameraGroup");
            // cameraGroup is a nested screen whose entries sit in the list of its own dialog, so
            // its entries must be tapped through that list and not the main one.
            ListView camera = ((PreferenceScreen) settings.findPreference("cameraGroup")).getDialog().findViewById(android.R.id.list);
            Preference startStop = settings.findPreference("sonyStartStop");

            // Cleared so that index 0 below is the first work this tap records.
            WebServerTest.JobWork.work.clear();
            click(camera, startStop);
            waitForTitle(startStop, settings.getString(R.string.sony_action_stop));
            // the local camera server is started first, then the cloud starts the camera's inference
            assertTrue(WebServerTest.JobWork.work.get(0).getBooleanExtra(CameraServerController.EXTRA_IS_CAMERA_SERVER, false));
            // The first cloud request must be the token request carrying the value basic builds
            // from the client id and secret.
            assertEquals("POST /oauth2/default/v1/token " + basic("client-1:secret-1"), cloud.requests.get(0));
            assertTrue(cloud.requests.get(cloud.requests.size() - 1).startsWith("PATCH /api/v2/devices/cam-1/modules/"));
            assertEquals(2, processState(cloud));

            click(camera, startStop);
            waitForTitle(startStop, settings.getString(R.string.sony_action_start));
            assertTrue(cloud.requests.get(cloud.requests.size() - 1).startsWith("PATCH /api/v2/devices/cam-1/modules/"));
            assertEquals(1, processState(cloud));
        } finally {
            cloud.stop();
        }
    }

    private static int processState(SonyAitriosStandIn cloud) {
        return cloud.configuration().getAsJsonObject("edge_app").getAsJsonObject("common_settings").get("process_state").getAsInt();
    }

    /** The entry's title tells the action's result, set on the main thread once the cloud has answered. */
    private static void waitForTitle(Preference preference, String title) throws InterruptedException {
        // Polls for up to 10 s; contentEquals lets the title be compared as any CharSequence.
        for (long end = System.currentTimeMillis() + 10000; !title.contentEquals(preference.getTitle())
                && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The assertion after the loop makes a timeout fail with both titles shown.
        assertEquals(title, String.valueOf(preference.getTitle()));
    }

    /** Taps the entry of the screen's list, as a person would; the changes it stores reach the app 50 ms later. */
    private static void click(SettingsActivity settings, String key) {
        // Only entries of the main list can be reached this way; entries inside a nested screen
        // need that screen's dialog list.
        click(settings.getListView(), settings.findPreference(key));
    }

    private static void click(ListView list, Preference preference) {
        ListAdapter entries = list.getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Matches the very Preference object the adapter holds, by identity.
            if (entries.getItem(i) == preference) {
                // The clicked view is null; the list's item click listener gets the position and
                // id.
                list.performItemClick(null, i, entries.getItemId(i));
            }
        }
        // 100 ms covers the 50 ms delay before stored changes reach the app, so callers can check
        // them right away.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void extraValuesAreAddedToThePlayerInfo() {
        SettingsExtraValueActivity extra = Robolectric.buildActivity(SettingsExtraValueActivity.class).setup().get();
        ((EditText) extra.findViewById(R.id.key_edit_text)).setText("floor");
        ((EditText) extra.findViewById(R.id.value_edit_text)).setText("2");
        extra.findViewById(R.id.add_button).performClick();
        assertEquals(1, ((RecyclerView) extra.findViewById(R.id.container)).getAdapter().getItemCount());
        // The stored string doubles as the failure message, so a failing run shows what was saved.
        assertTrue(prefs.getString("customExtraInfo", ""), prefs.getString("customExtraInfo", "").contains("floor"));
    }

    @Test
    public void customApiSettingsAreAddedAndListed() {
        CustomApiSettingsActivity api = Robolectric.buildActivity(CustomApiSettingsActivity.class).setup().get();
        api.findViewById(R.id.add_button).performClick();
        // Runs the work the add tap posted before the form fields are looked up.
        ShadowLooper.idleMainLooper();
        ((EditText) api.findViewById(R.id.name)).setText("weather");
        ((EditText) api.findViewById(R.id.url)).setText("https://127.0.0.1:1/weather");
        ((EditText) api.findViewById(R.id.refreshIntervalEditText)).setText("60");
        ((EditText) api.findViewById(R.id.propertyKey)).setText("wx");
        api.findViewById(R.id.save_button).performClick();
        // Lets the save finish on the main thread before the list is counted.
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((RecyclerView) api.findViewById(R.id.apiListRecyclerView)).getAdapter().getItemCount());
    }
}
