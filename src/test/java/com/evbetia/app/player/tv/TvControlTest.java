/*
 * Checks display control end to end against a local display stub. The first test lets a running
 * viewer drive the display from its preferences. The second calls the service directly and checks
 * the volume bounds and the frame checksums.
 */
package com.evbetia.app.player.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.EnvProfileConf;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.stubs.backend.ContentBackendStandIn;
import com.evbetia.stubs.events.SamsungTvStandIn;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The player keeps the Samsung display on, on HDMI1 and at the set volume over MDC. */
@RunWith(RobolectricTestRunner.class)
public class TvControlTest {

    private final SamsungTvStandIn tv = new SamsungTvStandIn();
    private final ContentBackendStandIn backend = new ContentBackendStandIn();

    @Before
    public void startTv() throws Exception {
        // The stub listens on the port the service connects to, and the viewer needs the backend
        // for its server setting.
        tv.start(SamsungTvService.PORT);
        backend.start();
        AppContext.getInstance().getEnvConf().setProfileConf(EnvProfileConf.createCustomDev(backend.baseUrl(), backend.baseUrl()));
    }

    @After
    public void stopTv() throws Exception {
        tv.stop();
        backend.stop();
    }

    @Test
    public void thePlayerTurnsTheTvOnToHdmi1AtTheSetVolume() throws Exception {
        IPropertyStore prefs = AppContext.sharedStore().getEnvConf().getPreferences();
        prefs.putBoolean(SharedStore.PREF_CONTROL_TV, true);
        prefs.putString(SharedStore.PREF_CONTROL_TV_IP, "127.0.0.1");
        prefs.putBoolean(SharedStore.PREF_CONTROL_TV_ENSURE_HDMI1, true);
        prefs.putInt(SharedStore.PREF_CONTROL_TV_VOLUME_LEVEL, 30);
        AppContext.sharedStore().setScreenKey("NONE");
        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class).setup();

        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 s and idles the main looper each round so the viewer's posted work
        // runs. The loop stops once the stub reports volume 30 or the time runs out.
        while (tv.state.get(SamsungTvStandIn.VOLUME) != 30 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        viewer.pause().stop().destroy();
        // Map equality also proves that the stub received no state keys beyond power, input source
        // and volume.
        assertEquals(Map.of(SamsungTvStandIn.POWER, 1, SamsungTvStandIn.INPUT_SOURCE, 0x21, SamsungTvStandIn.VOLUME, 30), tv.state);
        // rejected holds the frames whose checksum failed.
        assertTrue("every frame's checksum held", tv.rejected.isEmpty());
    }

    @Test
    public void volumeFramesCarryTheirChecksumAcrossTheWholeRange() throws Exception {
        // Runs without the viewer; the stub from startTv() is still listening on 127.0.0.1.
        SamsungTvService service = new SamsungTvService("127.0.0.1");
        service.sendSetVolume(100);
        assertEquals(100, (int) tv.state.get(SamsungTvStandIn.VOLUME));
        service.sendSetVolume(0);
        assertEquals(0, (int) tv.state.get(SamsungTvStandIn.VOLUME));
        assertTrue(tv.rejected.isEmpty());
        // 0 and 100 are accepted as the ends of the volume range, so 101 is the first value
        // refused.
        assertThrows(IllegalArgumentException.class, () -> service.sendSetVolume(101));
        assertThrows(java.io.IOException.class, () -> service.sendCommand("AA 1"));
    }
}
