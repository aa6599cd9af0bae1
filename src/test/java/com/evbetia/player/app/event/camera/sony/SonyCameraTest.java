package com.evbetia.player.app.event.camera.sony;

import static com.evbetia.player.app.event.EventRoutingTest.playEventScreen;
import static com.evbetia.player.app.event.EventRoutingTest.waitForItem;
import static com.evbetia.player.app.event.camera.AudienceParsingTest.sonyMetadata;
import static com.evbetia.player.app.services.ManageConsoleTest.freePort;
import static com.evbetia.player.app.services.ManageConsoleTest.request;
import static org.junit.Assert.assertEquals;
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

/** J14 (Sony AITRIOS): the camera PUTs its metadata to the player's camera server; the item of the audience it shows plays. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebServerTest.JobWork.class)
public class SonyCameraTest {

    private final ContentBackendStandIn backend = new ContentBackendStandIn();
    private final ICameraServerController cameraServer = KoinJavaComponent.get(ICameraServerController.class);

    @Before
    public void startBackend() throws Exception {
        backend.start();
        AppContext.getInstance().getEnvConf().setProfileConf(EnvProfileConf.createCustomDev(backend.baseUrl(), backend.baseUrl()));
    }

    @After
    public void stop() {
        cameraServer.stop();
        backend.stop();
    }

    @Test
    public void metadataPutToTheCameraServerPlaysTheItemOfItsAudience() throws Exception {
        IPropertyStore prefs = AppContext.sharedStore().getEnvConf().getPreferences();
        prefs.putBoolean(SharedStore.PREF_USE_EXTERNAL_CAMERA, true);
        prefs.putString(SharedStore.PREF_CAMERA_VENDOR, "Sony");
        ActivityController<ViewerActivity> viewer = playEventScreen(backend, "sony-adult-male", "sony-adult-female-group");
        List<String> started = PlayScreenTest.listenForItemStarts(viewer.get());
        int port = freePort();
        WebServerTest.JobWork.work.clear();
        cameraServer.start(port);
        Robolectric.buildService(EvbetiaWebServerService.class).create().get().onHandleWork(WebServerTest.JobWork.work.get(0));
        Thread.sleep(1500); // the Sony provider's first run, which leaves a Sony camera's server running
        assertTrue(cameraServer.isRunning());

        request("PUT", "http://127.0.0.1:" + port + "/meta/cam1", "application/json", sonyMetadata(false, 2, 2));
        assertEquals("c.png", waitForItem(started, "c.png", "b.png"));
        request("PUT", "http://127.0.0.1:" + port + "/meta/cam1", "application/json", sonyMetadata(false, 1));
        assertEquals("b.png", waitForItem(started, "b.png", "c.png"));
        viewer.pause().stop().destroy();
    }
}
