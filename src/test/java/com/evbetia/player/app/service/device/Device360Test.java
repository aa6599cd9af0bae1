/*
 * Tests the device backend flow with Robolectric. Setting the Remote Config default
 * device360_enabled makes Koin resolve IDevicePullingService to DevicePullingService. The viewer
 * then registers with the local devices service and posts statuses that the test checks. The test
 * next queues actions and reassigns the device to another screen. It waits for the pulling loop to
 * start the viewer with a new intent and delivers that intent as Android would. Finally it checks
 * the action results, the played item and that the assignment stays put. Throughout, waitFor polls
 * a condition while idling the main looper, with null meaning "not yet".
 */
package com.evbetia.player.app.service.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;

import com.evbetia.player.app.PlayScreenTest;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.EnvProfileConf;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.stubs.backend.ContentBackendStandIn;
import com.evbetia.stubs.devices.DevicesServiceStandIn;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** With device360_enabled on, the player registers with the device backend, sends its status and plays the screen it assigns. */
@RunWith(RobolectricTestRunner.class)
public class Device360Test {

    private final ContentBackendStandIn backend = new ContentBackendStandIn();
    /**
     * A second local server for device registration, statuses and actions, separate from the
     * content backend.
     */
    private final DevicesServiceStandIn devices = new DevicesServiceStandIn();

    @Before
    public void startBackends() throws Exception {
        backend.start();
        devices.start();
        IAppContext appContext = AppContext.getInstance();
        appContext.getEnvConf().setProfileConf(EnvProfileConf.createCustomDev(backend.baseUrl(), backend.baseUrl()));
        // The devices service URL goes into a preference rather than into the profile, which only
        // carries the content backend URLs.
        appContext.getEnvConf().getPreferences().putString("signage.backend.devices.ssl", devices.baseUrl());
    }

    @After
    public void stopBackends() {
        backend.stop();
        devices.stop();
    }

    @Test
    public void registersSendsStatusAndPlaysTheAssignedScreen() throws Exception {
        backend.putMedia("a.png", PlayScreenTest.png(Color.BLUE), "image/png");
        backend.putMedia("b.png", PlayScreenTest.png(Color.RED), "image/png");
        ContentBackendStandIn.Screen lobby = new ContentBackendStandIn.Screen("S1", "Lobby");
        lobby.playlist("PL1").item("a.png", 30);
        backend.putScreen(lobby);
        ContentBackendStandIn.Screen hall = new ContentBackendStandIn.Screen("S2", "Hall");
        hall.playlist("PL2").item("b.png", 30);
        backend.putScreen(hall);
        // S1 is stored before the activity is built, so the registration reports S1 as its screen.
        AppContext.sharedStore().setScreenKey("S1");
        // The TCL manufacturer selects the use case whose volume report and unsupported restart
        // are checked below.
        ShadowBuild.setManufacturer("TCL");
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // Volume 4 on the music stream is the value expected back in the status.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);

        // the Remote Config value arrives before the app's fetch completes
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("device360_enabled", true));
        // Idling lets the new default take effect before the Koin lookup.
        ShadowLooper.idleMainLooper();
        // Confirms the flag swapped the binding before the viewer exists.
        assertTrue(KoinJavaComponent.get(IDevicePullingService.class) instanceof DevicePullingService);

        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class).setup();
        // The stored id is read inside the lambda on every poll, because it exists only after
        // registration.
        IDeviceLocalStorage storage = KoinJavaComponent.get(IDeviceLocalStorage.class);
        // The device is returned only once it has at least one status; until then null keeps
        // waitFor polling, for up to 20 s.
        DevicesServiceStandIn.Device device = waitFor(() -> {
            DevicesServiceStandIn.Device d = devices.devices().get(String.valueOf(storage.getStoredDeviceId()));
            return d != null && !d.statuses.isEmpty() ? d : null;
        }, 20000);
        assertNotNull("registered and sent a status", device);
        JsonObject status = device.statuses.get(0);
        assertEquals(device.id, status.get("deviceId").getAsString());
        // The platform device id sent at registration must be the player's own id.
        assertEquals(AppContext.getInstance().getPlayerInfo().getPlayerId(), device.info.get("platformDeviceId").getAsString());
        assertEquals("the screen it plays", "S1", device.screenKey);
        assertEquals("the volume of the TCL use case", 4, status.get("volume").getAsInt());

        // Three actions are queued: A1 is a query, A2 is a restart the TCL case rejects, and A3 is
        // a name the player does not know.
        device.pendingActions.put("A1", "get_volume_level");
        device.pendingActions.put("A2", "restart-device");
        device.pendingActions.put("A3", "SELF_DESTRUCT");
        // The device is reassigned to S2 before the next poll, which should pick up the change.
        device.screenName = "Hall";
        device.screenKey = "S2";
        // the pulling loop starts after a random delay of up to a minute
        Intent next = waitFor(() -> {
            // getNextStartedActivity removes each intent it returns, so non-viewer intents are
            // drained and dropped while the loop searches.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (ViewerActivity.class.getName().equals(i.getComponent().getClassName())) return i;
            }
            return null;
        }, 75000);
        assertNotNull("the viewer is started", next);
        // The new key is already stored by the time the viewer intent is seen.
        assertEquals("S2", AppContext.sharedStore().getScreenKey());
        // Results are recorded as name=STATUS, keyed by action id.
        assertEquals("get_volume_level=SUCCESS", waitFor(() -> device.actionResults.get("A1"), 5000));
        assertEquals("TCL restarts are not supported", "restart-device=ERROR", waitFor(() -> device.actionResults.get("A2"), 5000));
        assertTrue("an unknown action is not run", device.pendingActions.containsKey("A3"));

        // as Android does with the intent's flags: a cleared task gets a new viewer, else the viewer on top (singleTop) gets it
        if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            viewer.pause().stop().destroy();
            // The new activity is built from the intent itself.
            viewer = Robolectric.buildActivity(ViewerActivity.class, next).setup();
        } else {
            viewer.newIntent(next);
        }
        List<String> started = PlayScreenTest.listenForItemStarts(viewer.get());
        // The first item the reassigned viewer starts must be S2's only item.
        assertEquals("b.png", waitFor(() -> started.isEmpty() ? null : started.get(0), 20000));
        // The playing screen is known from the statuses the player keeps sending.
        assertEquals("the backend sees it playing", "S2", waitFor(() -> "S2".equals(device.playing) ? device.playing : null, 5000));
        // For 3 s of real time, idles every 50 ms so later polls run; the asserts after this show
        // they do not revert the assignment.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper(); // a few more polls of the device
        }
        assertEquals("still assigned", "S2", device.screenKey);
        assertEquals("still stored", "S2", AppContext.sharedStore().getScreenKey());
        viewer.pause().stop().destroy();
    }

    /**
     * Checks once before looping, so a condition already met returns without idling. On timeout it
     * returns the last value, null, which the callers' asserts report.
     */
    static <T> T waitFor(Callable<T> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        T value = condition.call();
        while (value == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            value = condition.call();
        }
        return value;
    }
}
