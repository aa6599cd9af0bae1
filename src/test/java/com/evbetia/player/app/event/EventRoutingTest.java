/*
 * Tests event routing through the real viewer. A backend started per test serves an events screen,
 * and the test types an RFID reading as key presses. playEventScreen builds that screen and waits
 * for the always-playing photo. waitForItem steps the main looper until a given item starts. type
 * sends key presses. All three helpers are public and static so that EventSourcesTest can reuse
 * them with its own backend and event types.
 */
package com.evbetia.player.app.event;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.KeyEvent;

import com.evbetia.player.app.PlayScreenTest;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.EnvProfileConf;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.stubs.backend.ContentBackendStandIn;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** An event from the player's input plays the least-played item of the screen that waits for it. */
@RunWith(RobolectricTestRunner.class)
public class EventRoutingTest {

    private final ContentBackendStandIn backend = new ContentBackendStandIn();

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
    public void anRfidReadingPlaysTheLeastPlayedItemOfItsEvent() throws Exception {
        // Here b and c both wait for the same event, so only their play counts decide between
        // them.
        ActivityController<ViewerActivity> viewer = playEventScreen("RFID:42");
        // The start list is filled as items start. It is attached after a has started, so a is not
        // in it.
        List<String> started = PlayScreenTest.listenForItemStarts(viewer.get());
        AppContext.sharedStore().getEnvConf().getPreferences().putBoolean(SharedStore.PREF_USE_RFID_READER, true);

        // The keys 4, 2 and Enter form the reading 42, which matches the event both items carry.
        type(viewer.get(), KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER);
        // Accepting either b or c means a wrong choice returns the other key, and the assertion
        // shows which one played.
        assertEquals("b.png", waitForItem(started, "b.png", "c.png"));
        // Runs 3 s of looper time, so the item started by the first reading can finish before the
        // second reading.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        type(viewer.get(), KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER);
        // After one play of b and none of c, the same event picks c.
        assertEquals("the item played less often goes next", "c.png", waitForItem(started, "c.png", "b.png"));
        viewer.pause().stop().destroy();
    }

    /** A screen of photo a and items b and c that play only on their events; returns once a plays. */
    public static ActivityController<ViewerActivity> playEventScreen(ContentBackendStandIn backend, String eventOfB, String eventOfC) throws Exception {
        // Three distinct images, so each item has its own media.
        backend.putMedia("a.png", PlayScreenTest.png(Color.BLUE), "image/png");
        backend.putMedia("b.png", PlayScreenTest.png(Color.RED), "image/png");
        backend.putMedia("c.png", PlayScreenTest.png(Color.GREEN), "image/png");
        ContentBackendStandIn.Screen screen = new ContentBackendStandIn.Screen("EV", "Events");
        ContentBackendStandIn.Playlist playlist = screen.playlist("PL1");
        // The playlist's only item that plays without an event is a, so a is what plays until an
        // event arrives.
        playlist.item("a.png", 30);
        for (String key : new String[]{"b.png", "c.png"}) {
            ContentBackendStandIn.Item item = playlist.item(key, 2);
            item.playOnlyOnEvent = true;
            // Each event item gets exactly one event type. When callers pass the same type twice,
            // b and c compete on counts.
            item.eventTypes.add(key.equals("b.png") ? eventOfB : eventOfC);
        }
        backend.putScreen(screen);
        AppContext.sharedStore().setScreenKey("EV");
        // The screen key must be set before setup so the viewer opens EV.
        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class).setup();
        List<String> started = PlayScreenTest.listenForItemStarts(viewer.get());
        // Confirms the screen has loaded and is playing before any event is sent.
        assertEquals("a.png", waitForItem(started, "a.png", null));
        return viewer;
    }

    private ActivityController<ViewerActivity> playEventScreen(String eventType) throws Exception {
        return playEventScreen(backend, eventType, eventType);
    }

    /** Runs the main looper, its clock going with the wall's, until one of the items starts (after those seen so far). */
    public static String waitForItem(List<String> started, String expected, String other) throws InterruptedException {
        // The default wait is 20 s.
        return waitForItem(started, expected, other, 20000);
    }

    public static String waitForItem(List<String> started, String expected, String other, long timeoutMs) throws InterruptedException {
        // Only starts recorded after this call count, so an item that started earlier cannot
        // satisfy a later wait.
        int from = started.size();
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Each pass moves the looper 50 ms and then sleeps 50 ms of wall time. The loop
            // returns the first new start equal to either key, or null once the timeout passes.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            for (String key : started.subList(from, started.size())) {
                if (key.equals(expected) || key.equals(other)) return key;
            }
            Thread.sleep(50);
        }
        return null;
    }

    public static void type(ViewerActivity viewer, int... keyCodes) {
        for (int code : keyCodes) {
            // Each key is sent as a down event followed by an up event, the way a keyboard
            // delivers a press.
            viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }
}
