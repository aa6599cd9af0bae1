/*
 * A mutable record filled by WeatherService.parseData. Numeric fields stay 0 and strings stay null
 * when the response lacks them.
 */
package com.evbetia.player.model.widget.weather;

/**
 * Weather of one day at one location, as shown by the widget. conditionCode 0 means no data.
 */
public class WeatherData {
	public int conditionCode;
	public String condition;
	public int temperature_c;
	public int temperature_f;
	/**
	 * Location name shown as the title.
	 */
	public String title;
	/**
	 * parseData sets the three labels to fixed English texts.
	 */
	public String conditionsLabel;
	public String humidityLabel;
	public int humidity;
	public String visibilityLabel;
	public int visibility_km;
	public int visibility_mi;
	/**
	 * Url of the condition icon; imagePath is the local file it was loaded to.
	 */
	public String image;
	/**
	 * parseData fills neither this field, locationIconPath nor loadTime, so after parsing they are
	 * still null or 0.
	 */
	public String imagePath;
	public String locationIconUrl;
	public String locationIconPath;
	/**
	 * When the data was read, ms since the epoch.
	 */
	public long loadTime;

	public WeatherData() {
	}

	@Override
	public String toString() {
		// Leaves out the three labels and locationIconPath.
		return "WeatherData{conditionCode=" + conditionCode + ", condition=" + condition
				+ ", temperature_c=" + temperature_c + ", temperature_f=" + temperature_f
				+ ", title=" + title + ", humidity=" + humidity + ", visibility_km=" + visibility_km
				+ ", visibility_mi=" + visibility_mi + ", image=" + image + ", imagePath=" + imagePath
				+ ", locationIconUrl=" + locationIconUrl + ", loadTime=" + loadTime + "}";
	}
}
