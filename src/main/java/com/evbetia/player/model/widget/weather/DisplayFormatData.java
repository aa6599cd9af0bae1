/*
 * Gson sets key; getKey returns null when the JSON has none.
 */
package com.evbetia.player.model.widget.weather;

import com.google.gson.annotations.Expose;

/**
 * Layout of a weather widget (V2): the key is one of the WeatherWidgetModel.WIDGET_TYPE_* names.
 */
public class DisplayFormatData {
	@Expose
	private String key;

	public String getKey() {
		return key;
	}
}
