/*
 * Parses one fixed weather answer, with current conditions and two forecast days, through the
 * weather service and the forecast helper. Day 0 reads the current block, and day n reads forecast
 * day n-1, so 3 is past the end. The helper's list leaves out the first forecast day.
 */
package com.evbetia.player.model.widget.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evbetia.player.util.Strings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/** The weather answer as the widget reads it: now or a forecast day, rounding, labels and icons. */
public class WeatherParsingTest {

    /**
     * Icon URLs that start with // get https: put in front; the second day's icon is already
     * https.
     */
    private static final String JSON = "{\"location\":{\"name\":\"Oslo\",\"icon\":\"//cdn/loc.png\"},"
            + "\"current\":{\"temp_c\":3.6,\"temp_f\":38.5,\"humidity\":81,\"vis_km\":10,\"vis_miles\":6,\"condition\":{\"text\":\"Cloudy\",\"icon\":\"//cdn/3.png\",\"code\":3}},"
            + "\"forecast\":{\"forecastday\":["
            + "{\"date\":\"2026-12-14\",\"day\":{\"maxtemp_c\":5,\"mintemp_c\":1,\"avgtemp_c\":3,\"avghumidity\":70,\"condition\":{\"text\":\"Cloudy\",\"icon\":\"//cdn/3.png\",\"code\":3}}},"
            + "{\"date\":\"2026-12-15\",\"day\":{\"maxtemp_c\":9,\"mintemp_c\":2,\"avgtemp_c\":6.4,\"avghumidity\":60,\"condition\":{\"text\":\"Sunny\",\"icon\":\"https://cdn/7.png\",\"code\":7}}}]}}";

    /**
     * The service is built with a null first argument, which is enough for parsing from a stream.
     */
    private static WeatherData parse(String location, int day) throws IOException {
        LocationData data = Strings.GSON.fromJson(location, LocationData.class);
        return new WeatherService(null, WeatherService.ID_V1).parseData(new ByteArrayInputStream(JSON.getBytes(StandardCharsets.UTF_8)), data, day);
    }

    @Test
    public void currentConditionsOrAForecastDay() throws IOException {
        WeatherData now = parse("{\"id\":\"o\",\"query\":\"59.9,10.7\"}", 0);
        assertEquals("Oslo", now.title);
        // 3.6 °C rounds to 4.
        assertEquals(4, now.temperature_c);
        assertEquals(3, now.conditionCode);
        assertEquals("https://cdn/3.png", now.image);
        assertEquals("https://cdn/loc.png", now.locationIconUrl);

        // A label in the location replaces the location name as title. Day 2 reads the second
        // forecast day, whose average 6.4 rounds to 6.
        WeatherData tomorrow = parse("{\"id\":\"o\",\"query\":\"59.9,10.7\",\"label\":\"Home\"}", 2);
        assertEquals("Home", tomorrow.title);
        assertEquals(6, tomorrow.temperature_c);
        assertEquals("Sunny", tomorrow.condition);
        try {
            // Day 3 would be a third forecast day, and the answer has only two.
            parse("{\"id\":\"o\",\"query\":\"x\"}", 3);
            fail();
        } catch (IOException expected) {
            assertEquals("no forecast for day 3 in response", expected.getMessage());
        }
    }

    @Test
    public void theForecastStartsTomorrow() {
        // The limit of 5 is above what is there, yet one day comes back: the first forecast day is
        // left out, leaving the day with high 9.
        List<ForecastDataHelper.ForecastDay> days = ForecastDataHelper.parseForecastFromJson(JSON, 5);
        assertEquals(1, days.size());
        assertEquals(9, days.get(0).high_c);
        assertEquals("https://cdn/7.png", days.get(0).iconUrl);
    }
}
