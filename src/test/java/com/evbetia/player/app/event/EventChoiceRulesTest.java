/*
 * Drives EventsHandler directly with two registered photo items: a answers event E, and b answers
 * E and F. playFor asks for an item and then records its play through onTrigger. chosen only asks,
 * so play counts change only through playFor. ShadowSystemClock moves the device clock a day ahead
 * to show that the counts reset.
 */
package com.evbetia.player.app.event;

import static org.junit.Assert.assertSame;

import com.evbetia.player.model.item.PhotoItem;
import com.evbetia.player.model.item.PlaylistItem;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules of the event routing's choice: least triggered first, counts reset each day, a creative key names the item. */
@RunWith(RobolectricTestRunner.class)
public class EventChoiceRulesTest {

    private final EventsHandler handler = new EventsHandler();
    private final PhotoItem a = item("a.png", "E");
    private final PhotoItem b = item("b.png", "E", "F");

    @Test
    public void theLeastTriggeredItemGoesAndCountsResetWithTheDay() {
        // Both counts are zero here, and a is chosen; a was registered first.
        assertSame(a, playFor("E"));
        assertSame(b, playFor("E"));
        // a and b both have one play, and a is chosen again.
        assertSame(a, playFor("E"));
        assertSame("b has one play, a two", b, chosen("E", null));
        // Moves Robolectric's clock forward a full day, which starts a new day for the counts.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        assertSame("a new day starts from zero, in the order of the last counts", a, chosen("E", null));
    }

    @Test
    public void aCreativeKeyNamesTheItemWhateverItsCount() {
        assertSame(a, playFor("E"));
        // a already has one play and b none, yet the creative key selects a.
        assertSame(a, chosen("E", "a.png"));
        assertSame("an event type an item lacks does not choose it", b, chosen("F", null));
    }

    private PlaylistItem<?> playFor(String eventType) {
        PlaylistItemTrigger trigger = handler.getPlaylistItemToTrigger(List.of(eventType));
        // Only onTrigger adds to an item's count. Without it, every call would see the same
        // counts.
        handler.onTrigger(trigger);
        return trigger.getPlaylistItem();
    }

    private PlaylistItem<?> chosen(String eventType, String creativeKey) {
        return handler.getPlaylistItemToTrigger(List.of(eventType), creativeKey, null).getPlaylistItem();
    }

    private PhotoItem item(String key, String... eventTypes) {
        PhotoItem item = new PhotoItem();
        item.setCreativeKey(key);
        item.eventTypesList = Arrays.asList(eventTypes);
        // Items are chosen only from those registered with the handler.
        handler.registerPlaylistItem(item);
        return item;
    }
}
