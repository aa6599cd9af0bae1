/*
 * Runs the Sony AITRIOS path end to end under Robolectric. A metadata PUT to the player's camera
 * server must switch the playing item, and starting an event screen must drive the cloud: token,
 * device lookup, property read and property patch. The backend and the AITRIOS cloud run locally,
 * and the camera server comes from Koin and is stopped after each test so that its port is freed.
 * Helpers from EventRoutingTest, ManageConsoleTest and WebServerTest play the screen, find a port
 * and issue requests. sonySettings and basic are public so that other tests can set up the same
 * camera.
 */
package com.evbetia.player.app.event.camera.sony;

import static com.evbetia.player.app.event.EventRoutingTest.playEventScreen;
import static com.evbetia.player.app.event.EventRoutingTest.waitForItem;
import static com.evbetia.player.app.event.camera.AudienceParsingTest.sonyMetadata;
import static com.evbetia.player.app.services.ManageConsoleTest.freePort;
import static com.evbetia.player.app.services.ManageConsoleTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evbetia.player.app.PlayScreenTest;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.EnvProfileConf;
import com.evbetia.player.app.services.webserver.EvbetiaWebServerService;
import com.evbetia.player.app.services.webserver.WebServerTest;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.stubs.backend.ContentBackendStandIn;
import com.evbetia.stubs.events.SonyAitriosStandIn;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Sony AITRIOS: the camera PUTs its metadata to the player's camera server; the item of the audience it shows plays.
 * The AITRIOS cloud points the camera's metadata at the player and starts its inference. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebServerTest.JobWork.class)
public class SonyCameraTest {

    private final ContentBackendStandIn backend = new ContentBackendStandIn();
    /**
     * The controller comes from Koin, so it is the player's own instance, the same one the Sony
     * provider starts.
     */
    private final ICameraServerController cameraServer = KoinJavaComponent.get(ICameraServerController.class);
    /**
     * Its client id, secret and device id must match what sonySettings stores, or the token
     * request is refused.
     */
    private final SonyAitriosStandIn cloud = new SonyAitriosStandIn("client-1", "secret-1", "cam-1");

    @Before
    public void startBackend() throws Exception {
        backend.start();
        // Both the content and the second profile URL point at the local backend, so the screen
        // and its media load from it.
        AppContext.getInstance().getEnvConf().setProfileConf(EnvProfileConf.createCustomDev(backend.baseUrl(), backend.baseUrl()));
    }

    @After
    public void stop() {
        cameraServer.stop();
        backend.stop();
        cloud.stop();
    }

    @Test
    public void metadataPutToTheCameraServerPlaysTheItemOfItsAudience() throws Exception {
        IPropertyStore prefs = AppContext.sharedStore().getEnvConf().getPreferences();
        prefs.putBoolean(SharedStore.PREF_USE_EXTERNAL_CAMERA, true);
        prefs.putString(SharedStore.PREF_CAMERA_VENDOR, "Sony");
        // Two events are in play; two persons of code 2 are expected to start c.png, and one of
        // code 1 to start b.png.
        ActivityController<ViewerActivity> viewer = playEventScreen(backend, "sony-adult-male", "sony-adult-female-group");
        List<String> started = PlayScreenTest.listenForItemStarts(viewer.get());
        int port = freePort();
        // The JobWork shadow collects enqueued work in a static list. The list is cleared first so
        // that index 0 is the work that cameraServer.start leaves there.
        WebServerTest.JobWork.work.clear();
        cameraServer.start(port);
        // The collected work is handed to the web server service by hand, because under the shadow
        // nothing else runs it.
        Robolectric.buildService(EvbetiaWebServerService.class).create().get().onHandleWork(WebServerTest.JobWork.work.get(0));
        Thread.sleep(1500); // the Sony provider's first run, which leaves a Sony camera's server running
        assertTrue(cameraServer.isRunning());

        // The device path segment is arbitrary; the server accepts metadata for any camera name
        // under /meta.
        request("PUT", "http://127.0.0.1:" + port + "/meta/cam1", "application/json", sonyMetadata(false, 2, 2));
        assertEquals("c.png", waitForItem(started, "c.png", "b.png"));
        request("PUT", "http://127.0.0.1:" + port + "/meta/cam1", "application/json", sonyMetadata(false, 1));
        assertEquals("b.png", waitForItem(started, "b.png", "c.png"));
        viewer.pause().stop().destroy();
    }

    @Test
    public void screenStartPointsTheCameraAtThePlayerAndStartsItsInference() throws Exception {
        IPropertyStore prefs = sonySettings(cloud, "secret-1");
        prefs.putBoolean(SharedStore.PREF_SONY_INFERENCE_DESIRED, true);
        ActivityController<ViewerActivity> viewer = playEventScreen(backend, "sony-adult-male", "sony-adult-female-group");
        // The test waits up to 10 s for 8 cloud requests, which is two rounds of four, then
        // compares the whole log at once.
        for (long end = System.currentTimeMillis() + 10000; cloud.requests.size() < 8 && System.currentTimeMillis() < end; ) Thread.sleep(50);

        // The leading space matches how the cloud records a request line with its Authorization
        // value appended.
        String bearer = " Bearer " + cloud.token;
        String property = "/api/v2/devices/cam-1/modules/" + SonyAitriosStandIn.MODULE_ID + "/property" + bearer;
        // The token request carries HTTP Basic credentials, and the three later requests carry the
        // Bearer token that the cloud issued.
        List<String> context = List.of("POST /oauth2/default/v1/token " + basic("client-1:secret-1"),
                "GET /api/v2/devices/cam-1" + bearer, "GET " + property, "PATCH " + property);
        // the endpoint patch, then start() in a context of its own: token, module lookup, property read and patch each time
        assertEquals(String.join("\n", context) + "\n" + String.join("\n", context), String.join("\n", cloud.requests));
        // The patched configuration must point the metadata endpoint at PREF_SONY_HOST_IP on port
        // 8080 and carry process_state 2.
        assertEquals("{\"edge_app\":{\"common_settings\":{\"port_settings\":{\"metadata\":{\"endpoint\":\"http://127.0.0.1:8080\"}},"
                + "\"process_state\":2}}}", cloud.configuration().toString());
        viewer.pause().stop().destroy();
    }

    @Test
    public void refusedTokenLeavesTheInferenceStoppedAndNotWanted() throws Exception {
        IPropertyStore prefs = sonySettings(cloud, "wrong-secret");
        // With a wrong secret, start() returns false after the token request alone; no device or
        // property call follows.
        assertFalse(KoinJavaComponent.<ISonyCameraManager>get(ISonyCameraManager.class).start());
        assertEquals(List.of("POST /oauth2/default/v1/token " + basic("client-1:wrong-secret")), cloud.requests);
        // After the refused start, the inference-desired flag must read false.
        assertFalse(prefs.getBoolean(SharedStore.PREF_SONY_INFERENCE_DESIRED, false));
    }

    /** Starts the cloud stand-in and sets the settings of a Sony camera that it serves. */
    public static IPropertyStore sonySettings(SonyAitriosStandIn cloud, String clientSecret) throws Exception {
        // The cloud starts first because consoleBase() is read from the running server.
        cloud.start();
        IPropertyStore prefs = AppContext.sharedStore().getEnvConf().getPreferences();
        prefs.putBoolean(SharedStore.PREF_USE_EXTERNAL_CAMERA, true);
        prefs.putString(SharedStore.PREF_CAMERA_VENDOR, "Sony");
        prefs.putString(SharedStore.PREF_SONY_DEVICE_ID, "cam-1");
        prefs.putString(SharedStore.PREF_SONY_CLIENT_ID, "client-1");
        prefs.putString(SharedStore.PREF_SONY_CLIENT_SECRET, clientSecret);
        prefs.putString(SharedStore.PREF_SONY_HOST_IP, "127.0.0.1");
        // Pointing the console base at the local server routes every AITRIOS call to it.
        prefs.putString(SharedStore.PREF_SONY_CONSOLE_BASE, cloud.consoleBase());
        return prefs;
    }

    public static String basic(String credentials) {
        // Builds an HTTP Basic header value, for example "client-1:secret-1" as UTF-8 Base64 after
        // "Basic ".
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }
}
