/*
 * Checks the rules that tie a cached file to its stored signature, using the app-wide cache
 * manager. Passing true to store writes a signature entry next to the content under the key plus
 * MD5_SUFFIX, or MD5B_SUFFIX for large content. checkFileSignature compares the content with that
 * entry. getCachedString with true returns null on a mismatch, while the one-argument overload
 * reads the file as it is. The overwrite helper changes content without going through store, so
 * only the signature check can notice the change.
 */
package com.evbetia.player.app.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A cached file is used only while it still matches the signature stored with it. */
@RunWith(RobolectricTestRunner.class)
public class ContentCacheSignatureTest {

    private final IContentCacheManager cache = AppContext.getInstance().getCacheManager();

    /**
     * Writes straight to the cached file's path, bypassing store, so the signature entry keeps
     * describing the old content.
     */
    private void overwrite(String key, String content) throws Exception {
        Files.write(cache.getCachedFile(key).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void signedContentIsReadUntilItIsTampered() throws Exception {
        assertTrue(cache.store("screen.json", "{\"a\":1}", true));
        // The signature is itself a cached entry, so isCached sees it under the content key with
        // the suffix appended.
        assertTrue(cache.isCached("screen.json" + ContentCacheManager.MD5_SUFFIX));
        assertEquals("{\"a\":1}", cache.getCachedString("screen.json", true));

        overwrite("screen.json", "{\"a\":2}");
        assertFalse(cache.checkFileSignature("screen.json"));
        // The checked read fails the same way checkFileSignature does and gives null instead of
        // the tampered text.
        assertNull(cache.getCachedString("screen.json", true));
        assertEquals("unchecked reads still see the file", "{\"a\":2}", cache.getCachedString("screen.json"));
    }

    @Test
    public void anUnsignedFileIsTrustedOnceAndSignedThen() throws Exception {
        // Without the flag no signature entry is written, as the next assertion shows.
        cache.store("feed.json", "v1");
        assertFalse(cache.isCached("feed.json" + ContentCacheManager.MD5_SUFFIX));
        // The first checked read of an unsigned file returns its content and writes the signature.
        // This is why the later overwrite is caught.
        assertEquals("v1", cache.getCachedString("feed.json", true));
        assertTrue(cache.isCached("feed.json" + ContentCacheManager.MD5_SUFFIX));

        overwrite("feed.json", "v2");
        assertNull(cache.getCachedString("feed.json", true));
    }

    @Test
    public void aMissingOrEmptyFileFailsTheCheck() throws Exception {
        // A key that was never stored fails the check instead of throwing.
        assertFalse(cache.checkFileSignature("absent.bin"));
        // Even when stored with a signature, empty content never passes the check, so checked
        // reads of it give null.
        cache.store("empty.bin", "", true);
        assertFalse(cache.checkFileSignature("empty.bin"));
        assertNull(cache.getCachedString("empty.bin", true));
    }

    @Test
    public void aLargeFileGetsASampledSignatureThatStillCatchesChanges() throws Exception {
        // Large enough that store writes the MD5B entry and no MD5 entry, as the two assertions
        // below show.
        String big = StringUtils.repeat('x', 400 * 1024);
        cache.store("video.mp4", big, true);
        assertTrue(cache.isCached("video.mp4" + ContentCacheManager.MD5B_SUFFIX));
        assertFalse(cache.isCached("video.mp4" + ContentCacheManager.MD5_SUFFIX));
        assertTrue(cache.checkFileSignature("video.mp4"));

        File file = cache.getCachedFile("video.mp4");
        // Changes one byte at the exact middle of the file. The signature for large content still
        // detects a change there.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(file.length() / 2);
            raf.write('y');
        }
        assertFalse(cache.checkFileSignature("video.mp4"));
    }

    @Test
    public void aFileStoredLargeThenSmallIsCheckedAgainstItsNewSignature() throws Exception {
        cache.store("clip.json", StringUtils.repeat('x', 400 * 1024), true);
        cache.store("clip.json", "{\"a\":1}", true);
        // The MD5B entry from the large store is still present. The checked read still returns the
        // new small content, so the check uses the signature written by the last store.
        assertTrue(cache.isCached("clip.json" + ContentCacheManager.MD5B_SUFFIX));
        assertEquals("{\"a\":1}", cache.getCachedString("clip.json", true));
    }
}
