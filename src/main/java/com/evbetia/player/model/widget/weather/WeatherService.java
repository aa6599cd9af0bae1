/*
 * getUrl builds the proxy request for a location, and parseData reads the answer into a
 * WeatherData for either the current conditions or one forecast day. The id given at construction
 * picks the proxy path. The static getObject, getString and getInt read JSON leniently, giving
 * null or 0 for missing or mistyped fields, and ForecastDataHelper reuses them.
 */
package com.evbetia.player.model.widget.weather;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.HttpUtil;
import com.evbetia.player.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang3.StringUtils;

/**
 * Weather through the app server's weather proxy:
 * GET PlayerBackend/weather/&lt;id&gt;/forecast?q=&lt;location query&gt;&amp;days=N&amp;creative=&lt;root key&gt;&amp;&lt;fetch params&gt;.
 * The answer is JSON in the common forecast form:
 * <pre>
 * {"location":{"name","region","country","icon"?},
 *  "current":{"temp_c","temp_f","humidity","vis_km","vis_miles","condition":{"text","icon","code"}},
 *  "forecast":{"forecastday":[{"date":"yyyy-MM-dd","day":{"maxtemp_c","maxtemp_f","mintemp_c","mintemp_f",
 *      "avgtemp_c","avgtemp_f","avghumidity","avgvis_km","avgvis_miles","condition":{"text","icon","code"}}}]}}
 * </pre>
 * Day 1 of the forecast is today. The V2 service answers with SVG icons.
 */
public class WeatherService implements IWeatherService {
	public static final String ID_V1 = "v1";
	public static final String ID_V2 = "v2";

	static final String CONDITIONS_LABEL = "Conditions";
	static final String HUMIDITY_LABEL = "Humidity";
	static final String VISIBILITY_LABEL = "Visibility";

	private final IAppContext appContext;
	private final String id;

	public WeatherService(IAppContext appContext, String id) {
		this.appContext = appContext;
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getUrl(LocationData location, String rootKey, int days) {
		// The server url comes from the app context, and id, such as ID_V1 or ID_V2, selects the
		// proxy path.
		StringBuilder url = new StringBuilder(appContext.getAppServerUrl("PlayerBackend/weather/" + id + "/forecast"));
		// A null query is sent as empty rather than as the text null.
		url.append("?q=").append(HttpUtil.encodeUrl(StringUtils.defaultString(location.getQuery())));
		url.append("&days=").append(days);
		if (rootKey != null) {
			url.append("&creative=").append(HttpUtil.encodeUrl(rootKey));
		}
		// The access service's fetch parameters are appended unchanged after a literal &.
		url.append("&").append(appContext.getAccessService().getFetchParams());
		return url.toString();
	}

	@Override
	public WeatherData parseData(InputStream in, LocationData location, int selectedDay) throws IOException {
		JsonObject root;
		try {
			// Any failure to read a JSON object, including an answer that is valid JSON but not an
			// object, becomes an IOException that keeps the cause.
			root = JsonParser.parseReader(new InputStreamReader(in, Strings.UTF8)).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new IOException("invalid weather response", e);
		}

		WeatherData data = new WeatherData();
		data.conditionsLabel = CONDITIONS_LABEL;
		data.humidityLabel = HUMIDITY_LABEL;
		data.visibilityLabel = VISIBILITY_LABEL;

		JsonObject loc = getObject(root, "location");
		// The title comes from the location's own label, else the response's location name, else
		// the query. Example: a blank label and name "Paris" give "Paris".
		data.title = StringUtils.isNotBlank(location.getLabel()) ? location.getLabel()
				: loc != null && StringUtils.isNotBlank(getString(loc, "name")) ? getString(loc, "name")
				: location.getQuery();
		if (loc != null) {
			data.locationIconUrl = ForecastDataHelper.absoluteUrl(getString(loc, "icon"));
		}

		// Zero or a negative day reads "current", and if it is absent the whole parse fails.
		if (selectedDay <= 0) {
			JsonObject current = getObject(root, "current");
			if (current == null) {
				throw new IOException("no current weather in response");
			}
			data.temperature_c = getInt(current, "temp_c");
			data.temperature_f = getInt(current, "temp_f");
			data.humidity = getInt(current, "humidity");
			data.visibility_km = getInt(current, "vis_km");
			data.visibility_mi = getInt(current, "vis_miles");
			setCondition(data, getObject(current, "condition"));
		} else {
			JsonArray days = ForecastDataHelper.getForecastDays(root);
			// Day N is index N-1, so it needs at least N entries. Example: selectedDay 2 reads
			// index 1 and fails on a one-entry array.
			if (days == null || days.size() < selectedDay) {
				throw new IOException("no forecast for day " + selectedDay + " in response");
			}
			JsonObject day = getObject(days.get(selectedDay - 1).getAsJsonObject(), "day");
			if (day == null) {
				throw new IOException("no forecast for day " + selectedDay + " in response");
			}
			// A forecast day has no current reading, so its averages stand in for temperature,
			// humidity and visibility.
			data.temperature_c = getInt(day, "avgtemp_c");
			data.temperature_f = getInt(day, "avgtemp_f");
			data.humidity = getInt(day, "avghumidity");
			data.visibility_km = getInt(day, "avgvis_km");
			data.visibility_mi = getInt(day, "avgvis_miles");
			setCondition(data, getObject(day, "condition"));
		}
		return data;
	}

	private static void setCondition(WeatherData data, JsonObject condition) {
		// Without a condition object the code stays 0, which means no data, and condition and
		// image stay null.
		if (condition != null) {
			data.conditionCode = getInt(condition, "code");
			data.condition = getString(condition, "text");
			data.image = ForecastDataHelper.absoluteUrl(getString(condition, "icon"));
		}
	}

	static JsonObject getObject(JsonObject o, String name) {
		JsonElement e = o.get(name);
		// Null for a missing key or a value that is not an object.
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
	}

	static String getString(JsonObject o, String name) {
		JsonElement e = o.get(name);
		// getAsString also turns numbers and booleans into text, while JSON null, arrays and
		// objects give null.
		return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
	}

	/**
	 * Rounded to the nearest whole number, 0 when missing.
	 */
	static int getInt(JsonObject o, String name) {
		JsonElement e = o.get(name);
		// Math.round rounds half up. Example: 21.5 gives 22 and -0.5 gives 0; a non-numeric string
		// makes getAsDouble throw.
		return e != null && e.isJsonPrimitive() ? (int) Math.round(e.getAsDouble()) : 0;
	}
}
