/*
 * Plays composite creatives whose RSS scroll and Atom group widgets read feeds from a local feed
 * server, then checks the items each widget shows, and that a composite whose feed fails is not
 * played. Each test registers its feeds before calling play, because the widgets fetch their URLs
 * as the composite starts. The start and stop methods run around every test, so each test gets a
 * fresh playback and feed server.
 */
package com.evbetia.player.model.widget.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.widget.CompositePlayback;
import com.evbetia.player.model.widget.base.rollingtext.TextEntryData;
import com.evbetia.stubs.feeds.FeedStandIn;

import java.time.Instant;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RSS and Atom widgets of a composite creative show the items of the feed they were served. */
@RunWith(RobolectricTestRunner.class)
public class RssWidgetsTest {

    private final CompositePlayback playback = new CompositePlayback();
    private final FeedStandIn feeds = new FeedStandIn();

    @Before
    public void start() throws Exception {
        playback.start();
        // rolling text draws without OpenGL here: this host has no EGL
        AppContext.getInstance().getEnvConf().getPreferences().putString("rollingTextRenderer", "LEGACY");
        feeds.start();
    }

    @After
    public void stop() {
        playback.stop();
        feeds.stop();
    }

    @Test
    public void scrollAndGroupShowTheFeedItems() throws Exception {
        // The second argument is false for this RSS feed and true for the Atom feed below. The
        // first entry's description is an HTML list, which lets the test check that list items are
        // joined with bullets.
        FeedStandIn.Feed news = new FeedStandIn.Feed("News", false);
        news.entry("n1", "Harbour opens", "<ul><li>Pier</li><li>Beach</li></ul>", Instant.parse("2026-12-01T10:00:00Z"));
        news.entry("n2", "Bridge closed", "The bridge is closed for repairs", Instant.parse("2026-12-02T10:00:00Z"));
        feeds.putFeed("news.rss", news);
        FeedStandIn.Feed blog = new FeedStandIn.Feed("Blog", true);
        blog.entry("urn:b1", "Winter menu", "Soup is back on the menu", Instant.parse("2026-12-03T08:30:00Z"));
        feeds.putFeed("blog.atom", blog);

        // Two composites are played. The scroll widget maps the feed's title field to entry titles
        // and its excerpt field to entry text. The group's single child renders the SocialMessage
        // field of the Atom entry.
        playback.play("{\"objectType\":\"::RssPlayerVO\",\"width\":640,\"height\":60,"
                        + "\"rssFormat\":{\"url\":\"" + feeds.url("news.rss") + "\",\"titleFields\":[\"title\"],\"textFields\":[\"excerpt\"]},"
                        + "\"rollingTextFormat\":{\"speed\":2,\"direction\":\"left\",\"titleFormat\":{\"fontSize\":20},\"textFormat\":{\"fontSize\":20}}}",
                "{\"objectType\":\"::RssGroupPlayerVO\",\"top\":100,\"width\":640,\"height\":200,\"url\":\"" + feeds.url("blog.atom") + "\","
                        + "\"children\":[{\"objectType\":\"...render::TextRenderPlayerVO\",\"renderId\":\"SocialMessage\",\"textFormat\":{\"fontSize\":20},\"width\":640,\"height\":100}]}");

        RssScrollWidgetModel scroll = playback.widget(RssScrollWidgetModel.class);
        // The supplier returns null while no entries have arrived, so waitFor keeps polling for up
        // to 20000 ms. The entries keep the feed's order, n1 then n2.
        List<TextEntryData> entries = CompositePlayback.waitFor(() -> scroll.getEntries().isEmpty() ? null : scroll.getEntries(), 20000);
        assertEquals(2, entries.size());
        assertEquals("Harbour opens", entries.get(0).title);
        assertEquals("The bridge is closed for repairs", entries.get(1).text);
        // The entry date is a java.util.Date, compared with the feed's published instant in epoch
        // milliseconds.
        assertEquals(Instant.parse("2026-12-02T10:00:00Z").toEpochMilli(), entries.get(1).date.getTime());
        assertTrue(scroll.getFormattedContent().toString().contains("Bridge closed"));
        assertTrue("list items keep their bullets", scroll.getFormattedContent().toString().contains("Pier \u2022 Beach"));

        assertNotNull("the group shows the Atom entry", CompositePlayback.waitFor(() -> playback.text("Soup is back"), 20000));
    }

    @Test
    public void aCompositeWhoseFeedAnswersAnErrorIsSkipped() throws Exception {
        feeds.failWith("down.rss", 500);
        // The feed server answers this feed with HTTP 500. With nothing cached, play returns null
        // instead of a playback.
        assertNull("the composite is skipped: its feed failed and nothing is cached", playback.play(
                "{\"objectType\":\"::RssPlayerVO\",\"width\":640,\"height\":60,\"rssFormat\":{\"url\":\"" + feeds.url("down.rss") + "\"},"
                + "\"rollingTextFormat\":{\"speed\":2,\"direction\":\"left\"}}"));
        // The feed was still requested, so the skip follows a failed fetch and not a missing one.
        assertFalse(feeds.requests("down.rss").isEmpty());
    }
}
