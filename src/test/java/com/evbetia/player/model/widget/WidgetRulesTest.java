/*
 * Checks the rules of local widgets directly on their models, without playing a screen.
 * ListWidgetModelIterator is driven step by step through skipping, wrapping, seeking and
 * shuffling; ClockWidgetModel.getDateTimeFormat is compared with FastDateFormat presets, a pattern
 * and relative "time ago" text; CountdownWidget computes its text from a CountdownWidgetModel set
 * up field by field; TouchWidgetModel is checked for whether each action has the data it needs.
 * Times are taken from TimeProvider so that they match what the widgets read.
 */
package com.evbetia.player.model.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evbetia.player.model.widget.base.ListWidgetModelIterator;
import com.evbetia.player.model.widget.base.TimeZoneData;
import com.evbetia.player.model.widget.base.WebPopupProperties;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.touch.TouchWidgetModel;
import com.evbetia.player.model.widget.touch.data.TouchHttpRequestModel;
import com.evbetia.player.ui.widget.CountdownWidget;
import com.evbetia.player.util.time.TimeProvider;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.time.FastDateFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the local widgets rest on: slideshow iteration, clock formats, touch actions. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

    @Test
    public void slideshowIterationSkipsItemsWithASkipReasonAndWrapsOrStops() {
        List<WidgetModel<?>> slides = Arrays.asList(new ShapeWidgetModel(), new ShapeWidgetModel(), new ShapeWidgetModel());
        // A non-null skip reason makes the iterator pass over this slide; a null reason, set later
        // in the test, makes it playable again.
        slides.get(1).onSkipCreative("no data");
        // The constructor's argument is not used by the steps this test checks.
        ListWidgetModelIterator iterator = new ListWidgetModelIterator(5000);
        iterator.setItems(slides);

        assertSame(slides.get(0), iterator.next());
        assertSame("the skipped slide is passed over", slides.get(2), iterator.next());
        // After slide 2 the iterator reports the last item, since slide 1 is skipped and nothing
        // follows.
        assertTrue(iterator.isLastItem());
        assertSame("looping wraps to the first", slides.get(0), iterator.next());
        // From slide 0, going back wraps round to slide 2.
        assertSame("backwards wraps to the last", slides.get(2), iterator.previous());

        iterator.setLoopEnabled(false);
        // With looping off, next() at the last slide returns that slide again instead of wrapping.
        assertSame("without looping the last slide stays", slides.get(2), iterator.next());

        slides.get(1).onSkipCreative(null);
        // Seeking does not return a slide; the next call to next() returns the slide at that
        // index.
        iterator.seekToIndex(1);
        assertSame("seeking lands on the index at the next step", slides.get(1), iterator.next());
    }

    @Test
    public void shuffledSlideshowsPlayEachSlideOncePerRoundInNewOrders() {
        List<WidgetModel<?>> slides = new ArrayList<>(Arrays.asList(new ShapeWidgetModel(), new ShapeWidgetModel(), new ShapeWidgetModel()));
        List<WidgetModel<?>> original = new ArrayList<>(slides);
        ListWidgetModelIterator iterator = new ListWidgetModelIterator(5000);
        iterator.setShuffle(true);
        iterator.setItems(slides);
        Set<List<Integer>> orders = new HashSet<>();
        // Over 20 rounds of three steps each, every round must hold all three slides once, and at
        // least two rounds must come in different orders.
        for (int round = 0; round < 20; round++) {
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < 3; i++) order.add(original.indexOf(iterator.next()));
            assertEquals("every slide once a round", new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(order));
            orders.add(order);
        }
        assertTrue("rounds come in new orders", orders.size() > 1);
    }

    @Test
    public void clockFormats() {
        TimeZoneData zone = new TimeZoneData();
        zone.name = "Asia/Tokyo";
        long time = 1_700_000_000_000L;
        // Preset "0" must match the short date and time style in the given zone.
        assertEquals("preset 0 is the short date and time in the zone",
                FastDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, TimeZone.getTimeZone("Asia/Tokyo")).format(time),
                ClockWidgetModel.getDateTimeFormat("0", zone).format(time));
        // Preset "2" is the full style, and with no zone argument it uses the default zone.
        assertEquals("preset 2 is the full date and time",
                FastDateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, TimeZone.getDefault()).format(time),
                ClockWidgetModel.getDateTimeFormat("2").format(time));
        // Any other text is a pattern: this instant in the Tokyo zone prints as 07:13 with the
        // offset +0900.
        assertEquals("other texts are patterns", "07:13 +0900", ClockWidgetModel.getDateTimeFormat("HH:mm Z", zone).format(time));

        long now = TimeProvider.currentTimeMillis();
        // Relative text is worked out against TimeProvider's clock; the results show whole units
        // rounded down, so 61 seconds is 1 minute, two hours and five seconds is 2 hours, and 22
        // days is 3 weeks.
        assertEquals("moments ago", ClockWidgetModel.getDateTimeFormat("Time ago").format(now));
        assertEquals("1 minute ago", ClockWidgetModel.getDateTimeFormat("Time ago").format(now - 61_000));
        assertEquals("2 hours ago", ClockWidgetModel.getDateTimeFormat("Time ago").format(now - 2 * 3600_000 - 5000));
        assertEquals("3 weeks ago", ClockWidgetModel.getDateTimeFormat("Time ago").format(now - 22L * 86400_000));
    }

    @Test
    public void countdownArithmetic() {
        CountdownWidgetModel model = new CountdownWidgetModel();
        CountdownWidget countdown = new CountdownWidget();
        countdown.setTestModel(model);
        model.type = "countup";
        model.setText("hhh:mm:ss");
        // 90,061,500 ms is one day, one hour, one minute and 1.5 seconds; "hhh" gives total hours,
        // so the days are counted in as 25, and the half second is dropped.
        model.eventDate = TimeProvider.currentTimeMillis() - 90_061_500L;
        assertEquals("hours in total, days included", "25:01:01", countdown.formatTime());

        model.type = "countdown";
        model.setText("D HH");
        model.separatorChar = "-";
        model.daysLabel = "d";
        // Two days and one hour less half a second is shown as 2d-01: the second under way counts
        // as whole, and the model's separator and days label appear in the text.
        model.eventDate = TimeProvider.currentTimeMillis() + 2 * 86_400_000L + 3_600_000L - 500;
        assertEquals("a countdown counts the second under way", "2d-01", countdown.formatTime());
        // An event already past shows zero instead of a negative time.
        model.eventDate = TimeProvider.currentTimeMillis() - 1000;
        assertEquals("a past event shows zero", "0d-00", countdown.formatTime());
    }

    @Test
    public void touchActionsTakeEffectOnlyWithTheirData() {
        TouchWidgetModel touch = new TouchWidgetModel();
        touch.action = "httpRequest";
        // An HTTP request action has no effect until a request with a URL is set.
        assertFalse("an HTTP request needs its URL", touch.hasAnyEffect());
        touch.httpRequest = new TouchHttpRequestModel();
        touch.httpRequest.url = "https://127.0.0.1/hook";
        assertTrue(touch.hasAnyEffect());

        touch.action = "openWebpage";
        touch.webPopup = new WebPopupProperties();
        touch.webPopup.url = " ";
        // A URL of only blanks counts as none.
        assertFalse("a web popup with a blank URL is none", touch.hasAnyEffect());
        touch.webPopup.url = "https://127.0.0.1/page";
        assertTrue(touch.hasAnyEffect());

        touch.action = "creative";
        // "creative" has no effect without a target creative, which is never set here, while
        // "slideshowNext" needs no data and an unknown action has no effect.
        assertFalse("a jump needs its target creative", touch.hasAnyEffect());
        touch.action = "slideshowNext";
        assertTrue(touch.hasAnyEffect());
        touch.action = "noSuchAction";
        assertFalse(touch.hasAnyEffect());
    }
}
