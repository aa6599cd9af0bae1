/*
 * Robolectric tests of where the onboarding splash sends the app, each checking the class of the
 * first activity it starts. Both tests share routeFromSplash, which starts the splash, advances
 * the paused main looper in 100 ms steps and returns the first started intent. Store and
 * permission settings made earlier in a test stay in force for its later calls, so each case adds
 * one condition to the one before it.
 */
package com.evbetia.player.app.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.evbetia.player.app.EntryActivity;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.service.user.User;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** The splash (OnboardingActivity) routes by the onboarding_enabled flag, the screen key, auto-play and login. */
@RunWith(RobolectricTestRunner.class)
public class SplashRoutingTest {

    /**
     * Runs before each test, so every splash starts with frames paused.
     */
    @Before
    public void pauseFrames() throws Exception {
        // the splash animates endlessly: frames come only when the clock moves
        ShadowChoreographer.setPaused(true);
        PairingTest.restartComposeDispatch();
    }

    @Test
    public void legacyFlowPlaysAStoredKeyWithAutoPlayElseShowsTheStartScreen() throws Exception {
        // With no screen key stored and nothing else set, the splash goes to EntryActivity.
        assertEquals(EntryActivity.class.getName(), routeFromSplash().getComponent().getClassName());

        AppContext.sharedStore().setScreenKey("S1");
        ShadowSettings.setCanDrawOverlays(true); // the auto-start permission: auto-play on
        // The stored key and the overlay permission together select ViewerActivity; the next line
        // checks that routing leaves the stored key unchanged.
        assertEquals(ViewerActivity.class.getName(), routeFromSplash().getComponent().getClassName());
        assertEquals("S1", AppContext.sharedStore().getScreenKey());
    }

    @Test
    public void onboardingFlowRoutesByKeyAutoPlayAndLogin() throws Exception {
        // Sets the flag only as a Remote Config default; all three checks below run with it on.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("onboarding_enabled", true));

        AppContext.sharedStore().setScreenKey("S1");
        // The key set on the line above is not enough on its own: without the overlay permission
        // the splash still goes to EntryActivity.
        assertEquals("a key without auto-play", EntryActivity.class.getName(), routeFromSplash().getComponent().getClassName());

        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("a key with auto-play", ViewerActivity.class.getName(), routeFromSplash().getComponent().getClassName());

        // Clearing the key and logging a user in directly, without the backend, isolates the
        // logged-in case, which also lands on EntryActivity.
        AppContext.sharedStore().setScreenKey("");
        AppContext.getInstance().getUserService().setUserForTesting(new User("ann", "C1"));
        assertEquals("no key, logged in", EntryActivity.class.getName(), routeFromSplash().getComponent().getClassName());
    }

    /** Starts the launcher activity and runs the main looper until it starts the next activity. */
    static Intent routeFromSplash() throws InterruptedException {
        ActivityController<OnboardingActivity> splash = Robolectric.buildActivity(OnboardingActivity.class).setup();
        // Up to 300 rounds of 100 ms of looper time plus 20 ms of real sleep: about 30 s of looper
        // time and 6 s of real waiting before giving up.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                // Taking the splash through pause, stop and destroy ends it before the caller
                // builds another, so only one splash runs at a time.
                splash.pause().stop().destroy();
                return next;
            }
            Thread.sleep(20); // the routing waits on work of other threads
        }
        // Reached only when nothing was started in time; asserting null as not-null always fails,
        // and the message names the routing that was expected.
        assertNotNull("the splash routed on", null);
        return null;
    }
}
