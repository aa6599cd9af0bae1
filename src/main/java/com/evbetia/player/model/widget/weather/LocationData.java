/*
 * Gson fills the three fields. There are no setters, so a location is read-only after loading.
 */
package com.evbetia.player.model.widget.weather;

import com.google.gson.annotations.Expose;

/**
 * Location of a weather widget: its id (widgets with the same id share one download) and the
 * query the weather service looks it up by (a city name, "lat,lon", a postal code).
 */
public class LocationData {
	@Expose
	private String id;
	@Expose
	private String query;
	@Expose
	private String label;

	public String getId() {
		return id;
	}

	/**
	 * May be null; WeatherService.getUrl then sends an empty query.
	 */
	public String getQuery() {
		return query;
	}

	/**
	 * Display name of the location (the city title), may be null.
	 */
	public String getLabel() {
		return label;
	}
}
