/*
 * Picks the service id from the widget version; each call builds a new WeatherService over the
 * given app context.
 */
package com.evbetia.player.model.widget.weather;

import com.evbetia.player.app.conf.IAppContext;

/**
 * Gives the weather service of a widget version: V2 widgets use the V2 service (SVG icons).
 */
public class WeatherServiceFactory {

	public WeatherServiceFactory() {
	}

	public IWeatherService createWeatherService(IAppContext appContext, boolean useV2) {
		return useV2 ? new WeatherService(appContext, WeatherService.ID_V2)
				: new WeatherService(appContext, WeatherService.ID_V1);
	}
}
