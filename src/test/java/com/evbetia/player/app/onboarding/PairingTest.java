/*
 * Drives OnboardingActivity's pairing under Robolectric against the onboarding backend (REST plus
 * WebSocket) and the content backend. Each test waits for the backend to issue a code, checks the
 * Compose screen, plays the backend's account and content choices, and expects the next activity
 * to be ViewerActivity for screen S1. Other tests cover auto-play, the overlay permission, code
 * renewal and error screens. run() advances the paused main looper in 100 ms steps until a
 * condition yields a value, and on timeout it dumps the visible texts from `shown` and the
 * backend's request log. The Compose helpers search the semantics tree for a RootForTest view,
 * then find, read and click nodes by their text.
 */
package com.evbetia.player.app.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.platform.AndroidUiDispatcher;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfiguration;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;

import com.evbetia.player.app.PlayScreenTest;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.EnvProfileConf;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.stubs.backend.ContentBackendStandIn;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.evbetia.stubs.onboarding.OnboardingBackendStandIn;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** A player without a screen key pairs through the onboarding screens and the onboarding backend. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    private final ContentBackendStandIn backend = new ContentBackendStandIn();
    private final OnboardingBackendStandIn onboarding = new OnboardingBackendStandIn();
    private String playerId;
    private ActivityController<OnboardingActivity> splashController;

    @Before
    public void startBackends() throws Exception {
        backend.start();
        onboarding.start();
        IAppContext appContext = AppContext.getInstance();
        // These keys point the onboarding REST and WebSocket clients at the local onboarding
        // server.
        appContext.getEnvConf().getPreferences().putString("signage.backend.onboarding", onboarding.restUrl());
        appContext.getEnvConf().getPreferences().putString("signage.backend.websocket.onboarding", onboarding.webSocketUrl());
        appContext.getEnvConf().setProfileConf(EnvProfileConf.createCustomDev(backend.baseUrl(), backend.baseUrl()));
        // The remote-config default turns the onboarding flow on.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("onboarding_enabled", true));
        // The player id keys every code, subscription and request on the onboarding server.
        playerId = appContext.getPlayerInfo().getPlayerId();
        backend.putMedia("photo.png", PlayScreenTest.png(Color.BLUE), "image/png");
        ContentBackendStandIn.Screen screen = new ContentBackendStandIn.Screen("S1", "Lobby");
        // Screen S1 holds one item, photo.png, which the first test expects the viewer to start.
        screen.playlist("PL1").item("photo.png", 5);
        backend.putScreen(screen);
        // With the choreographer paused, frames are drawn only as the looper clock moves, which
        // run() advances in steps.
        ShadowChoreographer.setPaused(true);
        // requestLog is static because run() is static; it is set here so that the timeout message
        // can list the onboarding server's requests.
        requestLog = onboarding;
        restartComposeDispatch();
    }

    /**
     * Compose's UI dispatcher is static: a frame or post that it scheduled before an earlier test
     * ended was dropped with that test's looper, and it waits for it for ever. Schedules it again.
     */
    static void restartComposeDispatch() throws Exception {
        // Both the main-thread and the current-thread dispatchers are handled, since either may
        // have been left waiting.
        for (kotlin.coroutines.CoroutineContext context : new kotlin.coroutines.CoroutineContext[] {
                AndroidUiDispatcher.Companion.getMain(), AndroidUiDispatcher.Companion.getCurrentThread()}) {
            AndroidUiDispatcher dispatcher = (AndroidUiDispatcher) context.get(kotlin.coroutines.ContinuationInterceptor.Key);
            // The private dispatchCallback field is read by reflection; if the field is absent,
            // getDeclaredField throws and setup fails.
            java.lang.reflect.Field field = AndroidUiDispatcher.class.getDeclaredField("dispatchCallback");
            field.setAccessible(true);
            Object callback = field.get(dispatcher);
            // The callback is posted both as a frame callback and as a main-looper runnable, so
            // whichever one the dispatcher is waiting on fires again.
            dispatcher.getChoreographer().postFrameCallback((android.view.Choreographer.FrameCallback) callback);
            new android.os.Handler(android.os.Looper.getMainLooper()).post((Runnable) callback);
        }
    }

    @After
    public void stopBackends() throws Exception {
        if (splashController != null) {
            splashController.pause().stop().destroy();
            // One second of looper time lets the activity's teardown work finish before the
            // servers stop.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        onboarding.stop();
        backend.stop();
    }

    @Test
    public void pairsThroughTheBackendAndPlaysTheSelectedScreen() throws Exception {
        // A granted overlay permission counts as auto-play on, so no auto-play question is asked.
        ShadowSettings.setCanDrawOverlays(true); // auto-play on
        splashController = Robolectric.buildActivity(OnboardingActivity.class).setup();
        Activity splash = splashController.get();
        shown = splash;
        // The test waits until the server has issued a code for this player, then requires the
        // screen to show it hyphenated.
        String code = run(() -> onboarding.codes(playerId).isEmpty() ? null : onboarding.codes(playerId).get(0));
        run(() -> shows(splash, hyphenated(code)));
        // The test waits until the player has subscribed to the server's push channel before the
        // server starts sending choices.
        run(() -> onboarding.isSubscribed(playerId) ? true : null);

        onboarding.selectAccount(playerId, null);
        run(() -> shows(splash, "Paired. Waiting for content to be selected…"));
        onboarding.selectContent(playerId, "S1");
        // The Intent of the next activity is taken from the application's started-activity queue.
        Intent next = run(PairingTest::nextStarted);
        assertEquals(ViewerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("S1", AppContext.sharedStore().getScreenKey());
        // The viewer is built from that Intent, so it receives exactly what the splash passed on.
        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class, next).setup();
        List<String> started = PlayScreenTest.listenForItemStarts(viewer.get());
        // The splash must finish once it has handed over to the viewer.
        run(() -> splash.isFinishing() ? true : null);
        // the paused choreographer draws (the viewer's first layout too) only as the clock moves: run() moves it
        assertEquals("photo.png", run(() -> started.isEmpty() ? null : started.get(0)));
        viewer.pause().stop().destroy();
    }

    @Test
    public void withTheWebSocketDownPollingTakesOverAndAutoPlayOffAsksFirst() throws Exception {
        // With the WebSocket refused, the player must fall back to polling, which shows up as a
        // pairing status GET in the request log.
        onboarding.setWebSocketUp(false);
        splashController = Robolectric.buildActivity(OnboardingActivity.class).setup();
        Activity splash = splashController.get();
        shown = splash;
        String code = run(() -> onboarding.codes(playerId).isEmpty() ? null : onboarding.codes(playerId).get(0));
        run(() -> shows(splash, hyphenated(code)));
        run(() -> onboarding.requests().contains("GET /devices/" + playerId + "/pairing/status") ? true : null);

        onboarding.selectAccount(playerId, null);
        run(() -> shows(splash, "Paired. Waiting for content to be selected…"));
        onboarding.selectContent(playerId, "S1");
        // The auto-play question appears here, unlike in the first test, where the overlay grant
        // meant auto-play was already on.
        run(() -> shows(splash, "Play automatically on start?"));
        click(splash, "Skip");
        Intent next = run(PairingTest::nextStarted);
        assertEquals(ViewerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("S1", AppContext.sharedStore().getScreenKey());
    }

    @Test
    public void enablingAutoPlayAsksForTheOverlayPermissionAndOnceGrantedPlaysWithAutoStart() throws Exception {
        // the device's settings app, which shows the overlay permission screen
        ComponentName overlaySettings = new ComponentName("com.android.settings", "com.android.settings.OverlaySettings");
        IntentFilter filter = new IntentFilter(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        // The settings activity and its intent filter are registered so that the
        // overlay-permission Intent resolves to an activity.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(overlaySettings);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(overlaySettings, filter);
        splashController = Robolectric.buildActivity(OnboardingActivity.class).setup();
        Activity splash = splashController.get();
        shown = splash;
        run(() -> onboarding.isSubscribed(playerId) ? true : null);
        onboarding.selectAccount(playerId, null);
        run(() -> shows(splash, "Paired. Waiting for content to be selected…"));
        onboarding.selectContent(playerId, "S1");
        run(() -> shows(splash, "Play automatically on start?"));
        click(splash, "Enable auto play");
        // The positive button of the latest alert dialog is pressed.
        run(ShadowAlertDialog::getLatestAlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Go to settings"
        // peek leaves the Intent in the queue, so the assertEquals below must consume it before
        // the viewer's Intent can be read.
        Intent overlay = run(() -> Shadows.shadowOf(splash).peekNextStartedActivityForResult()).intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());

        ShadowSettings.setCanDrawOverlays(true); // the user allows it and comes back
        // A RESULT_OK result for the overlay request lets the flow go on to start the viewer with
        // auto-start stored.
        Shadows.shadowOf(splash).receiveResult(overlay, Activity.RESULT_OK, null);
        assertEquals(overlay, nextStarted());
        Intent next = run(PairingTest::nextStarted);
        assertEquals(ViewerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue("auto-play on", AppContext.sharedStore().isAutoStart());
    }

    @Test
    public void anExpiredCodeIsRenewedAndErrorsAreShown() throws Exception {
        // The listener is registered before the activity starts so that its first screen-view
        // event is caught.
        List<String> events = firebaseEvents();
        // A 1.5 s lifetime makes the first code expire while the test waits, which brings up the
        // "Are you still there?" dialog.
        onboarding.setTtlMillis(1500);
        splashController = Robolectric.buildActivity(OnboardingActivity.class).setup();
        Activity splash = splashController.get();
        shown = splash;
        run(() -> onboarding.codes(playerId).isEmpty() ? null : true);
        run(() -> shows(splash, "Are you still there?"));
        // A long lifetime is set before renewal, so the second code does not expire during the
        // rest of the test.
        onboarding.setTtlMillis(600000);
        click(splash, "Get a new code");
        // Renewal must issue a second code for the same player, which is then shown in place of
        // the first.
        String second = run(() -> onboarding.codes(playerId).size() == 2 ? onboarding.codes(playerId).get(1) : null);
        run(() -> shows(splash, hyphenated(second)));
        // The condition returns true only once the dialog text is gone.
        run(() -> shows(splash, "Are you still there?") == null ? true : null);

        run(() -> onboarding.isSubscribed(playerId) ? true : null);
        // Code 1001 must show the generic pairing failure, while 010 has a message of its own.
        onboarding.fail(playerId, "1001", "pairing rejected");
        run(() -> shows(splash, "The player could not be paired. Please try again."));
        onboarding.fail(playerId, "010", "code expired");
        run(() -> shows(splash, "The pairing code has expired"));

        // The screens shown and the errors reached Firebase Analytics
        run(() -> events.contains("NS_ERROR 010") ? true : null);
        assertTrue(events.toString(), events.containsAll(java.util.Arrays.asList(
                "NS_SCREEN_VIEW NS_PAIRING_SCREEN", "NS_SCREEN_VIEW NS_PAIRING_TTL_DIALOG", "NS_ERROR 1001")));
    }

    /**
     * The events that reach Firebase Analytics' measurement, through its own listener, as
     * "name screen" or "NS_ERROR code"; the install grants the app its normal permissions.
     */
    private static List<String> firebaseEvents() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The two network permissions are granted so that the analytics SDK gets its normal
        // permissions.
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        // The list is copy-on-write because the listener may add events from another thread while
        // the test reads it.
        List<String> events = new java.util.concurrent.CopyOnWriteArrayList<>();
        com.google.android.gms.measurement.api.AppMeasurementSdk.getInstance(app).registerOnMeasurementEventListener(
                (origin, name, params, time) -> events.add(name + " " + params.getString(name.equals("NS_ERROR") ? "NS_ERROR_CODE" : "NS_SCREEN_NAME")));
        return events;
    }

    private static String hyphenated(String code) {
        // Splits after the second and fourth characters, so "123456" becomes "12-34-56"; a code
        // shorter than 4 characters throws.
        return code.substring(0, 2) + "-" + code.substring(2, 4) + "-" + code.substring(4);
    }

    private static Intent nextStarted() {
        // Each call takes the next Intent off the queue, and returns null when the queue is empty,
        // so run() keeps polling.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs the main looper in bounded steps (the pairing runs on its own threads) until the condition gives a value. */
    private static Activity shown;
    /**
     * requestLog is static so that run() can include the onboarding server's request log in its
     * timeout message.
     */
    private static OnboardingBackendStandIn requestLog;

    private static StringBuilder texts(SemanticsNode node, StringBuilder out) {
        // Dumps the tree depth-first as bracketed texts, with "[]" for a node without text, to
        // show what was on screen at a timeout.
        out.append('[').append(text(node)).append(']');
        for (SemanticsNode child : node.getChildren()) texts(child, out);
        return out;
    }

    private static <T> T run(Callable<T> condition) throws Exception {
        // Each call gets its own 30 s limit.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Idling for 100 ms also moves the clock, which lets delayed posts run and lets the
            // paused choreographer draw.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            T value = condition.call();
            // A null result means "not yet", so conditions return null to keep waiting and any
            // non-null value to stop.
            if (value != null) {
                return value;
            }
            Thread.sleep(20);
        }
        // The semantics dump is skipped when no activity is shown, while the request log is always
        // included.
        throw new AssertionError("timed out; on screen: " + (shown != null ? texts(root(shown.getWindow().getDecorView()).getSemanticsOwner().getUnmergedRootSemanticsNode(), new StringBuilder()) : null)
                + "; requests: " + requestLog.requests());
    }

    /** The text shown by the Compose screen that contains part, or null. */
    static String shows(Activity activity, String part) {
        // Matches by substring, so a line of text that contains part is enough, and the whole text
        // of the node is returned.
        SemanticsNode node = find(root(activity.getWindow().getDecorView()).getSemanticsOwner().getUnmergedRootSemanticsNode(), part, false);
        return node != null ? text(node) : null;
    }

    /** Clicks the Compose node that shows the text, or its clickable parent. */
    static void click(Activity activity, String text) {
        // An exact text match is needed here, so that a label is not confused with a longer text
        // that contains it.
        SemanticsNode node = find(root(activity.getWindow().getDecorView()).getSemanticsOwner().getUnmergedRootSemanticsNode(), text, true);
        // A text node is often not clickable itself, so the walk goes up the parents to the first
        // node with an OnClick action.
        while (node != null && !node.getConfig().contains(SemanticsActions.INSTANCE.getOnClick())) {
            node = node.getParent();
        }
        assertTrue("clickable: " + text, node != null);
        AccessibilityAction<?> action = node.getConfig().get(SemanticsActions.INSTANCE.getOnClick());
        ((kotlin.jvm.functions.Function0<?>) action.getAction()).invoke();
    }

    /**
     * Searches the view tree depth-first for the first view that is a Compose RootForTest,
     * returning null if none is found.
     */
    private static RootForTest root(View view) {
        if (view instanceof RootForTest) {
            return (RootForTest) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RootForTest found = root(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static SemanticsNode find(SemanticsNode node, String part, boolean whole) {
        // With whole set the text must equal part, otherwise containing it is enough; an empty
        // part matches the first node visited.
        if (whole ? text(node).equals(part) : text(node).contains(part)) {
            return node;
        }
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode found = find(child, part, whole);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static String text(SemanticsNode node) {
        SemanticsConfiguration config = node.getConfig();
        StringBuilder text = new StringBuilder();
        if (config.contains(SemanticsProperties.INSTANCE.getText())) {
            for (AnnotatedString part : (List<AnnotatedString>) config.get(SemanticsProperties.INSTANCE.getText())) {
                text.append(part.getText());
            }
        }
        return text.toString();
    }
}
