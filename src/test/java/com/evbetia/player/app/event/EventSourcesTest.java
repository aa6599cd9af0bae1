/*
 * Each test starts one event source and writes the preferences that enable it and give its
 * address. It then reuses EventRoutingTest.playEventScreen, passing the event types that the
 * source should produce for b and c, and waits until the matching item starts. Sources read from
 * the keyboard, such as IoT codes and thermometer readings, go through type, like the RFID test.
 * The backend runs for every test through @Before and @After, and each source is stopped at the
 * end of its own test.
 */
package com.evbetia.player.app.event;

import static com.evbetia.player.app.event.EventRoutingTest.playEventScreen;
import static com.evbetia.player.app.event.EventRoutingTest.type;
import static com.evbetia.player.app.event.EventRoutingTest.waitForItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;

import com.evbetia.player.app.PlayScreenTest;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.EnvProfileConf;
import com.evbetia.player.app.service.user.User;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.stubs.backend.ContentBackendStandIn;
import com.evbetia.stubs.events.EventTransmitterStandIn;
import com.evbetia.stubs.events.RemoteEventsApiStandIn;
import com.evbetia.stubs.events.SeemetrixCameraStandIn;
import com.evbetia.stubs.events.TruMediaCameraStandIn;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Cameras, the event transmitter, IoT codes and thermometer readings play the items of their events. */
@RunWith(RobolectricTestRunner.class)
public class EventSourcesTest {

    private final ContentBackendStandIn backend = new ContentBackendStandIn();
    /**
     * All tests write into this one preferences store, and each does so before launching the
     * screen.
     */
    private final IPropertyStore prefs = AppContext.sharedStore().getEnvConf().getPreferences();

    @Before
    public void startBackend() throws Exception {
        backend.start();
        AppContext.getInstance().getEnvConf().setProfileConf(EnvProfileConf.createCustomDev(backend.baseUrl(), backend.baseUrl()));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void aTransmitterCodePlaysItsItem() throws Exception {
        EventTransmitterStandIn transmitter = new EventTransmitterStandIn();
        transmitter.start();
        // The transmitter preferences are written before the screen is launched. The event arrives
        // only after the viewer is playing a.
        prefs.putBoolean(SharedStore.PREF_USE_CUSTOM_EXTERNAL_EVENTS, true);
        prefs.putString(SharedStore.PREF_EXTERNAL_EVENT_TRANSMITTER_IP, transmitter.hostPort());
        ActivityController<ViewerActivity> viewer = playEventScreen(backend, "DOOR", "WINDOW");
        List<String> started = PlayScreenTest.listenForItemStarts(viewer.get());

        // WINDOW is c's event type, so c must start while b stays idle.
        transmitter.send("WINDOW");
        assertEquals("c.png", waitForItem(started, "c.png", "b.png"));
        viewer.pause().stop().destroy();
        transmitter.stop();
    }

    @Test
    public void theSeemetrixCameraPlaysTheItemOfTheLargestGroup() throws Exception {
        SeemetrixCameraStandIn camera = new SeemetrixCameraStandIn();
        camera.start();
        useCamera("Seemetrix", camera.hostPort());
        // One adult male is present, and two senior females are viewing. The larger group, with a
        // count of 2, maps to c's event.
        camera.see("presence", "males", "adults", 1);
        camera.see("viewers", "females", "seniors", 2);
        ActivityController<ViewerActivity> viewer = playEventScreen(backend, "sx-adult-male", "sx-senior-female");
        List<String> started = PlayScreenTest.listenForItemStarts(viewer.get());

        assertEquals("c.png", waitForItem(started, "c.png", "b.png"));
        viewer.pause().stop().destroy();
        camera.stop();
    }

    @Test
    public void theTruMediaCameraPlaysTheItemOfTheLargestGroup() throws Exception {
        TruMediaCameraStandIn camera = new TruMediaCameraStandIn();
        camera.start();
        useCamera("TruMedia", camera.hostPort());
        // Three child males against one adult female. The larger group maps to b's event.
        camera.see("Presence", "Males", "Children", 3);
        camera.see("Viewers", "Females", "Adults", 1);
        ActivityController<ViewerActivity> viewer = playEventScreen(backend, "tm-child-male", "tm-adult-female");
        List<String> started = PlayScreenTest.listenForItemStarts(viewer.get());

        assertEquals("b.png", waitForItem(started, "b.png", "c.png"));
        viewer.pause().stop().destroy();
        camera.stop();
    }

    @Test
    public void anIotCodeIsLookedUpWithTheApiKeyAndPlaysItsEvent() throws Exception {
        // This API instance expects "key-1", the same key written to the preferences below.
        RemoteEventsApiStandIn api = new RemoteEventsApiStandIn("key-1");
        api.start();
        // Maps the code IOT7 to the event "promo", which is b's event, along with a price property
        // of 9.99.
        api.register("IOT7", "promo", Collections.singletonMap("price", "9.99"));
        prefs.putBoolean(SharedStore.PREF_USE_RFID_READER, true);
        prefs.putBoolean(SharedStore.PREF_USE_REMOTE_EVENTS, true);
        prefs.putString(SharedStore.PREF_IOT_REMOTE_EVENT_PREFIX, "IOT");
        prefs.putString(SharedStore.PREF_REMOTE_EVENTS_API_URL, "http://" + api.hostPort() + "/api/events");
        prefs.putString(SharedStore.PREF_REMOTE_EVENTS_API_KEY, "key-1");
        User user = new User();
        // The company key CO1 appears in the API request asserted below.
        user.companyKey = "CO1";
        AppContext.getInstance().getUserService().setUser(user);
        ActivityController<ViewerActivity> viewer = playEventScreen(backend, "promo", "other");
        List<String> started = PlayScreenTest.listenForItemStarts(viewer.get());

        // The typed code IOT7 starts with the configured IOT prefix, so it is looked up through
        // the remote events API.
        type(viewer.get(), KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_T, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_ENTER);
        assertEquals("b.png", waitForItem(started, "b.png", "c.png"));
        // The properties returned by the API are kept in the remote event properties store.
        assertEquals("9.99", AppContext.getInstance().getRemoteEventPropertiesStore().getEventProperties().get("price"));
        // The lookup is a GET request carrying the code, the company key and the screen key EV.
        assertEquals("GET /api/events?code=IOT7&company_key=CO1&screen_key=EV", api.requests.get(0));
        viewer.pause().stop().destroy();
        api.stop();
    }

    @Test
    public void thermometerReadingsPlayOkOrHighAndLowOnesNothing() throws Exception {
        prefs.putBoolean(SharedStore.PREF_USE_RFID_READER, true);
        prefs.putBoolean(SharedStore.PREF_THERMOMETER_ENABLED, true);
        prefs.putString(SharedStore.PREF_THERMOMETER_PREFIX, "T");
        // A pause of 0 lets readings follow each other quickly.
        prefs.putInt(SharedStore.PREF_THERMOMETER_EVENTS_PAUSE, 0);
        ActivityController<ViewerActivity> viewer = playEventScreen(backend, "thermometer-ok", "thermometer-high");
        List<String> started = PlayScreenTest.listenForItemStarts(viewer.get());

        // The reading T;25.6 is too low to produce an event, so neither item starts within 2 s.
        typeReading(viewer.get(), KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_5);
        assertNull("below the reading threshold", waitForItem(started, "b.png", "c.png", 2000));
        // The reading 36.6 gives b's event, and its value is stored as the "value" property.
        typeReading(viewer.get(), KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_6);
        assertEquals("b.png", waitForItem(started, "b.png", "c.png"));
        assertEquals("36.6", AppContext.getInstance().getRemoteEventPropertiesStore().getEventProperties().get("value"));
        // Runs 3 s of looper time, so b can finish before the next reading.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The reading 38.6 gives c's event.
        typeReading(viewer.get(), KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_8);
        assertEquals("at the fever threshold and above", "c.png", waitForItem(started, "c.png", "b.png"));
        viewer.pause().stop().destroy();
    }

    /** "T;<d1><d2>.6" as a keyboard-wedge thermometer types it */
    private static void typeReading(ViewerActivity viewer, int d1, int d2) throws InterruptedException {
        Thread.sleep(200); // the pause after a reading is 0 s, ended on the thermometer's own thread
        // The keys are T, semicolon, the two digits, period, 6 and Enter. For example, d1 = 3 and
        // d2 = 6 type T;36.6.
        type(viewer, KeyEvent.KEYCODE_T, KeyEvent.KEYCODE_SEMICOLON, d1, d2, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_ENTER);
    }

    private void useCamera(String vendor, String hostPort) {
        // Enables the external camera and gives the vendor name and the address the camera was
        // started on.
        prefs.putBoolean(SharedStore.PREF_USE_EXTERNAL_CAMERA, true);
        prefs.putString(SharedStore.PREF_CAMERA_VENDOR, vendor);
        prefs.putString(SharedStore.PREF_EXTERNAL_CAMERA_IP, hostPort);
    }
}
