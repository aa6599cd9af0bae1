package com.evbetia.player.app;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.EnvProfileConf;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.IPlayListener;
import com.evbetia.player.ui.ScreenPlayerPresenter;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.item.PlaylistItemPresenter;
import com.evbetia.stubs.backend.ContentBackendStandIn;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/** The player loads a screen from the content backend, plays its items, and applies properties and configurations. */
@RunWith(RobolectricTestRunner.class)
public class PlayScreenTest {

    private final ContentBackendStandIn backend = new ContentBackendStandIn();

    @Before
    public void startBackend() throws Exception {
        backend.start();
        IAppContext appContext = AppContext.getInstance();
        appContext.getEnvConf().setProfileConf(EnvProfileConf.createCustomDev(backend.baseUrl(), backend.baseUrl()));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void playsTheScreenFromTheBackend() throws Exception {
        backend.putMedia("photo.png", png(Color.BLUE), "image/png");
        // These bytes are not a real video; the shadow media player never decodes them, and the
        // clip's length comes from the MediaInfo registered below.
        backend.putMedia("clip.mp4", "not decoded by the host's stand-in player".getBytes(), "video/mp4");
        ContentBackendStandIn.Screen screen = new ContentBackendStandIn.Screen("S1", "Lobby");
        ContentBackendStandIn.Playlist playlist = screen.playlist("PL1");
        playlist.item("photo.png", 5);
        playlist.item("clip.mp4", 5);
        // A 5 s composite: a 640x360 root holding one text widget, whose text the last assertion
        // looks for.
        backend.putComposite("hello.cnt", 5, "{\"objectType\":\"::CreativeRootPlayerVO\",\"width\":640,\"height\":360,"
                + "\"children\":[{\"objectType\":\"::TextPlayerVO\",\"width\":640,\"height\":100,\"text\":\"Welcome\",\"textFormat\":{\"fontSize\":40}}]}");
        playlist.item("hello.cnt", 5);
        backend.putScreen(screen);
        // The viewer reads this key when it starts, so it is set before the activity is built.
        AppContext.sharedStore().setScreenKey("S1");

        // The create listener fills this with the shadow of every MediaPlayer the app creates;
        // players.get(0) is taken to be the clip's player, which holds only while no other
        // MediaPlayer is created first.
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // the host's media player: a 4 s video at the file the player caches it in
        String cached = AppContext.getInstance().getCacheManager().getCachedFile("media.clip.mp4").getAbsolutePath();
        // MediaInfo(4000, 0) gives a 4000 ms duration and no preparation delay, registered for the
        // exact cached path before the activity is built.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached), new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class).setup();
        // Registered before the first wait runs the main looper, so starts from then on are
        // recorded in order.
        List<String> started = listenForItemStarts(viewer.get());

        assertEquals("photo.png", waitForStart(viewer.get(), started, 1, 20000));
        // Moves the main looper's clock 6 s, past the photo's 5 s, so its timer fires and the next
        // item is due.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals("the next item follows when the first one's time is up", "clip.mp4", waitForStart(viewer.get(), started, 2, 20000));
        // The first MediaPlayer created must be in STARTED state, showing the clip was handed to
        // it and started.
        assertEquals("the video plays its cached file", ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Another 6 s covers the clip's 5 s slot, so the composite is due next.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals("then the composite creative", "hello.cnt", waitForStart(viewer.get(), started, 3, 20000));
        // findText returns the widget's whole text, so this also checks that nothing is added
        // around Welcome.
        assertEquals("its text widget shows its text", "Welcome", findText(viewer.get().getWindow().getDecorView(), "Welcome"));
        // Tearing the activity down in this order stops the player before @After stops the
        // backend.
        viewer.pause().stop().destroy();
    }

    @Test
    public void anUnknownScreenKeyIsAnsweredOnScreen() throws Exception {
        // No screen is put into the backend, so the key NOPE has nothing to match.
        AppContext.sharedStore().setScreenKey("NOPE");
        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class).setup();

        // The whole message is compared, while the wait only looks for the part No such screen; a
        // null from a timeout also fails here.
        assertEquals("⚠ Error updating content (No such screen or playlist is empty: 'NOPE') /Update/",
                waitForText(viewer.get(), "No such screen", 20000));
        viewer.pause().stop().destroy();
    }

    @Test
    public void aChangedScreenIsPickedUpAtTheNextUpdate() throws Exception {
        backend.putMedia("photo.png", png(Color.BLUE), "image/png");
        backend.putMedia("photo2.png", png(Color.RED), "image/png");
        ContentBackendStandIn.Screen screen = new ContentBackendStandIn.Screen("S1", "Lobby");
        // A 60 s item cannot end during the wait. Each round advances the looper 50 ms and sleeps
        // at least 50 ms of the 20 s, so at most about 20 s of looper time pass, and the second
        // start can only come from the update.
        screen.playlist("PL1").item("photo.png", 60);
        backend.putScreen(screen);
        AppContext.sharedStore().setScreenKey("S1");
        // the screen update interval setting (minutes), as a person would type it: 3 s
        AppContext.getInstance().getEnvConf().getPreferences().putString("syncFrequency", "0.05");
        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class).setup();
        List<String> started = listenForItemStarts(viewer.get());
        assertEquals("photo.png", waitForStart(viewer.get(), started, 1, 20000));

        // Edits the same Screen object and puts it again, so the backend serves the changed
        // playlist and photo2.png becomes the second start.
        screen.playlists.get(0).items.clear();
        screen.playlists.get(0).item("photo2.png", 60);
        backend.putScreen(screen);
        assertEquals("photo2.png", waitForStart(viewer.get(), started, 2, 20000));
        viewer.pause().stop().destroy();
    }

    @Test
    public void aPropertyStoreValueShowsInATextWidget() throws Exception {
        // The text holds a placeholder for the price value of the menu entry under key M1.
        ActivityController<ViewerActivity> viewer = playPropertyText(backend, "menu", "M1", Collections.singletonMap("price", "3.50"), "Price ${menu.price}");

        // Waiting on Price 3 matches only once the placeholder has been replaced, since the raw
        // text reads Price $ at that point.
        assertEquals("Price 3.50", waitForText(viewer.get(), "Price 3", 20000));
        viewer.pause().stop().destroy();
    }

    /** Plays screen S1: one composite whose text widget shows this text, with the property store's values under name and key. */
    public static ActivityController<ViewerActivity> playPropertyText(ContentBackendStandIn backend, String name, String key,
                                                                     Map<String, String> values, String text) {
        // The property values go in before the screen, so they are there when the player first
        // asks.
        backend.putProperties(name, key, values);
        // The text is spliced into the JSON unescaped, so callers must pass text without quotes or
        // backslashes.
        backend.putComposite("text.cnt", 600, "{\"objectType\":\"::CreativeRootPlayerVO\",\"width\":640,\"height\":360,"
                + "\"children\":[{\"objectType\":\"::TextPlayerVO\",\"width\":640,\"height\":100,\"text\":\"" + text + "\",\"textFormat\":{\"fontSize\":40}}]}");
        ContentBackendStandIn.Screen screen = new ContentBackendStandIn.Screen("S1", "Lobby");
        // A 600 s slot keeps the single composite on screen through any caller's wait.
        screen.playlist("PL1").item("text.cnt", 600);
        backend.putScreen(screen);
        AppContext.sharedStore().setScreenKey("S1");
        // Name and key are stored in the shared store before the viewer is built, where it reads
        // them when it starts.
        AppContext.sharedStore().setContentParamsName(name);
        AppContext.sharedStore().setContentParamsKey(key);
        return Robolectric.buildActivity(ViewerActivity.class).setup();
    }

    @Test
    public void aChangedPlayerConfigurationIsWrittenAndThePlayerRestarts() throws Exception {
        backend.putMedia("photo.png", png(Color.BLUE), "image/png");
        // -16711936 is 0xFF00FF00 read as a signed int, the same value the last assertion expects
        // back from the shared store.
        backend.putPlayerConf("C1", "Night", false, Collections.singletonMap("screenColor", "-16711936"));
        ContentBackendStandIn.Screen screen = new ContentBackendStandIn.Screen("S1", "Lobby");
        // Linking the screen to configuration C1 is what ties this player configuration to the
        // screen being played.
        screen.confKey = "C1";
        screen.playlist("PL1").item("photo.png", 60);
        backend.putScreen(screen);
        AppContext.sharedStore().setScreenKey("S1");
        Robolectric.buildActivity(ViewerActivity.class).setup();

        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 s, running the looper and sleeping so the player's threads can fetch
        // the configuration and write the marker.
        while (AppContext.getInstance().getEnvConf().getPreferences().get("__restartedConf") == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // the restarted process reads the marker and the setting (under Robolectric nothing restarts)
        assertEquals("Night", AppContext.getInstance().getEnvConf().getPreferences().getString("__restartedConf"));
        assertEquals(Integer.valueOf(0xFF00FF00), AppContext.sharedStore().getScreenColor());
    }

    /** Runs the main looper until a visible text holds the part; returns that text. */
    public static String waitForText(ViewerActivity viewer, String part, long timeoutMs) throws InterruptedException {
        String shown = null;
        long end = System.currentTimeMillis() + timeoutMs;
        // Each round runs the main-thread work due now without moving the clock, then sleeps 50 ms
        // so background loading can finish.
        while (shown == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            shown = findText(viewer.getWindow().getDecorView(), part);
            Thread.sleep(50);
        }
        // Null when the timeout passes first, which the callers' assertEquals then reports.
        return shown;
    }

    public static String findText(View view, String part) {
        // Depth-first search that returns the first visible TextView whose text contains part.
        // Only a view's own visibility is checked, so children of a hidden group are still
        // searched.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView
                && ((TextView) view).getText().toString().contains(part)) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = findText(((ViewGroup) view).getChildAt(i), part);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Collects the creative keys of the items as they start. */
    public static List<String> listenForItemStarts(ViewerActivity viewer) {
        final List<String> started = new CopyOnWriteArrayList<>();
        // Attaches to the presenter that is current at this moment, and keeps only the creative
        // key of each item when onItemStarted is called.
        viewer.getCurrentPlayerPresenter().addPlayListener(new IPlayListener() {
            @Override public void onScreenStart(ScreenPlayerPresenter presenter) { }
            @Override public void onPlayListRoundComplete(ScreenPresenter presenter) { }
            @Override public void onItemStarting(ScreenPlayerPresenter p, ScreenPresenter s, PlaylistItemPresenter<? extends PlaylistItem<?>> item) { }
            @Override public void onItemStarted(ScreenPlayerPresenter p, ScreenPresenter s, PlaylistItemPresenter<? extends PlaylistItem<?>> item) {
                started.add(item.getModel().getCreativeKey());
            }
            @Override public void onItemCompleting(ScreenPlayerPresenter p, ScreenPresenter s, PlaylistItemPresenter<? extends PlaylistItem<?>> item) { }
        });
        return started;
    }

    /**
     * Runs the main looper, its clock going on as a device's does (the loading runs on the player's
     * own threads, and a screen whose first item was not ready looks again 10 s later), until the
     * n-th item has started; as the host's window would, it gives each new SurfaceView its surface.
     */
    public static String waitForStart(ViewerActivity viewer, List<String> started, int n, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (started.size() < n && System.currentTimeMillis() < end) {
            // Advances the looper clock 50 ms each round, so timed work such as the 10 s retry
            // comes due within about 200 rounds.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // Runs every round because item views, and any SurfaceView in them, appear as items
            // start.
            createSurfaces(viewer.getWindow().getDecorView());
            Thread.sleep(50);
        }
        // Returns the n-th key, not the latest, or null on timeout.
        return started.size() >= n ? started.get(n - 1) : null;
    }

    /**
     * Remembers which SurfaceViews already got surfaceCreated, so each gets it only once. The weak
     * keys let views of destroyed activities be collected, even though the set is static and
     * shared by all tests.
     */
    private static final Set<SurfaceView> surfaces = Collections.newSetFromMap(new WeakHashMap<>());

    public static void createSurfaces(View view) {
        // A SurfaceView that is not yet attached is not added, so it is tried again on a later
        // round.
        if (view instanceof SurfaceView && view.isAttachedToWindow() && surfaces.add((SurfaceView) view)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public static byte[] png(int color) {
        // eraseColor fills every pixel, so images made from different colors differ only in color.
        Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
