/*
 * Drives a full ViewerActivity under Robolectric so that a test can play one composite creative
 * served by ContentBackendStandIn and inspect its widget models. start() runs the backend and
 * points the app's configuration at it, play() publishes a screen whose playlist holds the
 * composite and any extra photos, builds the activity, and waits until a play listener has
 * captured the composite's root model. widgets(), widget() and text() read from that root and the
 * activity's view tree, so they need play() to have returned a root first, and stop() tears down
 * the activity and the backend.
 */
package com.evbetia.player.model.widget;

import com.evbetia.player.app.PlayScreenTest;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.AppEnvConf;
import com.evbetia.player.app.conf.EnvProfileConf;
import com.evbetia.player.app.store.PropertyStore;
import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.ui.IPlayListener;
import com.evbetia.player.ui.ScreenPlayerPresenter;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.item.PlaylistItemPresenter;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.stubs.backend.ContentBackendStandIn;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Plays one composite creative from the backend stand-in, as the player plays a screen, and finds its widgets. */
public class CompositePlayback {

    public final ContentBackendStandIn backend = new ContentBackendStandIn();
    private ActivityController<ViewerActivity> viewer;
    /**
     * Written from the play listener and read by waitFor on the test thread, hence volatile; null
     * until the composite has started.
     */
    private volatile RootWidgetModel root;
    /** Photos (put in the backend) that the screen plays after the composite, 5 s each. */
    public final List<String> photosAfter = new java.util.ArrayList<>();

    public void start() throws Exception {
        backend.start();
        // Requests to the app server are signed with a key that a deployment keeps hidden (FKEY).
        // This run has none: its configuration holds an empty key, and the stand-ins check no signature.
        Field conf = AppEnvConf.class.getDeclaredField("confProperties");
        conf.setAccessible(true);
        ((PropertyStore) conf.get(AppContext.getInstance().getEnvConf())).put("FKEY", "");
        // the app server (social proxy, weather) has its own setting beside the custom profile
        AppContext.getInstance().getEnvConf().getPreferences().putString("signage.backend.app.ssl", backend.baseUrl());
        AppContext.getInstance().getEnvConf().setProfileConf(EnvProfileConf.createCustomDev(backend.baseUrl(), backend.baseUrl()));
    }

    public void stop() {
        // viewer is null when play() was never called, and then only the backend is stopped.
        if (viewer != null) viewer.pause().stop().destroy();
        backend.stop();
    }

    /** Plays a screen of one composite whose root holds these widgets (JSON objects), and waits until it started. */
    public RootWidgetModel play(String... widgets) throws Exception {
        // The composite is stored as "widgets.cnt" with a 60-second duration, and its root player
        // object has a fixed 640 by 360 size with the given widgets as children.
        backend.putComposite("widgets.cnt", 60, "{\"objectType\":\"::CreativeRootPlayerVO\",\"width\":640,\"height\":360,"
                + "\"children\":[" + String.join(",", widgets) + "]}");
        ContentBackendStandIn.Screen screen = new ContentBackendStandIn.Screen("W1", "Widgets");
        // The composite comes first in playlist PL1, followed by each name in photosAfter for 5
        // seconds.
        screen.playlist("PL1").item("widgets.cnt", 60);
        photosAfter.forEach(photo -> screen.playlist("PL1").item(photo, 5));
        backend.putScreen(screen);
        // Selects screen W1, the one just put in the backend, for the viewer to play.
        AppContext.sharedStore().setScreenKey("W1");
        // the listener is there before the activity starts: a composite can start within setup()
        viewer = Robolectric.buildActivity(ViewerActivity.class).create();
        viewer.get().getCurrentPlayerPresenter().addPlayListener(new IPlayListener() {
            @Override public void onScreenStart(ScreenPlayerPresenter presenter) { }
            @Override public void onPlayListRoundComplete(ScreenPresenter presenter) { }
            @Override public void onItemStarting(ScreenPlayerPresenter p, ScreenPresenter s, PlaylistItemPresenter<? extends PlaylistItem<?>> item) { }
            @Override public void onItemStarted(ScreenPlayerPresenter p, ScreenPresenter s, PlaylistItemPresenter<? extends PlaylistItem<?>> item) {
                // Only a CompositeItem sets root, so the photos played after the composite don't
                // replace it.
                if (item.getModel() instanceof CompositeItem) root = ((CompositeItem) item.getModel()).playerContent.contentObject;
            }
            @Override public void onItemCompleting(ScreenPlayerPresenter p, ScreenPresenter s, PlaylistItemPresenter<? extends PlaylistItem<?>> item) { }
        });
        viewer.start().postCreate(null).resume().visible();
        // Returns the root, or null if the composite has not started within 30 seconds.
        return waitFor(() -> root, 30000);
    }

    public List<WidgetModel<?>> widgets() {
        // Fails with a NullPointerException when called before play() has captured a root.
        return root.getChildren();
    }

    /** The root's child of this class. */
    public <T extends WidgetModel<?>> T widget(Class<T> type) {
        // Returns the first child that is an instance of the type; a second one of the same type
        // is never reached.
        for (WidgetModel<?> child : root.getChildren()) {
            if (type.isInstance(child)) return type.cast(child);
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + root.getChildren());
    }

    /** Text on screen that contains part, or null. */
    public String text(String part) {
        return PlayScreenTest.findText(viewer.get().getWindow().getDecorView(), part);
    }

    /**
     * Runs the main looper, its clock going on 100 ms a step (the loading runs on the player's own
     * threads), until the value is there (not null, not false).
     */
    public static <T> T waitFor(Supplier<T> value, long timeoutMs) throws InterruptedException {
        // The timeout is measured in real time, while each step also moves the main looper's clock
        // on by 100 ms.
        long end = System.currentTimeMillis() + timeoutMs;
        T result = null;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            result = value.get();
            // Boolean.FALSE counts as not ready, so a boolean condition can be waited on; on
            // timeout the last value is returned, null or false, and the caller's assertion fails.
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            // The short real sleep gives the player's own loading threads time to run between
            // looper steps.
            Thread.sleep(50);
        }
        return result;
    }
}
