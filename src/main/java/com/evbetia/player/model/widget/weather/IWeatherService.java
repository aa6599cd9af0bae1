package com.evbetia.player.model.widget.weather;

import java.io.IOException;
import java.io.InputStream;

/**
 * A weather service: where to get the weather of a location, and how to read its answer.
 */
public interface IWeatherService {
	/**
	 * Id of the service, used in cache paths.
	 */
	String getId();

	/**
	 * @param rootKey key of the creative that shows the widget
	 * @param days number of days to get, today included (0 for current conditions only)
	 */
	String getUrl(LocationData location, String rootKey, int days);

	/**
	 * @param selectedDay 0 for the current conditions, N for day N of the forecast (1 is today)
	 */
	WeatherData parseData(InputStream in, LocationData location, int selectedDay) throws IOException;
}
