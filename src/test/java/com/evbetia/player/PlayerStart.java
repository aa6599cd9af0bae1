/*
 * Runs the whole player against a local content backend and reports what it shows instead of
 * asserting. It serves an image, a video and a composite on one playlist, points the player's
 * settings at the backend, starts the launcher and follows each activity the app starts. Once the
 * viewer's presenter exists, it listens for item starts. For each of the first three starts it
 * prints the visible texts and saves a PNG of the window. The loop ends after three items or 120
 * s, and the backend is always stopped.
 */
package com.evbetia.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evbetia.player.app.PlayScreenTest;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.EnvProfileConf;
import com.evbetia.player.app.onboarding.OnboardingActivity;
import com.evbetia.player.ui.widget.LocalWidgetsTest;
import com.evbetia.stubs.backend.ContentBackendStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the player as Android would, with Robolectric as the host: the content-backend stand-in
 * on 127.0.0.1 serves a demo screen, the player's server setting points at it, the application
 * and its launcher activity come up and route on by themselves; when the player shows its screen,
 * this prints what is on it as each item starts and writes target/player-screen-<n>.png.
 * Run: mvn -B test -Dtest=PlayerStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // drawn as a device draws
public class PlayerStart {

    @Test
    public void start() throws Exception {
        ContentBackendStandIn backend = new ContentBackendStandIn();
        backend.start();
        try {
            backend.putMedia("welcome.png", PlayScreenTest.png(Color.rgb(30, 90, 160)), "image/png");
            // These video bytes are never decoded; the shadow media player plays the clip from the
            // media info registered for its cached path below.
            backend.putMedia("clip.mp4", "a video that the host's media player plays".getBytes(), "video/mp4");
            backend.putComposite("hello.cnt", 8, "{\"objectType\":\"::CreativeRootPlayerVO\",\"width\":640,\"height\":360,"
                    + "\"children\":[{\"objectType\":\"::TextPlayerVO\",\"width\":640,\"height\":100,\"text\":\"Welcome\",\"textFormat\":{\"fontSize\":40}}]}");
            ContentBackendStandIn.Screen screen = new ContentBackendStandIn.Screen("DEMO", "Demo screen");
            ContentBackendStandIn.Playlist playlist = screen.playlist("MAIN");
            // Each item plays for 8 s, in the order image, video, composite.
            playlist.item("welcome.png", 8);
            playlist.item("clip.mp4", 8);
            playlist.item("hello.cnt", 8);
            backend.putScreen(screen);

            // the host's part: the player's settings point at the stand-in, a screen key is set,
            // and the device's media player knows the video at the file the player caches it in
            AppContext.getInstance().getEnvConf().setProfileConf(
                    EnvProfileConf.createCustomDev(backend.baseUrl(), backend.baseUrl()));
            AppContext.sharedStore().setScreenKey("DEMO");
            AppContext.sharedStore().setAutoStart(true);
            // The path must match the file the player caches the clip in, keyed "media.clip.mp4",
            // or the shadow media player has no info for it.
            String video = AppContext.getInstance().getCacheManager().getCachedFile("media.clip.mp4").getAbsolutePath();
            // 8000 ms matches the 8 s playlist slot, and 0 is the preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(8000, 0));

            // frames come when the clock moves, not on their own: the splash animates endlessly
            ShadowChoreographer.setPaused(true);
            Activity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
            System.out.println("started: " + activity.getClass().getName());
            long end = System.currentTimeMillis() + 120000;
            List<String> playing = null; // item starts, once the player is up
            int shown = 0;
            // shown < 3 stops once all three playlist items are captured. The time bound ends the
            // run if the player never gets that far.
            while (System.currentTimeMillis() < end && shown < 3) {
                // bounded: the splash's endless animation keeps asking for frames
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                // Robolectric records started activities instead of launching them, so the loop
                // builds each one to follow the app's routing.
                Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    // The intent names the class, and asSubclass fails at once if it is not an
                    // Activity.
                    Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    activity = Robolectric.buildActivity(cls, next).setup().get();
                    System.out.println("started: " + cls.getName());
                }
                // The listener is attached once, as soon as the viewer has a presenter. From then
                // on, playing grows by one name per item start.
                if (playing == null && activity instanceof ViewerActivity
                        && ((ViewerActivity) activity).getCurrentPlayerPresenter() != null) {
                    playing = PlayScreenTest.listenForItemStarts((ViewerActivity) activity);
                }
                View root = activity.getWindow().getDecorView();
                PlayScreenTest.createSurfaces(root);
                // A new entry in playing means an item started that has not been captured yet.
                // shown counts the captures and indexes that item's name.
                if (playing != null && playing.size() > shown) {
                    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // past the transition
                    shown++;
                    List<String> texts = new ArrayList<>();
                    visibleTexts(root, texts);
                    // Pictures are numbered from 1 in start order.
                    File png = new File("target/player-screen-" + shown + ".png");
                    LocalWidgetsTest.endAnimations(root); // no frame ends the item's fade-in here
                    writePng(root, png);
                    System.out.println("on screen: " + activity.getClass().getSimpleName() + ", playing: "
                            + playing.get(shown - 1) + ", texts: " + texts + ", picture: " + png.getAbsolutePath());
                }
                Thread.sleep(50);
            }
            // This line still shows which activity the run ended on when nothing played.
            if (shown == 0) {
                System.out.println("on screen: " + activity.getClass().getSimpleName() + ", playing: nothing");
            }
        } finally {
            backend.stop();
        }
    }

    private static void visibleTexts(View view, List<String> out) {
        // Both INVISIBLE and GONE views stop the walk, so texts in hidden subtrees are left out.
        // The walk is depth-first, with children in index order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleTexts(group.getChildAt(i), out);
            }
        }
    }

    public static void writePng(View root, File file) throws Exception {
        // A view that is not yet laid out has size 0, so 1280x720 is used instead.
        int w = root.getWidth() > 0 ? root.getWidth() : 1280;
        int h = root.getHeight() > 0 ? root.getHeight() : 720;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/ on first use.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument is ignored for lossless PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
