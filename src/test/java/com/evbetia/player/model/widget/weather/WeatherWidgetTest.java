/*
 * Plays a v1 and a v2 weather widget side by side, then checks what they draw, what they ask the
 * weather service for and which icon files they fetch. start brings up the composite player and a
 * file server. It routes the backend's weather path to a WeatherStandIn whose icon base URL is on
 * that file server. It also stores icons for condition codes 0, 3 and 7 in both PNG and SVG, so
 * the file requests alone show which format each widget version chose.
 */
package com.evbetia.player.model.widget.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.evbetia.player.app.PlayScreenTest;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.widget.CompositePlayback;
import com.evbetia.stubs.feeds.FeedStandIn;
import com.evbetia.stubs.feeds.WeatherStandIn;
import com.evbetia.stubs.feeds.WeatherStandIn.Condition;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Weather widgets (v1 and v2) show the forecast the app server's weather service gave them. */
@RunWith(RobolectricTestRunner.class)
public class WeatherWidgetTest {

    private static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"10\" height=\"10\"><rect width=\"10\" height=\"10\" fill=\"#f80\"/></svg>";

    private final CompositePlayback playback = new CompositePlayback();
    private final FeedStandIn files = new FeedStandIn();
    private WeatherStandIn weather;

    @Before
    public void start() throws Exception {
        playback.start();
        // In the first round started from the cache, the weather widget reads only its cache:
        // this player starts from the network.
        AppContext.getInstance().getEnvConf().getPreferences().putBoolean("startFromCache", false);
        files.start();
        // Built only after files.start, since its icon base URL comes from the running file
        // server.
        weather = new WeatherStandIn(files.url("icons/"));
        playback.backend.route("/PlayerBackend/weather/", weather);
        for (String icon : new String[] {"0", "3", "7"}) {
            files.putFile("icons/" + icon + ".png", PlayScreenTest.png(Color.CYAN), "image/png");
            files.putFile("icons/" + icon + ".svg", SVG.getBytes(StandardCharsets.UTF_8), "image/svg+xml");
        }
    }

    @After
    public void stop() {
        playback.stop();
        files.stop();
    }

    @Test
    public void v1AndV2WidgetsShowTheServedForecast() throws Exception {
        // Each Condition's first number is the temperature the v1 widget prints (4 shows as 4°C),
        // and its last is the icon code: Oslo uses 3 and 7, Bergen only 7.
        weather.putWeather("Oslo", "Oslo", new Condition(4, 80, 10, "Cloudy", 3),
                new Condition(5, 70, 10, "Cloudy", 3), new Condition(8, 60, 20, "Sunny", 7), new Condition(9, 50, 20, "Sunny", 7));
        weather.putWeather("Bergen", "Bergen", new Condition(17, 90, 5, "Rain", 7), new Condition(17, 90, 5, "Rain", 7),
                new Condition(20, 90, 5, "Rain", 7), new Condition(21, 90, 5, "Rain", 7));

        // The v1 widget takes the left 320 by 200 and the v2 one sits beside it at left 320; both
        // show two forecast days, and only v2 sets a display format.
        playback.play("{\"objectType\":\"::WeatherPlayerVO\",\"width\":320,\"height\":200,\"location\":{\"id\":\"osl\",\"query\":\"Oslo\"},"
                        + "\"textFormat\":{\"fontSize\":16},\"temperatureType\":\"celsius\",\"showClouds\":true,\"showForecast\":true,\"forecast\":2}",
                "{\"objectType\":\"::WeatherV2PlayerVO\",\"left\":320,\"width\":320,\"height\":200,\"location\":{\"id\":\"brg\",\"query\":\"Bergen\"},"
                        + "\"textFormat\":{\"fontSize\":16},\"temperatureType\":\"celsius\",\"showForecast\":true,\"forecast\":2,\"displayFormat\":{\"key\":\"horizontalFull\"}}");

        // The longest wait comes first, as it also covers the time from play to the first drawn
        // widget.
        assertNotNull("the v1 widget shows the current temperature", CompositePlayback.waitFor(() -> playback.text("4°C"), 30000));
        assertNotNull(playback.text("Cloudy"));
        // Only the current temperatures are waited for; the forecast highs below are read at once,
        // so they must already be on screen when 17° is.
        assertNotNull("the v2 widget shows its temperature", CompositePlayback.waitFor(() -> playback.text("17°"), 20000));
        assertNotNull("and the forecast's highs from tomorrow on", playback.text("23°"));
        assertNotNull(playback.text("24°"));

        assertTrue(weather.requests.toString(), weather.requests.stream().anyMatch(r -> r.contains("/weather/v1/forecast?q=Oslo&days=3")));
        assertTrue(weather.requests.toString(), weather.requests.stream().anyMatch(r -> r.contains("/weather/v2/forecast?q=Bergen")));
        assertFalse("v1 icons are PNG", files.requests("icons/3.png").isEmpty());
        assertFalse("v2 icons are SVG", files.requests("icons/7.svg").isEmpty());
        // Code 3 occurs only in Oslo's data, which the v1 widget shows, so no request for 3.svg
        // means v1 never asked for the SVG form.
        assertEquals(0, files.requests("icons/3.svg").size());
    }
}
