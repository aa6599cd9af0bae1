package com.evbetia.player.app;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** J5: the player loads a screen from the content backend and plays its items. */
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
        backend.putMedia("photo2.png", png(Color.RED), "image/png");
        ContentBackendStandIn.Screen screen = new ContentBackendStandIn.Screen("S1", "Lobby");
        ContentBackendStandIn.Playlist playlist = screen.playlist("PL1");
        playlist.item("photo.png", 5);
        playlist.item("photo2.png", 5);
        backend.putComposite("hello.cnt", 5, "{\"objectType\":\"::CreativeRootPlayerVO\",\"width\":640,\"height\":360,"
                + "\"children\":[{\"objectType\":\"::TextPlayerVO\",\"width\":640,\"height\":100,\"text\":\"Welcome\"}]}");
        playlist.item("hello.cnt", 5);
        backend.putScreen(screen);
        AppContext.sharedStore().setScreenKey("S1");

        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class).setup();
        List<String> started = listenForItemStarts(viewer.get());

        assertEquals("photo.png", waitForStart(started, 1, 20000));
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals("the next item follows when the first one's time is up", "photo2.png", waitForStart(started, 2, 20000));
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals("then the composite creative", "hello.cnt", waitForStart(started, 3, 20000));
        viewer.pause().stop().destroy();
    }

    @Test
    public void anUnknownScreenKeyIsAnsweredOnScreen() throws Exception {
        AppContext.sharedStore().setScreenKey("NOPE");
        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class).setup();

        String shown = null;
        long end = System.currentTimeMillis() + 20000;
        while (shown == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            shown = findText(viewer.get().getWindow().getDecorView(), "No such screen");
            Thread.sleep(50);
        }
        assertEquals("⚠ Error updating content (No such screen or playlist is empty: 'NOPE') /Update/", shown);
        viewer.pause().stop().destroy();
    }

    static String findText(View view, String part) {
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

    /** Runs the main looper (the loading runs on the player's own threads) until the n-th item has started. */
    public static String waitForStart(List<String> started, int n, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (started.size() < n && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return started.size() >= n ? started.get(n - 1) : null;
    }

    public static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
