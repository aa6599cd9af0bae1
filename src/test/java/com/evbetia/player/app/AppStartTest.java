/*
 * Checks three things: that Robolectric boots the app's own Application class, that its startup
 * fills both the app context and the Koin container, and that the launcher activity reaches
 * RESUMED.
 */
package com.evbetia.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.onboarding.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The application boots as Android starts it, and the launcher activity comes up. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationBootsAndLauncherComesUp() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertEquals("the app runs at its target SDK", 34, RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion);
        IAppContext appContext = AppContext.getInstance();
        assertNotNull("initFromApp sets the app context", appContext);
        // Koin must hand out the same object that AppContext.getInstance() returns, not a second
        // instance.
        assertSame(appContext, KoinJavaComponent.get(IAppContext.class));
        // EventsHandler resolves only if the Koin modules were started at boot.
        assertNotNull("Koin modules of conf/di are started", KoinJavaComponent.get(EventsHandler.class));

        // setup() drives create, start and resume, so RESUMED means the whole start path ran
        // without throwing.
        ActivityController<OnboardingActivity> launcher = Robolectric.buildActivity(OnboardingActivity.class).setup();
        assertEquals(Lifecycle.State.RESUMED, launcher.get().getLifecycle().getCurrentState());
        launcher.pause().stop().destroy(); // its splash animates endlessly: later tests idle the looper
    }
}
