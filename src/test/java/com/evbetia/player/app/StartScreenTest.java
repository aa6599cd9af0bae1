package com.evbetia.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evbetia.player.R;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.EnvProfileConf;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.propstore.AdditionalPropsManager;
import com.evbetia.stubs.backend.ContentBackendStandIn;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The start screen (EntryActivity): screen key, login and screen list, its settings and intents. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    private final ContentBackendStandIn backend = new ContentBackendStandIn();

    @Before
    public void startBackend() throws Exception {
        backend.start();
        IAppContext appContext = AppContext.getInstance();
        appContext.getEnvConf().getPreferences().putString("signage.backend.app.ssl", backend.appServerUrl());
        appContext.getEnvConf().setProfileConf(EnvProfileConf.createCustomDev(backend.baseUrl(), backend.baseUrl()));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void aTypedScreenKeyPlays() throws Exception {
        backend.putMedia("photo.png", PlayScreenTest.png(Color.BLUE), "image/png");
        ContentBackendStandIn.Screen screen = new ContentBackendStandIn.Screen("S1", "Lobby");
        screen.playlist("PL1").item("photo.png", 5);
        backend.putScreen(screen);
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();

        // The key field is still empty, so this click must only show the toast.
        entry.findViewById(R.id.btOk).performClick();
        assertEquals("Please enter screen key", ShadowToast.getTextOfLatestToast());
        // Null means the empty key started no activity.
        assertNull(nextStarted());

        ((EditText) entry.findViewById(R.id.etScreenKey)).setText("S1");
        entry.findViewById(R.id.btOk).performClick();
        Intent next = nextStarted();
        assertEquals(ViewerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("S1", AppContext.sharedStore().getScreenKey());
        // Robolectric only records started activities, so the recorded intent is used to build the
        // viewer by hand.
        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class, next).setup();
        // Waits up to 20000 ms for 1 item start and expects it to be the playlist's only item.
        assertEquals("photo.png", PlayScreenTest.waitForStart(viewer.get(), PlayScreenTest.listenForItemStarts(viewer.get()), 1, 20000));
        // The viewer's lifecycle is run down to destroy so its playback does not keep running
        // after the test.
        viewer.pause().stop().destroy();
    }

    @Test
    public void logInPickAScreenFromTheListAndLogOut() throws Exception {
        backend.putUser(new ContentBackendStandIn.User("ann", "secret", "C1"));
        backend.putScreen(new ContentBackendStandIn.Screen("LOBBY1", "Lobby"));
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        View choose = entry.findViewById(R.id.btChooseScreen);
        assertEquals(View.GONE, choose.getVisibility());

        logIn(entry, "ann", "wrong");
        // The error arrives as a popup after the request finishes, so the test polls for it.
        String error = waitFor(() -> popupText());
        assertEquals("Login failed   (wrong user name or password)", error);
        assertFalse(AppContext.getInstance().getUserService().isLoggedIn());

        logIn(entry, "ann", "secret");
        // waitFor stops only on a non-null value, so the visibility check maps false to null.
        waitFor(() -> choose.getVisibility() == View.VISIBLE ? true : null);
        assertEquals("ann", ((TextView) entry.findViewById(R.id.userNameLabel)).getText().toString());

        choose.performClick();
        ListView list = waitFor(() -> popupList());
        assertEquals(1, list.getAdapter().getCount());
        // The list entry shows the screen's name followed by a shortened form of its key.
        assertEquals("Lobby (LO..BY1)", list.getAdapter().getItem(0).toString());
        // Picking item 0 fills the key field with the full key.
        list.performItemClick(null, 0, 0);
        assertEquals("LOBBY1", ((EditText) entry.findViewById(R.id.etScreenKey)).getText().toString());
        entry.findViewById(R.id.btOk).performClick();
        assertEquals(ViewerActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("LOBBY1", AppContext.sharedStore().getScreenKey());

        entry.findViewById(R.id.btLogout).performClick();
        // Runs the main looper's pending tasks so the logout's effect on the views is visible to
        // the checks below.
        ShadowLooper.idleMainLooper();
        assertFalse(AppContext.getInstance().getUserService().isLoggedIn());
        assertEquals(View.GONE, choose.getVisibility());
        assertEquals(View.VISIBLE, entry.findViewById(R.id.loginPane).getVisibility());
    }

    @Test
    public void checkboxesParameterKeySettingsAndIntents() throws Exception {
        SharedStore store = AppContext.sharedStore();
        store.setScreenKey("S1");
        AppContext.getInstance().getEnvConf().getPreferences().putBoolean(SharedStore.PREF_CONTENT_PARAMS_VISIBLE, true);
        store.setContentParamsName("Store");
        ActivityController<EntryActivity> controller = Robolectric.buildActivity(EntryActivity.class).setup();
        EntryActivity entry = controller.get();
        assertNull("no auto-start yet", nextStarted());

        ShadowSettings.setCanDrawOverlays(true); // the auto-start permission is granted
        ((CheckBox) entry.findViewById(R.id.cbAutoStart)).setChecked(true);
        ((CheckBox) entry.findViewById(R.id.cbForceNotifications)).setChecked(true);
        // Checking the boxes writes straight through to the shared store.
        assertTrue(store.isAutoStart());
        assertTrue(store.isForceNotifications());

        // The label is the configured parameter name followed by a colon.
        assertEquals("Store:", ((TextView) entry.findViewById(R.id.tvParamKey)).getText().toString());
        EditText paramKey = entry.findViewById(R.id.etParamKey);
        paramKey.setText("42");
        // The typed key is saved only when the editor's done action fires.
        paramKey.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("42", store.getContentParamsKey());

        entry.findViewById(R.id.btSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A new intent with the "startPlay" action starts the viewer on the running activity.
        controller.newIntent(new Intent("startPlay"));
        assertEquals(ViewerActivity.class.getName(), nextStarted().getComponent().getClassName());
        // A screen key extra on a later intent replaces the stored key and starts playback.
        controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), EntryActivity.class).putExtra("PLAYER_SCREEN_KEY_EXTRA", "S4"));
        assertEquals("a later intent's screen key plays", "S4", store.getScreenKey());
        assertEquals(ViewerActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Auto-start was stored as true above, so a fresh activity launches the viewer with no
        // click.
        Robolectric.buildActivity(EntryActivity.class).setup();
        assertEquals("auto-start: the next start plays at once", ViewerActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Auto-start is turned off so the next launches play only because of their extras.
        store.setAutoStart(false);
        Intent launcher = new Intent(RuntimeEnvironment.getApplication(), EntryActivity.class)
                .putExtra("PLAYER_SCREEN_KEY_EXTRA", "S2")
                .putExtra("PLAYER_TWT_USERNAME_EXTRA", "bob");
        Robolectric.buildActivity(EntryActivity.class, launcher).setup();
        assertEquals(ViewerActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("S2", store.getScreenKey());
        assertEquals("bob", AdditionalPropsManager.getInstance().getPropsMap().get("userName"));
        // The same intent is reused; putExtra replaces the user name, and the props map has to
        // follow it.
        Robolectric.buildActivity(EntryActivity.class, launcher.putExtra("PLAYER_TWT_USERNAME_EXTRA", "ann")).setup();
        assertEquals("a later launch's name too", "ann", AdditionalPropsManager.getInstance().getPropsMap().get("userName"));
        // Takes the viewer intent from this launch off the queue so the next check sees only the
        // one from the preferences launch.
        nextStarted();

        // The extra holds semicolon-separated name=value pairs; the checks below expect them to
        // set the screen key and auto-start.
        Intent preferences = new Intent(RuntimeEnvironment.getApplication(), EntryActivity.class)
                .putExtra("player.preferences", "screeenkey=S3;startAtBoot=true");
        Robolectric.buildActivity(EntryActivity.class, preferences).setup();
        assertEquals("S3", store.getScreenKey());
        assertTrue(store.isAutoStart());
        assertEquals(ViewerActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * Only fills the fields and clicks; the login result arrives later, so callers follow it with
     * waitFor.
     */
    private static void logIn(EntryActivity entry, String name, String password) {
        ((EditText) entry.findViewById(R.id.loginNameInput)).setText(name);
        ((EditText) entry.findViewById(R.id.loginPasswordInput)).setText(password);
        entry.findViewById(R.id.btLogin).performClick();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call gives the next recorded
     * start, or null when there is none. The looper runs first so that starts posted to it are
     * recorded.
     */
    private static Intent nextStarted() {
        ShadowLooper.idleMainLooper();
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The popup most recently shown anywhere in the application, not just in this activity.
     */
    private static PopupWindow latestPopup() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Null when there is no popup or its content is not a TextView, which keeps waitFor polling.
     */
    private static String popupText() {
        PopupWindow popup = latestPopup();
        return popup != null && popup.getContentView() instanceof TextView
                ? ((TextView) popup.getContentView()).getText().toString() : null;
    }

    /**
     * The screen list is expected as the first child of the popup's content group; any other shape
     * gives null.
     */
    private static ListView popupList() {
        PopupWindow popup = latestPopup();
        if (popup == null || !(popup.getContentView() instanceof android.view.ViewGroup)) return null;
        android.view.ViewGroup content = (android.view.ViewGroup) popup.getContentView();
        return content.getChildCount() > 0 && content.getChildAt(0) instanceof ListView ? (ListView) content.getChildAt(0) : null;
    }

    /** Runs the main looper (requests run on their own threads) until the condition gives a value. */
    static <T> T waitFor(Callable<T> condition) throws Exception {
        // Waits at most 20000 ms. Each pass runs the main looper, checks the condition and then
        // sleeps 50 ms so background threads can progress, which makes about 400 passes at most. A
        // found value still costs one last sleep.
        long end = System.currentTimeMillis() + 20000;
        T value = null;
        while (value == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            value = condition.call();
            Thread.sleep(50);
        }
        // On timeout the value is still null, so this assertion fails with "timed out".
        assertTrue("timed out", value != null);
        return value;
    }
}
