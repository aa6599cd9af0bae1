/*
 * Builds a screen model straight from an import folder, with no activity running.
 * OfflineImportFiles.getImportFiles lists the folder, and
 * OfflineScreenModelGenerator.generatePlaylist turns that list into one playlist while copying
 * media, creative content and fonts into the content cache. The test checks the listing order,
 * each item's label, order key and duration, and which files reached the cache.
 */
package com.evbetia.player.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the offline screen is made from the import files: order, durations, screen packs, fonts. */
@RunWith(RobolectricTestRunner.class)
public class OfflineScreenRulesTest {

    @Test
    public void itemsFollowTheFileNamesWithTheirDurationsAndFontsGoToTheFontCache() throws Exception {
        IAppContext appContext = AppContext.getInstance();
        File dir = Files.createTempDirectory("import").toFile();
        OfflinePlayTest.offline(appContext, dir);
        // Every file gets the same four bytes, so only its name decides whether and where it is
        // taken.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        Files.write(new File(dir, "b.png").toPath(), png);
        Files.write(new File(dir, "A.png").toPath(), png);
        // Not a type the import takes: it is missing from the listing checked below.
        Files.write(new File(dir, "notes.txt").toPath(), png);
        // the data's duration wins over the player content's
        OfflinePlayTest.zip(new File(dir, "c.nvc"), "creatives/c/creative.xml",
                String.format(OfflinePlayTest.CREATIVE_XML, ",\"duration\":7").getBytes(StandardCharsets.UTF_8));
        // The same creative under key d.cnt with no duration in its data, so it takes the player
        // content's 4 seconds; its label stays Hello from the name attribute.
        OfflinePlayTest.zip(new File(dir, "d.nvc"), "creatives/d/creative.xml",
                String.format(OfflinePlayTest.CREATIVE_XML, "").replace("hello.cnt", "d.cnt").getBytes(StandardCharsets.UTF_8));
        try (ZipOutputStream pack = new ZipOutputStream(new FileOutputStream(new File(dir, "e.nvscr")))) {
            // The screen lists P2 before P1, and that order, not the file names, sets the order of
            // their items in the result.
            entry(pack, "screens/s.json", "{\"playlists\":[{\"playlistKey\":\"P2\"},{\"playlistKey\":\"P1\"}]}");
            // Inside P1 the orderKey puts p1a (1) before p1b (2), against the order written here.
            entry(pack, "playlists/p1.json", "{\"playlistKey\":\"P1\",\"playlistItems\":["
                    + "{\"creativeKey\":\"p1b.png\",\"creativeLabel\":\"p1b\",\"orderKey\":2,\"duration\":5},"
                    + "{\"creativeKey\":\"p1a.png\",\"creativeLabel\":\"p1a\",\"orderKey\":1,\"duration\":6}]}");
            entry(pack, "playlists/p2.json", "{\"playlistKey\":\"P2\",\"playlistItems\":["
                    + "{\"creativeKey\":\"p2.png\",\"creativeLabel\":\"p2\",\"orderKey\":1,\"duration\":8}]}");
            entry(pack, "media/p2.png", "png");
        }
        try (ZipOutputStream fonts = new ZipOutputStream(new FileOutputStream(new File(dir, "fonts.zip")))) {
            entry(fonts, "fonts/Lobster.ttf", "font");
            entry(fonts, "fonts/readme.txt", "text");
        }

        List<File> files = OfflineImportFiles.getImportFiles(dir);
        // A.png before b.png shows that case is ignored, and notes.txt is dropped.
        assertEquals("[A.png, b.png, c.nvc, d.nvc, e.nvscr, fonts.zip]", names(files));
        ScreenOfflineVO screen = OfflineScreenModelGenerator.generatePlaylist(files, appContext);

        List<String> items = new ArrayList<>();
        for (PlaylistItemDTO item : screen.playlists.get(0).playlistItems) {
            // Order keys are renumbered from 0 in list order, so the seventh item has key 6.
            assertEquals((long) items.size(), (long) item.orderKey);
            items.add(item.creativeLabel + "/" + item.duration);
        }
        // Images take the imagePlayDuration of 3 set by offline, c takes 7 from its data over the
        // content's 4, and pack items keep their own durations.
        assertEquals("[A.png/3, b.png/3, Hello/7, Hello/4, p2/8, p1a/6, p1b/5]", items.toString());
        File cache = appContext.getCacheManager().getContentCacheDir();
        // Cache names carry a kind prefix: media. plus the media key, content. plus the creative
        // key.
        assertTrue(new File(cache, "media.p2.png").isFile());
        assertTrue(new File(cache, "content.hello.cnt").isFile());
        assertTrue(new File(cache, "sysfonts/Lobster.ttf").isFile());
        assertFalse("only font files", new File(cache, "sysfonts/readme.txt").exists());
    }

    private static void entry(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static String names(List<File> files) {
        List<String> names = new ArrayList<>();
        for (File file : files) names.add(file.getName());
        return names.toString();
    }
}
