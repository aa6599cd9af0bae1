/*
 * Checks the two sources of player time. The first test points the clock-sync preferences at an
 * NTP server started here with a two-hour offset, launches the viewer, and polls until the
 * play-sync clock holds an online reading. The second test gives the backend's Date header a
 * two-hour offset and asks a fresh TimeProvider for server time. For both tests, @Before starts
 * the backend and points the custom dev profile at it, and @After stops it.
 */
package com.evbetia.player.app.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.util.time.TimeProvider;
import com.evbetia.stubs.backend.ContentBackendStandIn;
import com.evbetia.stubs.events.NtpServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The play-sync clock follows the NTP server of the clock setting; the server time comes from the backend's Date. */
@RunWith(RobolectricTestRunner.class)
public class PlaySyncClockTest {

    /**
     * One hour in milliseconds; both offsets are two of these.
     */
    private static final long HOUR = 3600_000L;

    private final ContentBackendStandIn backend = new ContentBackendStandIn();

    @Before
    public void startBackend() throws Exception {
        backend.start();
        // Both profile URLs go to the same backend here. The second test replaces the first URL.
        AppContext.getInstance().getEnvConf().setProfileConf(EnvProfileConf.createCustomDev(backend.baseUrl(), backend.baseUrl()));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void thePlayClockFollowsTheNtpServer() throws Exception {
        NtpServerStandIn ntp = new NtpServerStandIn().start();
        ntp.offsetMs = 2 * HOUR;
        IPropertyStore prefs = AppContext.sharedStore().getEnvConf().getPreferences();
        prefs.putBoolean(SharedStore.PREF_CLOCK_SYNC_MODE, true);
        prefs.putString(SharedStore.PREF_CLOCK_SERVER, ntp.hostPort());
        AppContext.sharedStore().setScreenKey("NONE");
        // The clock preferences are written before the viewer is set up. The loop below waits for
        // the clock the viewer brings up.
        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class).setup();

        PlaySyncClock clock = AppContext.getInstance().getPlayClock();
        // Polls for at most 20 s. Each pass idles the main looper so posted work runs, then sleeps
        // 50 ms. On timeout the loop just ends and the assertions report the failure.
        long end = System.currentTimeMillis() + 20000;
        while (!(clock.isEnabled() && clock.getClockInfo().isInitialized() && clock.getClockInfo().getClock().isReceivedOnline())
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The skew is taken before teardown, while the clock still holds the server's reading.
        long skew = clock.getTime() - System.currentTimeMillis();
        viewer.pause().stop().destroy();
        ntp.stop();
        // For example, an offset of 7,200,000 ms passes if the measured skew is within 5,000 ms of
        // it.
        assertEquals("two hours ahead (the device clock here is Robolectric's, a few s off the wall's)", 2 * HOUR, skew, 5000);
        assertTrue(clock.isClockUpdated());
    }

    @Test
    public void thePlayerTimeFollowsTheServersDate() throws Exception {
        backend.appServerClockOffsetMs = 2 * HOUR;
        // the listener whose Date the test sets answers the server URL's root
        AppContext.getInstance().getEnvConf().setProfileConf(EnvProfileConf.createCustomDev(backend.appServerUrl(), backend.baseUrl()));
        TimeProvider time = new TimeProvider();

        // checkServerTime must succeed first; the two readings below depend on it.
        assertTrue(time.checkServerTime(AppContext.getInstance()));
        // Both this and the next reading allow 5 s, since each compares against the device clock
        // read a moment later.
        assertEquals(System.currentTimeMillis() + 2 * HOUR, time.getCurrentServerTime(), 5000);
        assertEquals("a device clock behind the server's gives the server's time", System.currentTimeMillis() + 2 * HOUR, time.getCurrentTime(), 5000);
    }
}
