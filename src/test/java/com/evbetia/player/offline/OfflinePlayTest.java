/*
 * Builds a temporary import folder with two images, a zipped creative and a font zip, and switches
 * the player to offline embed mode with a backend nobody answers. It then starts the viewer
 * activity and checks that items play in file-name order and that the font lands in the content
 * cache. The static helpers are shared with OfflineScreenRulesTest: offline sets the preferences,
 * zip writes one-entry archives, and listenForItemLabels records started labels that waitForStart
 * polls for while driving the main looper.
 */
package com.evbetia.player.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.evbetia.player.app.PlayScreenTest;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.EnvProfileConf;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.IPlayListener;
import com.evbetia.player.ui.ScreenPlayerPresenter;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.item.PlaylistItemPresenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/** In embed mode, working offline, the player builds a screen from the import folder and plays it. */
@RunWith(RobolectricTestRunner.class)
public class OfflinePlayTest {

    /**
     * The %s sits inside the data JSON right after the content flag, so callers add fields by
     * passing text that starts with a comma, or an empty string for none; the player content
     * itself lasts 4 seconds.
     */
    static final String CREATIVE_XML = "<creative key=\"hello.cnt\" name=\"Hello\">"
            + "<data>{\"modifiedDate\":\"2024-05-01 10:00:00.0\",\"content\":true%s}</data>"
            + "<playerContent duration=\"4\"><![CDATA[{\"objectType\":\"::CreativeRootPlayerVO\",\"width\":640,\"height\":360,"
            + "\"children\":[{\"objectType\":\"::TextPlayerVO\",\"width\":640,\"height\":100,\"text\":\"Offline\"}]}]]></playerContent>"
            + "</creative>";

    @Test
    public void theImportFolderIsPlayedWithoutTheNetwork() throws Exception {
        // With the choreographer paused, frames and playback time move only as the main looper is
        // idled, which the 4 second steps below rely on.
        ShadowChoreographer.setPaused(true);
        File dir = Files.createTempDirectory("import").toFile();
        Files.write(new File(dir, "B-red.png").toPath(), PlayScreenTest.png(Color.RED));
        // The names give the order a-blue.png, B-red.png, c-hello.nvc: letter case is ignored,
        // where plain code point order would put B-red.png first.
        Files.write(new File(dir, "a-blue.png").toPath(), PlayScreenTest.png(Color.BLUE));
        zip(new File(dir, "c-hello.nvc"), "creatives/hello/creative.xml", String.format(CREATIVE_XML, "").getBytes(StandardCharsets.UTF_8));
        // The font bytes are read from a file on the host and stored under another name, so the
        // test needs that file to exist; only the entry name matters for the sysfonts check below.
        zip(new File(dir, "fonts.zip"), "Lobster.ttf", Files.readAllBytes(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").toPath()));

        IAppContext appContext = AppContext.getInstance();
        // nothing listens there: the screen comes from the import folder alone
        appContext.getEnvConf().setProfileConf(EnvProfileConf.createCustomDev("https://127.0.0.1:9/", "https://127.0.0.1:9/"));
        offline(appContext, dir);
        // A screen key is stored as in normal play, yet every label checked comes from the import
        // folder.
        AppContext.sharedStore().setScreenKey("ONLINE");

        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class).setup();
        List<String> labels = listenForItemLabels(viewer.get());
        assertEquals("a-blue.png", waitForStart(labels, 1));
        // Each image plays the 3 seconds set by offline, so 4 seconds of looper time outlasts the
        // current one and lets the next start.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals("B-red.png", waitForStart(labels, 2));
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // The creative is labelled by its name attribute, not by its file name.
        assertEquals("Hello", waitForStart(labels, 3));
        assertTrue(new File(appContext.getCacheManager().getContentCacheDir(), "sysfonts/Lobster.ttf").isFile());
        viewer.pause().stop().destroy();
    }

    /** Embed mode on, working offline, the import folder and 3 s for an image. */
    static void offline(IAppContext appContext, File importDir) {
        IPropertyStore preferences = appContext.getEnvConf().getPreferences();
        preferences.putBoolean("workingOffline", true);
        preferences.putBoolean("embedModeEnabled", true);
        preferences.putBoolean("embedModeOn", true);
        preferences.putString("offlinePlaylistDir", importDir.getAbsolutePath());
        preferences.putLong("imagePlayDuration", 3);
    }

    static void zip(File file, String entry, byte[] data) throws IOException {
        // Closing the stream through try-with-resources finishes the archive and writes its
        // central directory, without which the file would not read as a zip.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(data);
            out.closeEntry();
        }
    }

    static List<String> listenForItemLabels(ViewerActivity viewer) {
        // Copy-on-write, so the test thread can read the list while player callbacks append to it.
        final List<String> started = new CopyOnWriteArrayList<>();
        viewer.getCurrentPlayerPresenter().addPlayListener(new IPlayListener() {
            @Override public void onScreenStart(ScreenPlayerPresenter presenter) { }
            @Override public void onPlayListRoundComplete(ScreenPresenter presenter) { }
            @Override public void onItemStarting(ScreenPlayerPresenter p, ScreenPresenter s, PlaylistItemPresenter<? extends PlaylistItem<?>> item) { }
            @Override public void onItemStarted(ScreenPlayerPresenter p, ScreenPresenter s, PlaylistItemPresenter<? extends PlaylistItem<?>> item) {
                // Only item starts are recorded, by creative label: the file name for an image,
                // the name attribute for a creative.
                started.add(item.getModel().getCreativeLabel());
            }
            @Override public void onItemCompleting(ScreenPlayerPresenter p, ScreenPresenter s, PlaylistItemPresenter<? extends PlaylistItem<?>> item) { }
        });
        return started;
    }

    static String waitForStart(List<String> started, int n) throws InterruptedException {
        // A wall-clock deadline of 20 seconds; each round advances the main looper 50 ms, then
        // sleeps 50 ms so work off the main thread can progress.
        long end = System.currentTimeMillis() + 20000;
        while (started.size() < n && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // n counts from 1, so n = 2 returns the second label; on timeout it returns null, which
        // fails the caller's equality check instead of hanging.
        return started.size() >= n ? started.get(n - 1) : null;
    }
}
