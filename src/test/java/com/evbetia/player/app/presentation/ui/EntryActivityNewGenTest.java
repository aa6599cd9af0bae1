/*
 * Robolectric tests that drive EntryActivityNewGen through its views, against a
 * ContentBackendStandIn serving two screens, S1 "Lobby" and S2 "Hall". Every test except the
 * welcome test first marks onboarding as shown, so that the start screen stays put. The tests then
 * click, type and select tabs. waitFor idles the main looper until a view, an error or a started
 * intent appears, and startedActivity reads the application's queue of started intents. The shared
 * store, the user service and the recent-screens database behind AppContext hold the results the
 * tests assert on.
 */
package com.evbetia.player.app.presentation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evbetia.android.player.R;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.navigationrail.NavigationRailView;
import com.google.android.material.tabs.TabLayout;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.EnvProfileConf;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.data.models.MainTabs;
import com.evbetia.player.app.presentation.ui.onboarding.OnboardingActivity;
import com.evbetia.player.app.presentation.ui.onboarding.WelcomeActivity;
import com.evbetia.player.app.presentation.ui.settings.SendBugReportFragment;
import com.evbetia.player.app.presentation.ui.settings.SettingsFragment;
import com.evbetia.player.app.service.content.ScreenEntity;
import com.evbetia.player.app.service.user.User;
import com.evbetia.player.app.store.AndroidPropertyStore;
import com.evbetia.stubs.backend.ContentBackendStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The second-generation start screen (EntryActivityNewGen) from its intent, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EntryActivityNewGenTest {

    /**
     * JUnit builds one instance per test method, so each test gets a fresh backend and no screens
     * or users carry over.
     */
    private final ContentBackendStandIn backend = new ContentBackendStandIn();

    @Before
    public void startBackend() throws Exception {
        backend.start();
        IAppContext appContext = AppContext.getInstance();
        // Points the app-server preference at backend.appServerUrl() and both profile URLs at
        // backend.baseUrl(); the SSO test later replaces the profile with the app-server address.
        appContext.getEnvConf().getPreferences().putString("signage.backend.app.ssl", backend.appServerUrl());
        appContext.getEnvConf().setProfileConf(EnvProfileConf.createCustomDev(backend.baseUrl(), backend.baseUrl()));
        // The names sort Hall before Lobby, and the log-in test relies on that order when it
        // clicks the first row.
        backend.putScreen(new ContentBackendStandIn.Screen("S1", "Lobby"));
        backend.putScreen(new ContentBackendStandIn.Screen("S2", "Hall"));
    }

    @After
    public void stopBackend() {
        // Stopping in @After runs even when a test fails, so the backend never outlives its test.
        backend.stop();
    }

    private static void onboardingShown() {
        // Writes the onboarding-shown flag into the app's own shared-preferences file; without it
        // EntryActivityNewGen starts WelcomeActivity, as welcomeAndSlidesUntilOnboardingIsSkipped
        // shows.
        new AndroidPropertyStore(RuntimeEnvironment.getApplication(),
                AndroidAppContext.getSharedPreferencesName(RuntimeEnvironment.getApplication())).putBoolean("onboardingIsShown", true);
    }

    @Test
    public void logInThenHomeListsTheScreensAndPlaysOne() throws Exception {
        onboardingShown();
        backend.putUser(new ContentBackendStandIn.User("anna@example.com", "secret", "C1"));
        // Unlike the other tests, this one builds the activity with the intent from newIntent
        // rather than the default one.
        Activity entry = Robolectric.buildActivity(EntryActivityNewGen.class,
                EntryActivityNewGen.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        ShadowLooper.idleMainLooper();

        ((EditText) entry.findViewById(R.id.enter_email_edit_text)).setText("anna@example.com");
        // For a password user, Next reveals the password view; for an SSO user the SSO test shows
        // it starts SsoLoginActivity instead.
        entry.findViewById(R.id.next_button).performClick();
        // The condition yields true or null because waitFor keeps polling for as long as the
        // condition returns null.
        waitFor(() -> entry.findViewById(R.id.enter_password_view).getVisibility() == View.VISIBLE ? true : null);
        ((EditText) entry.findViewById(R.id.password_edit_text)).setText("secret");
        entry.findViewById(R.id.login_button).performClick();

        // A counter starting with "2" matches the two screens put into the backend in
        // startBackend.
        TextView counter = waitFor(() -> {
            TextView view = entry.findViewById(R.id.screens_counter);
            return view != null && view.getText().toString().startsWith("2") ? view : null;
        });
        assertNotNull("the home tab lists the backend's screens", counter);
        assertEquals("anna@example.com", AppContext.getInstance().getUserService().getUser().loginName);

        RecyclerView screens = entry.findViewById(R.id.screens_recycler_view);
        ShadowLooper.idleMainLooper();
        // Measuring and laying out the list by hand, in a 1000 by 1000 box, makes it create its
        // row views, so getChildAt(0) is not null.
        screens.measure(0, 0);
        screens.layout(0, 0, 1000, 1000);
        // Row 0 is Hall, key S2, because the list is sorted by name.
        screens.getChildAt(0).findViewById(R.id.container).performClick();
        Intent viewer = waitFor(() -> startedActivity(ViewerActivity.class));
        assertNotNull(viewer);
        assertEquals("sorted by name, Hall comes first", "S2", AppContext.sharedStore().getScreenKey());
        // Playing the screen also records it as the newest entry of the recent-screens database.
        assertEquals("S2", AndroidAppContext.getInstance().getScreensDataBaseWrapper().loadLastQuantity(5).get(0).key);
    }

    @Test
    public void aWrongPasswordIsShownOnThePasswordField() throws Exception {
        onboardingShown();
        backend.putUser(new ContentBackendStandIn.User("anna@example.com", "secret", "C1"));
        Activity entry = Robolectric.buildActivity(EntryActivityNewGen.class).setup().get();
        ((EditText) entry.findViewById(R.id.enter_email_edit_text)).setText("anna@example.com");
        entry.findViewById(R.id.next_button).performClick();
        waitFor(() -> entry.findViewById(R.id.enter_password_view).getVisibility() == View.VISIBLE ? true : null);
        EditText password = entry.findViewById(R.id.password_edit_text);
        password.setText("wrong");
        entry.findViewById(R.id.login_button).performClick();
        // getError returns null until an error is set, so waitFor waits for the rejected log-in to
        // put its message on the field.
        CharSequence error = waitFor(password::getError);
        assertEquals("Login failed   (wrong user name or password)", String.valueOf(error));
        assertFalse(AppContext.getInstance().getUserService().isLoggedIn());
    }

    @Test
    public void ssoLogInThroughTheIdentityProviderPage() throws Exception {
        onboardingShown();
        // This user has an empty password and the SSO code CODE42, which the redirect below hands
        // back.
        ContentBackendStandIn.User user = new ContentBackendStandIn.User("ben@corp.example", "", "C2");
        user.ssoCode = "CODE42";
        backend.putUser(user);
        // SsoLoginActivity sends the code to the server URL of the profile: here the app server's
        AppContext.getInstance().getEnvConf().setProfileConf(EnvProfileConf.createCustomDev(backend.appServerUrl(), backend.appServerUrl()));
        ActivityController<EntryActivityNewGen> controller = Robolectric.buildActivity(EntryActivityNewGen.class).setup();
        Activity entry = controller.get();
        ((EditText) entry.findViewById(R.id.enter_email_edit_text)).setText("ben@corp.example");
        entry.findViewById(R.id.next_button).performClick();

        // For this user, clicking Next starts SsoLoginActivity instead of showing the password
        // view.
        Intent sso = waitFor(() -> shadowOf(entry).getNextStartedActivity());
        assertEquals(SsoLoginActivity.class.getName(), sso.getComponent().getClassName());
        // The started intent is only recorded, so the test builds SsoLoginActivity from it itself.
        ActivityController<SsoLoginActivity> ssoController = Robolectric.buildActivity(SsoLoginActivity.class, sso).setup();
        android.webkit.WebView web = ssoController.get().findViewById(R.id.sso_login_webview);
        // The web view opens on the backend's sso/login page.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(backend.baseUrl() + "sso/login"));
        // the identity provider sends the browser back to the redirect URI with its code
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://com.evbetia/userSsoLogin?code=CODE42");
        // The activity finishes once the code has been exchanged; the next lines check that it set
        // RESULT_OK and that the user is logged in.
        waitFor(() -> ssoController.get().isFinishing() ? true : null);
        assertEquals(Activity.RESULT_OK, shadowOf(ssoController.get()).getResultCode());
        assertEquals("ben@corp.example", AppContext.getInstance().getUserService().getUser().loginName);

        // Handing RESULT_OK to the entry activity as the answer to the SSO intent is what moves it
        // on to the home tab.
        shadowOf(entry).receiveResult(sso, Activity.RESULT_OK, null);
        assertNotNull("home follows", waitFor(() -> {
            TextView view = entry.findViewById(R.id.screens_counter);
            return view != null && view.getText().toString().startsWith("2") ? view : null;
        }));

        // the log-in tab now shows the user, and logs out
        tabs(entry).getTabAt(MainTabs.LOG_IN.getPosition()).select();
        // Idling lets the work posted by the tab switch run before the user name is read.
        ShadowLooper.idleMainLooper();
        assertEquals("ben@corp.example", ((TextView) entry.findViewById(R.id.user_name)).getText().toString());
        // Logging out first asks for confirmation in an AlertDialog, whose positive button the
        // next line presses.
        entry.findViewById(R.id.logout_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(AppContext.getInstance().getUserService().isLoggedIn());
        // After logging out, the log-in form with its email field is shown again.
        assertNotNull("the log-in form is back", entry.findViewById(R.id.enter_email_edit_text));
    }

    @Test
    public void settingsTabOpensTheSendBugReportScreen() throws Exception {
        Activity entry = settingsTab();
        // SettingsFragment sits in the activity's R.id.container and holds its own preference page
        // in a child container with the same id.
        android.app.Fragment settings = entry.getFragmentManager().findFragmentById(R.id.container);
        assertTrue(settings instanceof SettingsFragment);
        PreferenceFragment page = (PreferenceFragment) settings.getChildFragmentManager().findFragmentById(R.id.container);
        Preference bugReport = page.findPreference(entry.getString(R.string.pref_send_bug_report_key));
        // Calls the preference's click listener directly, as a tap would.
        bugReport.getOnPreferenceClickListener().onPreferenceClick(bugReport);
        ShadowLooper.idleMainLooper();
        // The bug-report screen replaces the preference page in the child container.
        assertTrue(settings.getChildFragmentManager().findFragmentById(R.id.container) instanceof SendBugReportFragment);
        assertNotNull(entry.findViewById(R.id.send_report_button));
    }

    @Test
    public void advancedSettingsPageShowsTheManageConsoleState() throws Exception {
        Activity entry = settingsTab();
        ((NavigationView) entry.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.advanced, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the page's titles are filled in 50 ms after it opens
        android.app.Fragment settings = entry.getFragmentManager().findFragmentById(R.id.container);
        PreferenceFragment page = (PreferenceFragment) settings.getChildFragmentManager().findFragmentById(R.id.container);
        // Nothing in this test sets up the manage console, and the title shows it as off.
        assertEquals("Manage console (off)", page.findPreference("manageConsoleScreen").getTitle().toString());
    }

    /** The start screen with its settings tab selected. */
    private static Activity settingsTab() {
        onboardingShown();
        Activity entry = Robolectric.buildActivity(EntryActivityNewGen.class).setup().get();
        // Tab positions come from MainTabs, so the tests follow the order that enum gives.
        tabs(entry).getTabAt(MainTabs.SETTINGS.getPosition()).select();
        ShadowLooper.idleMainLooper();
        return entry;
    }

    private static TabLayout tabs(Activity entry) {
        // On ordinary-sized screens the tab bar is the navigation panel; the shelf test navigates
        // with a rail instead.
        return entry.findViewById(R.id.navigation_panel);
    }

    @Test
    public void playByScreenKeyAndLogOut() throws Exception {
        onboardingShown();
        Activity entry = Robolectric.buildActivity(EntryActivityNewGen.class).setup().get();
        ShadowLooper.idleMainLooper();
        // not logged in, the first tab plays a screen key
        tabs(entry).getTabAt(MainTabs.HOME.getPosition()).select();
        // While logged out, the home tab offers a screen-key field and a play button.
        ShadowLooper.idleMainLooper();
        ((EditText) entry.findViewById(R.id.screen_key_edit_text)).setText("S1");
        entry.findViewById(R.id.play_button).performClick();
        assertNotNull(waitFor(() -> startedActivity(ViewerActivity.class)));
        // Playing by key stores the typed key as the current screen key.
        assertEquals("S1", AppContext.sharedStore().getScreenKey());
    }

    @Test
    @Config(qualifiers = "w1280dp-h400dp")
    public void shelfScreenMoreTabShowsTheUserAndLogsOut() throws Exception {
        onboardingShown();
        // Logs the user in directly, without going through the backend.
        AppContext.getInstance().getUserService().setUserForTesting(new User("anna@example.com", "C1"));
        Activity entry = Robolectric.buildActivity(EntryActivityNewGen.class).setup().get();
        NavigationRailView rail = entry.findViewById(R.id.navigation_rail_view);
        // The w1280dp-h400dp qualifier gives a wide, short screen, on which the activity shows the
        // navigation rail.
        assertEquals("shelf screens navigate by the rail", View.VISIBLE, rail.getVisibility());
        rail.setSelectedItemId(R.id.more);
        ShadowLooper.idleMainLooper();
        // The More page shows the login name cut after its first part, followed by "@...".
        assertEquals("anna@...", ((TextView) entry.findViewById(R.id.log_out_subtitle)).getText().toString());
        entry.findViewById(R.id.log_out_card).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(AppContext.getInstance().getUserService().isLoggedIn());
        // Logging out removes the More item from the rail and brings back the screen-key field.
        assertNull("logged out, the rail has no More", rail.getMenu().findItem(R.id.more));
        assertNotNull(entry.findViewById(R.id.screen_key_edit_text));
    }

    @Test
    public void welcomeAndSlidesUntilOnboardingIsSkipped() throws Exception {
        // The onboarding flag is unset here, so building the activity starts WelcomeActivity
        // straight away.
        Robolectric.buildActivity(EntryActivityNewGen.class).setup();
        Intent welcome = startedActivity(WelcomeActivity.class);
        assertNotNull("the onboarding-shown flag is off", welcome);
        Activity welcomeActivity = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        // Start leads to the onboarding slides; the test then waits until the first slide's title
        // appears in the view tree.
        welcomeActivity.findViewById(R.id.start_button).performClick();
        Intent slides = startedActivity(OnboardingActivity.class);
        assertNotNull(slides);
        Activity slidesActivity = Robolectric.buildActivity(OnboardingActivity.class, slides).setup().get();
        String title = slidesActivity.getString(R.string.onboarding_title1);
        assertNotNull("the first slide", waitFor(() -> com.evbetia.player.app.PlayScreenTest.findText(slidesActivity.getWindow().getDecorView(), title)));

        // A second WelcomeActivity built from the same intent tests Skip, which sets the
        // onboarding-shown flag, so a newly built start screen no longer opens the welcome page.
        welcomeActivity = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        welcomeActivity.findViewById(R.id.skip_button).performClick();
        assertTrue(AppContext.sharedStore().getPrefOnboardingIsShown());
        Robolectric.buildActivity(EntryActivityNewGen.class).setup();
        assertEquals(null, startedActivity(WelcomeActivity.class));
    }

    @Test
    public void recentScreensKeepTheFiveLastUsedNewestFirst() throws Exception {
        List<String> keys = new ArrayList<>();
        // Eight updates of seven keys, with B updated twice. Newest first, the five last are B
        // (the eighth update), G, F, E and D, while A and C drop out.
        for (String key : new String[] {"A", "B", "C", "D", "E", "F", "G", "B"}) {
            ScreenEntity screen = new ScreenEntity();
            screen.key = key;
            screen.name = "Screen " + key;
            AndroidAppContext.getInstance().getScreensDataBaseWrapper().update(screen);
            // The 5 ms pauses give each update a later time, so the newest-first order is
            // unambiguous.
            Thread.sleep(5);
        }
        for (ScreenEntity screen : AndroidAppContext.getInstance().getScreensDataBaseWrapper().loadLastQuantity(5)) {
            keys.add(screen.key);
        }
        assertEquals(List.of("B", "G", "F", "E", "D"), keys);
    }

    private static Intent startedActivity(Class<? extends Activity> type) {
        // Drains the application's queue of started intents until one matches; the intents it
        // skips are consumed and are not seen by a later call.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (type.getName().equals(i.getComponent().getClassName())) return i;
        }
        // Returns null when nothing matched, including when nothing was started at all.
        return null;
    }

    static <T> T waitFor(Callable<T> condition) throws Exception {
        // Waits up to 15 s of wall-clock time; on timeout the last null is returned, so callers
        // assert the result themselves.
        long end = System.currentTimeMillis() + 15000;
        // Checking once before idling lets a condition that is already met return without running
        // the looper.
        T value = condition.call();
        while (value == null && System.currentTimeMillis() < end) {
            // Each round runs the main looper's due tasks, then sleeps 50 ms so other threads can
            // make progress.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            value = condition.call();
        }
        return value;
    }
}
