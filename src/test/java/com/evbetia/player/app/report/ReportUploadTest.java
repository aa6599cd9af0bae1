/*
 * An end-to-end test that plays a two-item screen in ViewerActivity with reporting on, then checks
 * that the collector and S3 hold the resulting media, event, monitor and impression reports.
 * start() points the profile at the ContentBackendStandIn and the report and monitor preferences
 * at the ReportCollectorStandIn. stop() shuts the app's services down before the servers, so no
 * service is still sending when they close. Time moves with the main looper clock, and waitFor
 * polls a condition against wall-clock time.
 */
package com.evbetia.player.app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.evbetia.player.app.PlayScreenTest;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.EnvProfileConf;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.stubs.backend.ContentBackendStandIn;
import com.evbetia.stubs.reports.ReportCollectorStandIn;
import com.evbetia.stubs.reports.S3StandIn;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/** A played screen's play, event, monitor and impression reports reach the collector and S3. */
@RunWith(RobolectricTestRunner.class)
public class ReportUploadTest {

    private final ContentBackendStandIn backend = new ContentBackendStandIn();
    private final ReportCollectorStandIn collector = new ReportCollectorStandIn();
    private final S3StandIn s3 = new S3StandIn();

    @Before
    public void start() throws Exception {
        // frames only as the test moves the clock (an endless animation of an earlier test may still run)
        ShadowChoreographer.setPaused(true);
        backend.start();
        collector.start();
        s3.start();
        IAppContext appContext = AppContext.getInstance();
        appContext.getEnvConf().setProfileConf(EnvProfileConf.createCustomDev(backend.baseUrl(), backend.baseUrl()));
        IPropertyStore preferences = appContext.getEnvConf().getPreferences();
        // Turns reporting on and sends both report and monitor uploads to the collector.
        preferences.putBoolean("reporting.enabled", true);
        preferences.putString("signage.backend.report", collector.baseUrl());
        preferences.putString("signage.backend.monitor", collector.baseUrl());
    }

    @After
    public void stop() {
        AppContext.getInstance().shutdownAllServices();
        s3.stop();
        collector.stop();
        backend.stop();
    }

    @Test
    public void reportsOfAPlayedScreenReachTheCollectorAndS3() throws Exception {
        backend.putMedia("a.png", PlayScreenTest.png(Color.BLUE), "image/png");
        backend.putMedia("b.png", PlayScreenTest.png(Color.RED), "image/png");
        ContentBackendStandIn.Screen screen = new ContentBackendStandIn.Screen("S1", "Lobby");
        screen.company = "C1";
        ContentBackendStandIn.Playlist playlist = screen.playlist("PL1");
        for (String key : new String[] {"a.png", "b.png"}) {
            // Each item plays for 5 s, with statistics and an impression report under key IMP1
            // switched on; these produce the media rows and the S3 impression object.
            ContentBackendStandIn.Item item = playlist.item(key, 5);
            item.collectStatistics = true;
            item.creativeProperties = "impressionReportConf={enabled:true;impressionKey:IMP1}";
        }
        backend.putScreen(screen);
        // The viewer plays the screen whose key the shared store holds.
        AppContext.sharedStore().setScreenKey("S1");

        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class).setup();
        List<String> started = PlayScreenTest.listenForItemStarts(viewer.get());
        waitFor(() -> started.size() >= 1, 20000);
        // 6 s of looper time runs past the first item's 5 s, so the second item starts.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        waitFor(() -> started.size() >= 2, 20000);
        // The event shows up as an event row for S1 with a count of 1, checked further down.
        EventsHandler.getInstance().onEvent(Collections.singletonList("RFID:RST"));
        // The player info reaches the collector during this first run.
        waitFor(() -> !collector.rows("monitor/submit/info").isEmpty(), 20000);
        viewer.pause().stop().destroy();

        // the player stops (its queued reports go to files) and starts again: the new run uploads them
        IAppContext appContext = AppContext.getInstance();
        appContext.shutdownAllServices();
        appContext.initScreenServices();
        // Waits up to 40 s until media rows, an S3 object and a status upload have all arrived.
        waitFor(() -> !collector.rows("report/submit/media").isEmpty() && !s3.objects().isEmpty()
                && !collector.uploads("monitor/submit/status").isEmpty(), 40000);

        String playerId = appContext.getPlayerInfo().getPlayerId();
        List<String> rows = collector.rows("report/submit/media");
        ReportCollectorStandIn.Upload upload = collector.uploads("report/submit/media").get(0);
        assertEquals("GZIP", upload.query.get("fmt"));
        // Every media upload names the player in its rid query value and is gzip-encoded.
        assertEquals(playerId, upload.query.get("rid"));
        // The first row is the header that carries the player id.
        assertTrue(rows.toString(), rows.get(0).startsWith("h;1;" + playerId + ";"));
        // A media row for a.png on screen S1 and playlist PL1 must be among the rows.
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("m;3;") && r.contains(";S1;PL1;-;a.png;")));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("e;1;") && r.endsWith(";S1;RFID:RST;1;")));
        assertTrue(collector.rows("monitor/submit/info").get(0).startsWith("i;3;" + playerId + ";"));
        assertTrue(collector.uploads("monitor/submit/status").get(0).query.containsKey("status"));

        Map.Entry<String, byte[]> impression = s3.objects().entrySet().iterator().next();
        // The key must be made of a fixed prefix, interval 15, a number, the screen's company C1,
        // and the player id with a number and .imr.gz.
        assertTrue(impression.getKey(), impression.getKey().matches(
                "example-report-prod/impression/input/interval/15/\\d+/C1/" + playerId + "--\\d+\\.imr\\.gz"));
        // The object body is gzip data, read here as UTF-8 text.
        String impressionRows = new String(new GZIPInputStream(new ByteArrayInputStream(impression.getValue())).readAllBytes(),
                StandardCharsets.UTF_8);
        assertTrue(impressionRows, impressionRows.startsWith("i;") && impressionRows.contains(";S1;PL1;a.png;"));
    }

    static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // Each round advances the looper by 50 ms and sleeps 50 ms of real time.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // Checks the condition once more, so a timeout fails with the wait time in the message.
        assertTrue("condition not met in " + timeoutMs + " ms", condition.getAsBoolean());
    }
}
