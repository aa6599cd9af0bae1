/*
 * Feeds ad server answers straight into the provider parsers and checks what they extract. A VAST
 * fetch answer becomes one entry with ids, media, impression URL and duration. An error-only
 * answer, an old VAST version and an unsupported media type are each refused with a set message. A
 * JSON list of URLs becomes prefetch entries typed by file extension, and a prefetch provider
 * builds its next query from the time of its last answer. Provider configuration is built from
 * JSON with the app's Gson instance.
 */
package com.evbetia.player.model.widget.servead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.widget.servead.data.ServeAdFetchEntry;
import com.evbetia.player.model.widget.servead.data.ServeAdPrefetchEntry;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.model.widget.servead.provider.ServeAdPrefetchJsonList;
import com.evbetia.player.model.widget.servead.provider.broadsign.BroadsignServeAdPrefetchProvider;
import com.evbetia.player.model.widget.servead.provider.vast.ServeAdFetchVast20;
import com.evbetia.player.util.Strings;

import java.util.List;

import org.junit.Test;

/** The ad answers as the providers read them: VAST entries and errors, prefetch lists. */
public class AdResponseParsingTest {

    /**
     * Puts a fixed vendor in front of the given fields so every config has one; its label Vendor
     * is what the no-content error message quotes.
     */
    private static ServeAdProviderData provider(String json) {
        return Strings.GSON.fromJson("{\"vendor\":{\"id\":\"v\",\"label\":\"Vendor\"}," + json + "}", ServeAdProviderData.class);
    }

    private static String vast(String version, String ad) {
        return "<VAST version=\"" + version + "\">" + ad + "</VAST>";
    }

    /**
     * The duration 00:01:02.500 is one minute, two seconds and half a second, and the media URL
     * has spaces around it.
     */
    private static final String AD = "<Ad id=\"a1\"><InLine><Impression>http://x/imp</Impression><Creatives><Creative id=\"c1\"><Linear>"
            + "<Duration>00:01:02.500</Duration><MediaFiles><MediaFile type=\"video/mp4\" width=\"1920\" height=\"1080\"> http://x/ad.mp4 </MediaFile>"
            + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad>";

    @Test
    public void vastGivesOneEntryOfTheFirstAd() throws Exception {
        List<ServeAdFetchEntry> entries = new ServeAdFetchVast20().parseFetchResult(vast("2.0", AD), provider("\"fetchProtocol\":\"vast20\""));
        assertEquals(1, entries.size());
        ServeAdFetchEntry entry = entries.get(0);
        assertEquals("a1", entry.getAdId());
        assertEquals("c1", entry.getCreativeId());
        assertEquals(MediaType.video, entry.getMediaType());
        // Trimmed here, so the check does not depend on whether the parser trims the whitespace
        // around the URL.
        assertEquals("http://x/ad.mp4", entry.getMediaUrl().trim());
        assertEquals("http://x/imp", entry.getImpressionUrl());
        // 60000 + 2000 + 500 = 62500 ms.
        assertEquals(62500, entry.getDuration());
        assertEquals(1920, entry.getMediaWidth());
    }

    @Test
    public void vastWithoutAnAdOrOfAnOldVersionOrMediaIsRefused() throws Exception {
        ServeAdFetchVast20 vast = new ServeAdFetchVast20();
        ServeAdProviderData conf = provider("\"fetchProtocol\":\"vast20\"");
        try {
            // An answer with only an Error element and no Ad: the message gives the vendor's label
            // and the error text.
            vast.parseFetchResult(vast("2.0", "<Error>http://x/err</Error>"), conf);
            fail();
        } catch (Exception e) {
            assertEquals("no content, Vendor message: 'http://x/err'", e.getMessage());
        }
        try {
            // Version 1.0 is refused with IllegalArgumentException, even though the same ad passes
            // as 2.0.
            vast.parseFetchResult(vast("1.0", AD), conf);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("invalid VAST version '1.0'"));
        }
        try {
            // Version 3.0 passes the version check of the vast20 parser; only the text/html media
            // type fails here.
            vast.parseFetchResult(vast("3.0", AD.replace("video/mp4", "text/html")), conf);
            fail();
        } catch (Exception e) {
            assertEquals("unsupported media type: text/html", e.getMessage());
        }
    }

    @Test
    public void jsonUrlListGivesTheMediaTypeByExtension() throws Exception {
        ServeAdPrefetchJsonList list = new ServeAdPrefetchJsonList();
        // Runs with no provider config at all.
        List<ServeAdPrefetchEntry> entries = list.parsePrefetchResult("[\"http://x/a.png\",\"http://x/b.mp4\",\"http://x/c.html\"]", null);
        assertEquals(MediaType.image, entries.get(0).getMediaType());
        assertEquals(MediaType.video, entries.get(1).getMediaType());
        // A .html link maps to unknown instead of being dropped, so the entry at index 2 still
        // exists.
        assertEquals(MediaType.unknown, entries.get(2).getMediaType());
        // An empty array gives an empty list.
        assertTrue(list.parsePrefetchResult("[]", null).isEmpty());
    }

    @Test
    public void aConfiguredTaivPodLengthIsKept() {
        // podLength under configParams is read back as Integer 30.
        assertEquals(Integer.valueOf(30), provider("\"configParams\":{\"podLength\":30}").getConfigParamsTaivPodLength());
    }

    @Test
    public void broadsignPrefetchAsksAgainSinceItsLastAnswer() throws Exception {
        BroadsignServeAdPrefetchProvider broadsign = new BroadsignServeAdPrefetchProvider();
        ServeAdProviderData conf = provider("\"fetchProtocol\":\"broadsignVast\",\"fetchParams\":{\"url\":\"http://x/f\"},"
                + "\"prefetchProtocol\":\"broadsignPrefetchJson\",\"prefetchParams\":{\"url\":\"http://x/p\"},\"configParams\":{\"deviceId\":\"d\"}");
        // Before any answer has been parsed, active_since is 0.
        assertEquals("http://x/p?screen_id=d&active_since=0", broadsign.getPrefetchSource(conf, null).toString());
        // creatives is a single object here, not an array, and still gives one entry; its .jpg
        // makes it an image.
        List<ServeAdPrefetchEntry> entries = broadsign.parsePrefetchResult(
                "{\"request_processed_on\":\"2026-12-14T10:00:00\",\"creatives\":{\"copy_url\":\"http://x/one.jpg\"}}", conf);
        assertEquals(1, entries.size());
        assertEquals(MediaType.image, entries.get(0).getMediaType());
        // The answer's request_processed_on becomes the next active_since, URL-encoded so each
        // colon becomes %3A.
        assertEquals("http://x/p?screen_id=d&active_since=2026-12-14T10%3A00%3A00", broadsign.getPrefetchSource(conf, null).toString());
    }
}
