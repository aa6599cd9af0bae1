/*
 * Hands XML bytes straight to the feed reader and date parser and checks the parsed result, with
 * no network or Android runtime. It covers an RSS document in a declared non-UTF-8 encoding that
 * is cut at an item limit, an Atom entry carrying several media:content links, and the date
 * parser's accepted forms and its fallback.
 */
package com.evbetia.player.model.widget.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.Date;

import org.junit.Test;

/** The feed reader's rules: declared encodings, the item limit, Atom entries, media links and dates. */
public class FeedParsingTest {

    /**
     * Wraps the bytes in a buffered stream as the reader's input and gives each call a new date
     * parser; max caps how many items are kept.
     */
    private static RssFeed read(byte[] xml, int max) throws Exception {
        InputStream in = new java.io.BufferedInputStream(new ByteArrayInputStream(xml));
        return RssReader.read(in, max, new RssDateParser());
    }

    @Test
    public void rssInItsDeclaredEncodingStopsAtTheItemLimit() throws Exception {
        Charset cp1251 = Charset.forName("windows-1251");
        String xml = "<?xml version=\"1.0\" encoding=\"windows-1251\"?><rss version=\"2.0\"><channel><title>Новости</title>"
                + "<item><title>Первая</title><pubDate>Tue, 01 Dec 2026 10:00:00 GMT</pubDate>"
                + "<enclosure url=\"http://x/clip.mp4\" type=\"video/mp4\"/></item>"
                + "<item><title>Вторая</title></item><item><title>Третья</title></item></channel></rss>";
        // Encoded in windows-1251 and read with a limit of 2, so the third item is dropped; the
        // Cyrillic titles come out right only if the reader honours the encoding named in the XML
        // declaration.
        RssFeed feed = read(xml.getBytes(cp1251), 2);
        assertEquals("Новости", feed.getTitle());
        assertEquals(2, feed.getRssItems().size());
        RssItem first = feed.getRssItems().get(0);
        assertEquals("Первая", first.getTitle());
        // GMT in pubDate is read as UTC.
        assertEquals(Instant.parse("2026-12-01T10:00:00Z"), first.getPubDate().toInstant());
        // The video/mp4 enclosure fills the video URL and leaves the image URL null.
        assertEquals("http://x/clip.mp4", first.getVideoUrl());
        assertNull(first.getImageUrl());
    }

    @Test
    public void atomEntriesWithMediaContent() throws Exception {
        String xml = "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"https://search.yahoo.com/mrss/\"><title>Blog</title>"
                + "<entry><id>urn:1</id><title>Menu</title><content>Soup</content><updated>2026-12-03T08:30:00Z</updated>"
                + "<media:content url=\"http://x/a.mp4\" medium=\"image\"/><media:content url=\"http://x/b.jpg\"/><media:content url=\"http://x/c.jpg\"/></entry></feed>";
        RssItem entry = read(xml.getBytes("UTF-8"), 10).getRssItems().get(0);
        assertEquals("urn:1", entry.getId());
        assertEquals("Soup", entry.getContent());
        assertEquals(Instant.parse("2026-12-03T08:30:00Z"), entry.getPubDate().toInstant());
        // medium="image" makes the .mp4 link count as the image; the later .jpg links do not
        // replace it, and none of them becomes the video URL.
        assertEquals("the medium rules over the file name, and the first image stays", "http://x/a.mp4", entry.getImageUrl());
        assertNull(entry.getVideoUrl());
    }

    @Test
    public void datesOfTheKnownFormsAndTheFallbacks() {
        RssDateParser parser = new RssDateParser();
        // The +0100 offset is taken off, so 11:00 local becomes 10:00 UTC; a one-digit day and a
        // time without seconds are also accepted.
        assertEquals(Instant.parse("2026-12-01T10:00:00Z"), parser.parseDateString("Tue, 1 Dec 2026 11:00 +0100").toInstant());
        // Fractional seconds survive: .250 becomes 250 ms.
        assertEquals(Instant.parse("2026-12-01T10:00:00.250Z"), parser.parseDateString("2026-12-01T10:00:00.250 +0000").toInstant());
        // With false the fallback is off, so text that cannot be read gives null.
        assertNull(parser.parseDateString("soon", false));
        // Taken before parsing, so the fallback's current time must be equal to or later than it.
        long before = System.currentTimeMillis();
        Date now = parser.parseDateString("soon");
        assertTrue("an unreadable date becomes now", now.getTime() >= before);
    }
}
