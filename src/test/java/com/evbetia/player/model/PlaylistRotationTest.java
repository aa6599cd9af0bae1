/*
 * Parses a screen JSON through SCREEN_GSON, sets up each playlist and wraps the screen in a
 * PlaylistRotator. Each nextItem/getItem step returns the next creative key. In SCREEN, P1 holds a
 * playable item, an item blocked by NEVER and an event-only item, P2 holds one plain item, and all
 * of P3 is blocked. The tests cover wrapping to the start, the empty-screen fallback, seekTo and
 * one-shot triggers.
 */
package com.evbetia.player.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evbetia.player.app.event.PlaylistItemTrigger;
import com.evbetia.player.model.item.PlaylistItem;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Order in which a screen's playlists play, as parsed from the screen JSON. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRotationTest {

    /** A schedule whose weekday mask selects no day, so it never allows play. */
    private static final String NEVER = "\"schedulingConfig\":{\"schedules\":[{\"daysOfWeek\":0}]}";

    private static PlaylistRotator rotator(String playlistsJson) {
        ScreenModel screen = ScreenPlayerModel.SCREEN_GSON.fromJson(
                "{\"screenKey\":\"S\",\"playlists\":[" + playlistsJson.replace('\'', '"') + "]}", ScreenModel.class);
        for (PlaylistModel playlist : screen.getPlaylists()) {
            // Every playlist is set up before the rotator is built.
            playlist.setupPlaylist(null);
        }
        return new PlaylistRotator(screen);
    }

    private static String next(PlaylistRotator rotator) {
        rotator.nextItem();
        PlaylistItem<?> item = rotator.getItem();
        // Null when the rotator found nothing to play.
        return item == null ? null : item.getCreativeKey();
    }

    private static final String SCREEN =
            "{'playlistKey':'P1','playlistItems':[{'creativeKey':'a.jpg'},"
            + "{'creativeKey':'b.jpg'," + NEVER.replace('"', '\'') + "},"
            + "{'creativeKey':'c.jpg','playOnlyOnEvent':true}]},"
            + "{'playlistKey':'P2','playlistItems':[{'creativeKey':'d.jpg'}]},"
            + "{'playlistKey':'P3'," + NEVER.replace('"', '\'') + ",'playlistItems':[{'creativeKey':'e.jpg'}]}";

    @Test
    public void playsPlaylistsInOrderSkippingItemsThatMayNotPlayAndWraps() {
        PlaylistRotator rotator = rotator(SCREEN);
        // a.jpg is first; b.jpg fails its schedule, c.jpg waits for an event and P3 is blocked, so
        // d.jpg comes next and then a.jpg again.
        assertEquals("a.jpg", next(rotator));
        assertEquals("d.jpg", next(rotator));
        assertFalse(rotator.isRoundFinished());
        assertEquals("a.jpg", next(rotator));
        assertTrue("wrapping to the start finishes a round", rotator.isRoundFinished());
    }

    @Test
    public void withNothingPlayableTheEmptyScreenItemPlaysElseNothing() {
        // Every item carries eventTypesList, as the backend sends it; without it this path fails.
        PlaylistRotator rotator = rotator("{'playlistKey':'P','playlistItems':[{'creativeKey':'a.jpg','playOnlyOnEvent':true,'eventTypesList':[]},"
                + "{'creativeKey':'idle.jpg','playOnlyOnEvent':true,'eventTypesList':['SCREEN:EMPTY']}]}");
        // Only the item with the SCREEN:EMPTY event type can play, and it keeps being chosen on
        // every step.
        assertEquals("idle.jpg", next(rotator));
        assertEquals("idle.jpg", next(rotator));

        PlaylistRotator none = rotator("{'playlistKey':'P','playlistItems':[{'creativeKey':'a.jpg','playOnlyOnEvent':true,'eventTypesList':[]}]}");
        assertNull(next(none));
        // An index of -1 means no item was chosen.
        assertEquals(-1, none.getItemRotator().getItemIndex());
        // An empty playlist array also yields nothing.
        assertNull(next(rotator("")));
    }

    @Test
    public void seekToMakesTheNextItemTheOneSought() {
        PlaylistRotator rotator = rotator(SCREEN);
        // After a successful seek, the next step returns the item that was sought.
        assertTrue(rotator.seekTo("P2", "d.jpg"));
        assertEquals("d.jpg", next(rotator));
        assertTrue(rotator.seekTo("P1", "a.jpg"));
        assertEquals("a.jpg", next(rotator));
        // a.jpg is not in P2, so the seek fails and rotation continues from a.jpg to d.jpg.
        assertFalse(rotator.seekTo("P2", "a.jpg"));
        assertEquals("d.jpg", next(rotator));
    }

    @Test
    public void aTriggeredItemPlaysOnceThenRotationResumes() {
        PlaylistRotator rotator = rotator(SCREEN);
        List<PlaylistItem<?>> items = rotator.getPlaylistItems();
        assertEquals("a.jpg", next(rotator));
        // Index 2 of the flat item list is c.jpg, an event-only item; the trigger plays it once,
        // and the next step continues with d.jpg.
        rotator.setPlaylistItemTrigger(new PlaylistItemTrigger(items.get(2), "tap", 1));
        assertEquals("c.jpg", next(rotator));
        assertEquals("d.jpg", next(rotator));

        rotator.setPlaylistItemTrigger(new PlaylistItemTrigger(items.get(1), "tap", 1));
        // Index 1 is b.jpg, which NEVER blocks, so the trigger is dropped and rotation continues
        // with a.jpg.
        assertEquals("a trigger for an item that may not play is ignored", "a.jpg", next(rotator));
    }
}
