/*
 * Runs EvbetiaWebServerService on real HTTP and HTTPS sockets and checks its effects on a running
 * ViewerActivity. startServer goes through the app's WebServerServiceClient. The client's
 * scheduled work is captured by the JobWork shadow, and the first captured intent is passed to
 * onHandleWork on a fresh service. Tests that need content start ContentBackendStandIn and point
 * the environment profile at it. After each test the server is stopped through the same client,
 * and the backend too if one was started. GET and POST events switch the playlist to event-only
 * items, and the counter endpoints change properties shown in a text template. Requests outside
 * the rules get a fixed JSON error body.
 */
package com.evbetia.player.app.services.webserver;

import static com.evbetia.player.app.services.ManageConsoleTest.freePort;
import static com.evbetia.player.app.services.ManageConsoleTest.get;
import static com.evbetia.player.app.services.ManageConsoleTest.json;
import static com.evbetia.player.app.services.ManageConsoleTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.evbetia.player.app.PlayScreenTest;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.EnvProfileConf;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.stubs.backend.ContentBackendStandIn;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/** The local web server: counter, events, properties, camera metadata, TLS. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebServerTest.JobWork.class)
public class WebServerTest {

    /** The job scheduler of the host: keeps the work it is given, for the test to hand to the service. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static, so one list is shared by all shadow instances and tests; startServer clears it
         * before each start, so index 0 holds that start's work.
         */
        public static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // The intent is recorded before the parent shadow enqueues the job, so normal
            // scheduling still happens.
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final IAndroidAppContext appContext = AndroidAppContext.getInstance();
    private ContentBackendStandIn backend;

    @After
    public void stop() {
        // Runs after every test, including ones where the client was never asked to start.
        appContext.getApplicationServices().getWebServerServiceClient().stopWebServerService(app);
        if (backend != null) {
            backend.stop();
        }
    }

    /** Starts the server as the app's start does for its setting, and runs the job the scheduler got. */
    private String startServer(boolean tls, String keystorePassword) throws Exception {
        int port = freePort();
        WebServerParams params = new WebServerParams(port);
        params.setUseTls(tls);
        params.setKeystorePassword(keystorePassword);
        JobWork.work.clear();
        appContext.getApplicationServices().getWebServerServiceClient().startWebServerService(app, params);
        // onHandleWork runs synchronously on the test thread, and the requests that follow need
        // the server listening once it returns; get(0) throws if the client enqueued nothing.
        Robolectric.buildService(EvbetiaWebServerService.class).create().get().onHandleWork(JobWork.work.get(0));
        // The same loopback host is used for both schemes, with the scheme chosen by the tls flag.
        return (tls ? "https" : "http") + "://127.0.0.1:" + port;
    }

    private void startBackend() throws Exception {
        backend = new ContentBackendStandIn();
        backend.start();
        // Both URL arguments get the backend's base URL, so the player reads content and media
        // from it.
        appContext.getEnvConf().setProfileConf(EnvProfileConf.createCustomDev(backend.baseUrl(), backend.baseUrl()));
    }

    @Test
    public void eventsByGetAndPostPlayTheirItems() throws Exception {
        startBackend();
        // Each image has its own colour, so every media file is distinct.
        backend.putMedia("photo.png", PlayScreenTest.png(Color.BLUE), "image/png");
        backend.putMedia("door.png", PlayScreenTest.png(Color.GREEN), "image/png");
        backend.putMedia("bell.png", PlayScreenTest.png(Color.RED), "image/png");
        ContentBackendStandIn.Screen screen = new ContentBackendStandIn.Screen("S1", "Lobby");
        ContentBackendStandIn.Playlist playlist = screen.playlist("PL1");
        // photo.png has no event types, so it is the only item that plays in normal rotation; door
        // and bell wait for their events.
        playlist.item("photo.png", 600);
        onEvent(playlist.item("door.png", 600), "door");
        onEvent(playlist.item("bell.png", 600), "bell");
        backend.putScreen(screen);
        AppContext.sharedStore().setScreenKey("S1");
        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class).setup();
        List<String> started = PlayScreenTest.listenForItemStarts(viewer.get());
        // Only photo.png can start before any event is sent.
        assertEquals("photo.png", PlayScreenTest.waitForStart(viewer.get(), started, 1, 20000));
        // The server starts only after playback has begun, so the events interrupt a playing
        // screen.
        String base = startServer(false, null);

        // A GET event names its type in the name query parameter and answers an OK JSON body.
        assertEquals("{\"result\":{\"message\":\"OK\"}}", get(base + "/event?name=door"));
        assertEquals("door.png", PlayScreenTest.waitForStart(viewer.get(), started, 2, 20000));

        // The POST body carries the event name plus name/value pairs; the pair temperature=21 is
        // stored as an event property, checked below.
        String event = "{\"eventName\":\"bell\",\"eventData\":[{\"name\":\"temperature\",\"value\":\"21\"}]}";
        assertEquals("{\"result\":{\"message\":\"OK\"}}", request("POST", base + "/event", "application/json", event.getBytes(StandardCharsets.UTF_8)));
        assertEquals("bell.png", PlayScreenTest.waitForStart(viewer.get(), started, 3, 20000));
        assertEquals("21", appContext.getRemoteEventPropertiesStore().getEventProperties().get("temperature"));
        // The activity is torn down in order so playback stops before the next test.
        viewer.pause().stop().destroy();
    }

    private static void onEvent(ContentBackendStandIn.Item item, String eventType) {
        // Adding the event type alone does not hold the item back; playOnlyOnEvent keeps it out of
        // normal rotation.
        item.eventTypes.add(eventType);
        item.playOnlyOnEvent = true;
    }

    @Test
    public void theCounterShowsInTheScreenAndGoesUntilItsLimitThenStops() throws Exception {
        // Set before the server starts; the value 2 is the limit at which the counter stops in
        // this test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("webServerDefaultCounter", "2").commit();
        startBackend();
        Map<String, String> params = new HashMap<>();
        params.put("counter", "0");
        params.put("go", "true");
        params.put("stop", "");
        // The three starting values fill the template under the name visitors, giving "In 0
        // go=true stop=" on screen.
        ActivityController<ViewerActivity> viewer = PlayScreenTest.playPropertyText(backend, "visitors", "V1", params,
                "In ${visitors.counter} go=${visitors.go} stop=${visitors.stop}");
        assertEquals("In 0 go=true stop=", PlayScreenTest.waitForText(viewer.get(), "In 0", 20000));
        String base = startServer(false, null);

        get(base + "/resetCounter");
        get(base + "/add");
        // After resetCounter, one add takes the counter to 1 with go still true.
        assertEquals("In 1 go=true stop=", PlayScreenTest.waitForText(viewer.get(), "In 1", 10000));
        // A POST with an empty body also adds: 1 becomes 2, which reaches the limit of 2, so go is
        // cleared and stop becomes true.
        request("POST", base + "/add", "text/plain", new byte[0]);
        assertEquals("at its limit the counter stops", "In 2 go= stop=true", PlayScreenTest.waitForText(viewer.get(), "In 2", 10000));
        get(base + "/minus");
        assertCounter("1", "true", "");
        // The getProps answer lists the property names and the name the screen uses for them.
        JsonObject props = json(get(base + "/getProps")).getAsJsonObject("result");
        assertTrue("the screen's properties are listed", props.getAsJsonArray("params").contains(new JsonPrimitive("counter")));
        assertEquals("visitors", props.get("contentParamsName").getAsString());
        viewer.pause().stop().destroy();
    }

    @Test
    public void requestsOutsideTheRulesAreRefused() throws Exception {
        // No backend is started, so the screen has no properties and getProps fails.
        String base = startServer(false, null);
        assertEquals("without screen properties there are none to list",
                "{\"error\":{\"message\":\"Bad Request\"}}", get(base + "/getProps"));
        assertEquals("{\"error\":{\"message\":\"Bad Request\"}}", get(base + "/nothing"));
        assertEquals("an event body that is not JSON", "{\"error\":{\"message\":\"Bad Request\"}}",
                request("POST", base + "/event", "application/json", "{\"eventName\":".getBytes(StandardCharsets.UTF_8)));
        // PUT to /meta/ plus a camera id is answered with a plain "200 OK" text, not a JSON body.
        assertEquals("camera metadata is taken by PUT", "200 OK", request("PUT", base + "/meta/cam1", "application/json",
                "{\"Inferences\":[]}".getBytes(StandardCharsets.UTF_8)));
    }

    private void assertCounter(String counter, String go, String stop) {
        Map<String, Object> props = appContext.getRemoteEventPropertiesStore().getEventProperties();
        assertEquals(counter, props.get("counter"));
        assertEquals(go, props.get("go"));
        assertEquals(stop, props.get("stop"));
    }

    @Test
    public void tlsServesWithTheKeystoreInTheAppFiles() throws Exception {
        // The server reads the keystore from the files directory under this fixed name;
        // REPLACE_EXISTING lets a rerun overwrite an earlier copy.
        Files.copy(Paths.get(ContentBackendStandIn.KEY_STORE), new File(app.getFilesDir(), "web_server_keystore.bks").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // The keystore password comes from the same class that supplies the keystore file.
        String base = startServer(true, ContentBackendStandIn.PASSWORD);
        assertEquals("{\"result\":{\"message\":\"OK\"}}", get(base + "/resetCounter"));
    }
}
