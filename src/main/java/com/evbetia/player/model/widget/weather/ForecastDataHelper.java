/*
 * parseForecastFromJson reads a weather response into ForecastDay values through WeatherService's
 * lenient getters and getForecastDays. formatForecastContent then renders those values one line
 * per day. Malformed days are skipped rather than failing the parse, so fewer days than asked may
 * come back. The output day and date texts follow the device's default locale.
 */
package com.evbetia.player.model.widget.weather;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Reads the forecast days of a weather response (see {@link WeatherService}) and formats them as
 * text. The first forecast day is today, so the forecast shown starts with the next one.
 */
public class ForecastDataHelper {

	/**
	 * Temperatures are whole degrees rounded by WeatherService.getInt; condition and iconUrl are
	 * null when the day has no condition object.
	 */
	public static class ForecastDay {
		/**
		 * Full name of the week day, such as "Monday".
		 */
		public String dayName;
		/**
		 * Short date, such as "Dec 14".
		 */
		public String date;
		public int high_c;
		public int low_c;
		public int high_f;
		public int low_f;
		public String condition;
		public String iconUrl;

		public ForecastDay(String dayName, String date, int high_c, int low_c, int high_f, int low_f,
				String condition, String iconUrl) {
			this.dayName = dayName;
			this.date = date;
			this.high_c = high_c;
			this.low_c = low_c;
			this.high_f = high_f;
			this.low_f = low_f;
			this.condition = condition;
			this.iconUrl = iconUrl;
		}
	}

	/**
	 * @param days the most days to return
	 * @return the days after today, empty when the response has none
	 */
	public static List<ForecastDay> parseForecastFromJson(String json, int days) {
		List<ForecastDay> result = new ArrayList<>();
		// Malformed text makes JsonParser throw, while a valid root that is not an object gives an
		// empty list.
		JsonElement rootElement = JsonParser.parseString(json);
		if (!rootElement.isJsonObject()) {
			return result;
		}
		JsonArray forecastDays = getForecastDays(rootElement.getAsJsonObject());
		if (forecastDays == null) {
			return result;
		}
		// Fresh formatters on each call, because SimpleDateFormat is not thread-safe.
		SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd", Locale.getDefault());
		// Index 1 skips today. Example: 4 entries with days 2 give entries 1 and 2; days 0 gives
		// an empty list.
		for (int i = 1; i < forecastDays.size() && result.size() < days; i++) {
			if (!forecastDays.get(i).isJsonObject()) {
				continue;
			}
			JsonObject forecastDay = forecastDays.get(i).getAsJsonObject();
			JsonObject day = WeatherService.getObject(forecastDay, "day");
			String dateText = WeatherService.getString(forecastDay, "date");
			// A day that lacks "day" or "date", or whose date does not parse, is skipped and does
			// not count toward days.
			if (day == null || dateText == null) {
				continue;
			}
			Date date;
			try {
				date = inFormat.parse(dateText);
			} catch (ParseException e) {
				continue;
			}
			JsonObject condition = WeatherService.getObject(day, "condition");
			result.add(new ForecastDay(dayFormat.format(date), dateFormat.format(date),
					WeatherService.getInt(day, "maxtemp_c"), WeatherService.getInt(day, "mintemp_c"),
					WeatherService.getInt(day, "maxtemp_f"), WeatherService.getInt(day, "mintemp_f"),
					condition != null ? WeatherService.getString(condition, "text") : null,
					condition != null ? absoluteUrl(WeatherService.getString(condition, "icon")) : null));
		}
		return result;
	}

	/**
	 * One line a day: "Mon Dec 15: 22°C / 18°C, Partly cloudy"; with both units the Fahrenheit
	 * values follow in brackets.
	 */
	public static String formatForecastContent(List<ForecastDay> forecastDays, boolean celsius, boolean fahrenheit, int days) {
		StringBuilder out = new StringBuilder();
		int count = 0;
		for (ForecastDay day : forecastDays) {
			if (count >= days) {
				break;
			}
			if (count > 0) {
				out.append('\n');
			}
			// Cuts the full name to three characters, so "Monday" becomes "Mon"; a null or shorter
			// name stays as it is.
			String dayName = day.dayName != null && day.dayName.length() > 3 ? day.dayName.substring(0, 3) : day.dayName;
			out.append(dayName).append(' ').append(day.date).append(": ");
			// Celsius leads unless only Fahrenheit is wanted, and with neither flag Celsius is
			// still shown. Example: celsius false and fahrenheit true give "72°F / 64°F".
			if (celsius || !fahrenheit) {
				out.append(day.high_c).append("\u00B0C / ").append(day.low_c).append("\u00B0C");
				if (fahrenheit) {
					out.append(" (").append(day.high_f).append("\u00B0F / ").append(day.low_f).append("\u00B0F)");
				}
			} else {
				out.append(day.high_f).append("\u00B0F / ").append(day.low_f).append("\u00B0F");
			}
			// A day without a condition text ends after its temperatures.
			if (day.condition != null) {
				out.append(", ").append(day.condition);
			}
			count++;
		}
		return out.toString();
	}

	/**
	 * Returns null, not an empty array, when "forecast" or its "forecastday" array is missing or
	 * of the wrong type.
	 */
	static JsonArray getForecastDays(JsonObject root) {
		JsonObject forecast = WeatherService.getObject(root, "forecast");
		if (forecast == null) {
			return null;
		}
		JsonElement days = forecast.get("forecastday");
		return days != null && days.isJsonArray() ? days.getAsJsonArray() : null;
	}

	/**
	 * Protocol-relative icon urls ("//host/icon.png") get https.
	 */
	static String absoluteUrl(String url) {
		if (url == null || url.isEmpty()) {
			return null;
		}
		// Any other non-empty url is returned unchanged; null or empty becomes null.
		return url.startsWith("//") ? "https:" + url : url;
	}
}
