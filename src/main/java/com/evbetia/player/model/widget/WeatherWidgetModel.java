/*
 * Drives a weather display widget: it builds a weather service for the widget's location, lets an
 * HTTP update handler download the service's JSON into a cache file, parses that file and formats
 * it into title, detail and forecast text. Control runs from init, which creates the service,
 * cache name and handler, to WeatherLoadHandler on each successful load, then updateWeather,
 * loadWeather (parse, age check, image downloads) and setWeather (text building and change
 * detection), ending in dispatchUpdate when anything differs. The weatherContent entry is both the
 * shared result and the lock that guards it and the current imageLoader. Refreshes run every 90
 * minutes normally and every 2 minutes while the host cannot be resolved.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.InternalElement;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.widget.base.ContainerWidgetModel;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.weather.DisplayFormatData;
import com.evbetia.player.model.widget.weather.ForecastDataHelper;
import com.evbetia.player.model.widget.weather.IWeatherService;
import com.evbetia.player.model.widget.weather.LocationData;
import com.evbetia.player.model.widget.weather.WeatherData;
import com.evbetia.player.model.widget.weather.WeatherServiceFactory;
import com.evbetia.player.ui.IImageProcessor;
import com.evbetia.player.util.FileUtil;
import com.evbetia.player.util.time.TimeProvider;

import java.util.Objects;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.lang3.StringUtils;

/**
 * Weather widget model; init must run before any load, because the cache name, the service and the
 * images directory are all assigned there.
 */
public class WeatherWidgetModel extends WidgetModel<WeatherWidgetModel> {

	/**
	 * 90 minutes (5,400,000 ms) between normal refreshes.
	 */
	private static final int REFRESH_PERIOD = 1000 * 60 * 90;
	/**
	 * Cached data older than 120 minutes is shown as N/A instead of as current weather.
	 */
	private static final int NA_PERIOD = 1000 * 60 * 120;
	/**
	 * 2-minute retry interval used while the weather host cannot be resolved, and the lower bound
	 * for the first refresh after start.
	 */
	private static final int OFFLINE_REFRESH_PERIOD = 1000 * 60 * 2;

	private static final String WEATHER_V2_OBJECT_TYPE = "::WeatherV2PlayerVO";
	public static final String WIDGET_TYPE_HORIZONTAL_TICKER = "horizontalTicker";
	public static final String WIDGET_TYPE_HORIZONTAL_FULL = "horizontalFull";
	public static final String WIDGET_TYPE_HORIZONTAL_HALF = "horizontalHalf";
	public static final String WIDGET_TYPE_HORIZONTAL_QUARTER = "horizontalQuarter";
	public static final String WIDGET_TYPE_HORIZONTAL_EIGHTH = "horizontalEighth";
	public static final String WIDGET_TYPE_VERTICAL_FULL = "verticalFull";
	public static final String WIDGET_TYPE_VERTICAL_HALF = "verticalHalf";
	public static final String WIDGET_TYPE_VERTICAL_QUARTER = "verticalQuarter";
	public static final String WIDGET_TYPE_VERTICAL_EIGHTH = "verticalEighth";

	@Expose
	String temperatureType;
	@Expose
	LocationData location;
	@Expose
	boolean usePlayerLocation = false;
	@Expose
	boolean showHumidity;
	@Expose
	boolean showVisibility;
	@Expose
	boolean showClouds;

	@Expose
	TextFormatData textFormat;

	@Expose
	TextFormatData textFormatForTitle;

	@Expose
	TextFormatData textFormatForContent;

	@Expose
	boolean showForecast = false;

	@Expose
	int forecast = 5;

	@Expose
	private String date;

	@Expose
	boolean showCurrentDate = false;

	@Expose
	private DisplayFormatData displayFormat;

	/**
	 * Download currently in progress inside loadImage, or null; read and written only under the
	 * weatherContent lock so getLoadingElements and terminate can see it from other threads.
	 */
	HttpBinaryUpdateHandler<InternalElement> imageLoader;
	IWeatherService weatherService;
	private String imagesCacheDir;
	/**
	 * Cache key of the weather JSON, built in init from the service id, the location query and
	 * locationForecastDays.
	 */
	private String cacheName = null;
	private int locationForecastDays = 0;

	/**
	 * Snapshot of everything the view needs to draw one weather state; the CharSequence fields
	 * hold the builders made by setWeather.
	 */
	public static class WeatherEntry {
		public CharSequence titleContent;
		public CharSequence textContent;
		public String titleImagePath;
		public String locationIconUrl;
		public CharSequence forecastContent;
		public boolean showCurrentDate;
		public DisplayFormatData displayFormat;
		public boolean showForecast;
		public int forecastDays;
		public String condition;

		public WeatherEntry() {}

		/**
		 * Shallow copy; this is still stable because setWeather puts new builders into the shared
		 * entry rather than editing the ones already stored there.
		 */
		public WeatherEntry(WeatherEntry w) {
			titleContent = w.titleContent;
			textContent = w.textContent;
			titleImagePath = w.titleImagePath;
			locationIconUrl = w.locationIconUrl;
			forecastContent = w.forecastContent;
			showCurrentDate = w.showCurrentDate;
			displayFormat = w.displayFormat;
			showForecast = w.showForecast;
			forecastDays = w.forecastDays;
			condition = w.condition;
		}
	}

	/**
	 * Doubles as the monitor for the displayed content and for imageLoader.
	 */
	private WeatherEntry weatherContent = new WeatherEntry();

	/**
	 * @return the titleFormat
	 */
	public TextFormatData getTitleFormat() {
		// A shared textFormat, when set, wins over the separate title format.
		return textFormat != null ? textFormat : textFormatForTitle;
	}

	public TextFormatData getTextFormat() {
		return textFormat != null ? textFormat : textFormatForContent;
	}

	/**
	 * @return the usePlayerLocation
	 */
	public boolean isUsePlayerLocation() {
		return usePlayerLocation;
	}

	/**
	 * @return the showForecast
	 */
	public boolean isShowForecast() {
		return showForecast;
	}

	public String getWidgetFormatKey() {
		return displayFormat.getKey();
	}

	public int getForecastDays() {
		return forecast;
	}

	public boolean isShowCurrentDate() {
		return showCurrentDate;
	}

	public LocationData getLocation() {
		return location;
	}

	public String getTemperatureType() {
		return temperatureType;
	}

	public boolean isShowClouds() {
		return showClouds;
	}

	public boolean isShowHumidity() {
		return showHumidity;
	}

	public boolean isShowVisibility() {
		return showVisibility;
	}

	private boolean isV2Widget() {
		return Objects.equals(getObjectType(), WEATHER_V2_OBJECT_TYPE);
	}

	/**
	 * Computes the forecast day count to request, taking the largest need among all weather
	 * widgets under the root with the same location id, so they build the same cache name.
	 * Example: forecast 5 with showForecast gives 6, date "+2" gives 3 then 4, so the result is 6;
	 * another widget at the same location with forecast 7 raises it to 8.
	 */
	private int getLocationForecastDays() {
		String locationId = location.getId();
		int result = showForecast ? forecast : 0;
		if (result > 0) {
			// one extra day is requested on top of the forecast days
			result++;
		}

		if (date != null) {
			int legacyDays = getForecastDaysFromDate(date);
			if (legacyDays > 0) {
				legacyDays++;
			}
			result = Math.max(result, legacyDays);
		}
		List<WidgetModel<?>> allWidgets = getRoot().getChildren();
		for (WidgetModel<?> widget : allWidgets) {
			if (!(widget instanceof WeatherWidgetModel)) {
				continue;
			}
			WeatherWidgetModel otherWeatherWidget = (WeatherWidgetModel) widget;
			// A widget whose location is null or has a null id throws here.
			if (otherWeatherWidget.location.getId().equals(locationId)) {
				int otherForecastDays = otherWeatherWidget.showForecast ? otherWeatherWidget.forecast : 0;
				if (otherForecastDays > 0) {
					otherForecastDays++;
				}
				if (otherWeatherWidget.date != null) {
					int otherLegacyDays = getForecastDaysFromDate(otherWeatherWidget.date);
					if (otherLegacyDays > 0) {
						otherLegacyDays++;
					}
					otherForecastDays = Math.max(otherForecastDays, otherLegacyDays);
				}
				result = Math.max(result, otherForecastDays);
			}
		}

		return result;
	}

	/**
	 * Turns a "+N" offset into N + 1, for example "+2" gives 3 and "+0" gives 1. Null or empty
	 * gives 0, any other form throws IllegalArgumentException, and digits too large for an int
	 * give 0.
	 */
	private static int getForecastDaysFromDate(String date) {
		if (date == null || date.isEmpty()) {
			return 0;
		}
		if (!date.matches("\\+[0-9]+")) {
			throw new IllegalArgumentException("date expected format: +<days>, actual date: " + date);
		}
		try {
			return Integer.parseInt(date.substring(1)) + 1;
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Day index handed to parseData; 0 when no date offset is set, otherwise the +1 value from
	 * getForecastDaysFromDate.
	 */
	private int getSelectedWeatherDay() {
		if (date != null && !date.isEmpty()) {
			return getForecastDaysFromDate(date);
		}
		return 0;
	}

	@Override
	public void init(int order) {
		super.init(order);

		// Skipped when a handler already exists, so a repeated init does not create a second
		// service, handler or cache entry.
		if (getUpdateHandler() == null) {
			// Must come before the service URL and cacheName are built, since both include this
			// day count.
			locationForecastDays = getLocationForecastDays();
			boolean useV2Service = isV2Widget();
			weatherService = new WeatherServiceFactory().createWeatherService(appContext, useV2Service);
			// The day count suffix keeps responses of different lengths for the same location in
			// separate cache files.
			cacheName = "weather" + File.separator + weatherService.getId() + File.separator + HttpBinaryUpdateHandler.createCacheName(location.getQuery()) + "_" + locationForecastDays;

			// Images are kept in a directory shared by the weather service
			imagesCacheDir = "weather/" + weatherService.getId() + "/images";

			// getUrl is evaluated here, so weatherService and locationForecastDays must already be
			// set.
			HttpBinaryUpdateHandler<WeatherWidgetModel> weatherHandler = new HttpBinaryUpdateHandler<WeatherWidgetModel>(
					this, getUrl(), cacheName, true,
					new JsonHttpResponseValidator(null)) {
				@Override
				public boolean loadFromCache() {
					return true;
				}

				@Override
				public boolean onLoadError(Exception error) {
					if (error instanceof UnknownHostException) {
						if (getUpdateInterval() != OFFLINE_REFRESH_PERIOD) {
							restartUpdateInterval(OFFLINE_REFRESH_PERIOD);
						}
					}
					else {
						WeatherWidgetModel.this.restoreUpdateInterval();
					}

					return super.onLoadError(error);
				}
			};

			setUpdateHandler(weatherHandler);

			// Schedules the first refresh from the age of any cached response. Example: a file 30
			// minutes old gives 90 − 30 = 60 minutes; one 89 minutes old gives 1 minute, raised to
			// the 2-minute floor.
			File cacheFile = AppContext.getInstance().getCacheManager().getCachedFileIfExists(cacheName);

			long modified = cacheFile == null ? 0 : cacheFile.lastModified();
			if (modified > 0) {
				long notUpdated = TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime() - modified;
				int updateIn = (int) Math.max(OFFLINE_REFRESH_PERIOD, REFRESH_PERIOD - notUpdated);
				logDebug("setting weather update in " + updateIn + "ms");
				setUpdateInterval(updateIn);
			}
			else {
				setUpdateInterval(REFRESH_PERIOD);
			}

			weatherHandler.setRetryDownloadsEnabled(false);
			// This handler is where every successful download or cache load turns into displayed
			// weather.
			weatherHandler.setOnLoadSuccessHandler(new WeatherLoadHandler());

		}
	}

	@Override
	public void setup(RootWidgetModel root, ContainerWidgetModel<?> parent) {
		// Gives the title and content formats a value before super.setup runs: the shared
		// textFormat when one exists, otherwise new defaults; formats already set are kept.
		if (textFormat == null) {
			if (textFormatForTitle == null) {
				textFormatForTitle = new TextFormatData();
			}

			if (textFormatForContent == null) {
				textFormatForContent = new TextFormatData();
			}
		}
		else {
			if (textFormatForTitle == null) {
				textFormatForTitle = textFormat;
			}
			if (textFormatForContent == null) {
				textFormatForContent = textFormat;
			}
		}

		super.setup(root, parent);

		// The shared format is scaled on its own here because it may not be one of the two objects
		// scaled below.
		if (textFormat != null) {
			TextFormatData.setScale(getModelScale(), textFormat);
		}

		TextFormatData.setScale(getModelScale(), textFormatForTitle, textFormatForContent);

	}

	/**
	 * Returns to the 90-minute interval, restarting the timer only if another interval is active.
	 */
	private void restoreUpdateInterval() {
		if (getUpdateInterval() != REFRESH_PERIOD) {
			restartUpdateInterval(REFRESH_PERIOD);
		}
	}

	/**
	 * Builds the request URL through the weather service from the location, the root key and
	 * locationForecastDays, and logs it.
	 */
	private String getUrl() {
		String url;
		if (usePlayerLocation && getRoot() != null && getRoot().getPlayer() != null) {
			url = weatherService.getUrl(location, getRoot().getKey(), locationForecastDays);
		}
		else {
			url = weatherService.getUrl(location, getRoot().getKey(), locationForecastDays);
		}
		logDebug("Weather service URL: " + url);
		return url;
	}

	/**
	 * Returns a copy taken under the lock, so callers never see a half-written update.
	 */
	public WeatherEntry getWeatherContent() {
		synchronized (weatherContent) {
			return new WeatherEntry(weatherContent);
		}
	}

	/**
	 * Returns the raw cached JSON, or null when no cache file exists or reading fails.
	 */
	public String getCachedWeatherResponse() {
		IContentCacheManager cacheManager = AppContext.getInstance().getCacheManager();
		File cachedFile = cacheManager.getCachedFileIfExists(cacheName);
		return readCachedWeatherResponse(cachedFile);
	}

	/**
	 * Formats data into title, detail and forecast text and stores it in weatherContent. Returns
	 * true only when the text, an image path or a display setting differs from what is stored,
	 * which decides whether updateWeather dispatches. A null argument returns false and leaves the
	 * content untouched.
	 */
	private boolean setWeather(WeatherData data) {
		if (data == null) {
			logWarning("Weather data is null");
			return false;
		}

		logDebug("Weather data received: conditionCode=" + data.conditionCode + ", condition=" + data.condition + ", temp_c=" + data.temperature_c);

		StringBuilder titleContent = new StringBuilder();
		StringBuilder textContent = new StringBuilder();
		StringBuilder forecastContent = new StringBuilder();

		if (showCurrentDate) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.getDefault());
			titleContent.append(dateFormat.format(new Date()));
			titleContent.append('\n');
		}

		// Condition code 0 marks the N/A fallback made by loadWeather; only "N/A" is shown then,
		// after the optional date.
		if (data.conditionCode != 0) {

			titleContent.append(data.title);
			titleContent.append('\n');

			// Both spellings of celsius are accepted. With "celciusAndFahrenheit" a title reads
			// like "21°C (70°F)", and visibility follows the same pattern in km and mi.
			boolean hasCelsiusAndFarenheit = "celciusAndFahrenheit".equals(temperatureType);
			boolean hasCelsius = hasCelsiusAndFarenheit || "celcius".equals(temperatureType) || "celsius".equals(temperatureType);
			boolean hasFarenheit = hasCelsiusAndFarenheit || "fahrenheit".equals(temperatureType);

			if (hasCelsius) {
				titleContent.append(Integer.toString(data.temperature_c));
				titleContent.append("\u00B0C");
			}

			if (hasFarenheit) {
				if (hasCelsius) {
					titleContent.append(" (");
				}
				titleContent.append(Integer.toString(data.temperature_f));
				titleContent.append("\u00B0F");
				if (hasCelsius) {
					titleContent.append(")");
				}
			}

			if (showClouds) {
				textContent.append(data.conditionsLabel + ": ");
				textContent.append(data.condition);
			}

			if (showHumidity) {
				// A newline goes in only when an earlier line was written, so the detail text
				// never starts with a blank line.
				if (showClouds) {
					textContent.append("\n");
				}

				textContent.append(data.humidityLabel + ": ");
				textContent.append(Integer.toString(data.humidity));
				textContent.append("%");
			}

			if (showVisibility) {
				if (showClouds || showHumidity) {
					textContent.append("\n");
				}

				textContent.append(data.visibilityLabel + ": ");

				if (hasCelsius) {
					textContent.append(Integer.toString(data.visibility_km));
					textContent.append(" km");
				}

				if (hasFarenheit) {
					if (hasCelsius) {
						textContent.append(" (");
					}
					textContent.append(Integer.toString(data.visibility_mi));
					textContent.append(" mi");

					if (hasCelsius) {
						textContent.append(")");
					}
				}
			}

			if (showForecast) {
				generateForecastContent(forecastContent, data, hasCelsius, hasFarenheit);
			}

		}
		else {
			logWarning("Weather condition code is 0, showing N/A. Full data: " + data.toString());
			titleContent.append("N/A");
		}

		synchronized (weatherContent) {

			// displayFormat is compared by reference, so only a different object counts as a
			// change.
			boolean hasChanged = !StringUtils.equals(textContent, weatherContent.textContent) || !StringUtils.equals(titleContent, weatherContent.titleContent)
					|| !StringUtils.equals(data.imagePath, weatherContent.titleImagePath)
					|| !StringUtils.equals(data.locationIconPath, weatherContent.locationIconUrl)
					|| !StringUtils.equals(forecastContent, weatherContent.forecastContent) || weatherContent.showCurrentDate != showCurrentDate || weatherContent.displayFormat != displayFormat || weatherContent.showForecast != showForecast || weatherContent.forecastDays != forecast;

			if (!hasChanged) {
				return false;
			}

			weatherContent.textContent = textContent;
			weatherContent.titleContent = titleContent;
			weatherContent.titleImagePath = data.imagePath;
			weatherContent.locationIconUrl = data.locationIconPath;
			weatherContent.forecastContent = forecastContent;
			weatherContent.showCurrentDate = showCurrentDate;
			weatherContent.displayFormat = displayFormat;
			weatherContent.showForecast = showForecast;
			weatherContent.forecastDays = forecast;
			weatherContent.condition = data.condition;
		}

		return true;
	}

	/**
	 * Fills forecastContent from the cached raw JSON through ForecastDataHelper. With no cache
	 * file, an unreadable file or no parsed days it writes a placeholder message, and any
	 * exception writes "Forecast unavailable" instead of failing the update.
	 */
	private void generateForecastContent(StringBuilder forecastContent, WeatherData data, boolean hasCelsius, boolean hasFarenheit) {
		try {

			IContentCacheManager cacheManager = AppContext.getInstance().getCacheManager();
			File weatherDataFile = cacheManager.getCachedFileIfExists(cacheName);

			if (weatherDataFile != null && weatherDataFile.exists()) {

				String rawResponse = readCachedWeatherResponse(weatherDataFile);
				if (rawResponse != null) {
					// Parse forecast data
					List<ForecastDataHelper.ForecastDay> forecastDays = ForecastDataHelper.parseForecastFromJson(rawResponse, forecast);

					if (!forecastDays.isEmpty()) {
						String formattedForecast = ForecastDataHelper.formatForecastContent(forecastDays, hasCelsius, hasFarenheit, forecast);
						forecastContent.append(formattedForecast);
						return;
					}
				}
			}

			// Fallback to simple message if no forecast data is available
			forecastContent.append("Forecast (").append(forecast).append(" days):\n");
			forecastContent.append("Forecast data will be available when weather service provides it.");

		}
		catch (Exception e) {
			logError("Error generating forecast content", e);
			forecastContent.append("Forecast unavailable");
		}
	}

	/**
	 * Reads the whole file with a single read call; a short read only logs a warning and decodes
	 * the bytes actually read as UTF-8. A null file makes the FileInputStream constructor throw,
	 * so the result is null.
	 */
	private String readCachedWeatherResponse(File weatherDataFile) {
		try (FileInputStream fis = new FileInputStream(weatherDataFile)) {
			byte[] buffer = new byte[(int) weatherDataFile.length()];
			int bytesRead = fis.read(buffer);
			if (bytesRead != buffer.length) {
				logWarning("Expected to read " + buffer.length + " bytes, but read " + bytesRead);
			}
			return new String(buffer, 0, bytesRead, "UTF-8");
		}
		catch (Exception e) {
			logError("Error reading cached weather response", e);
			return null;
		}
	}

	@Override
	public boolean isLoadComplete() {
		return super.isLoadComplete();
	}

	public class WeatherLoadHandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<WeatherWidgetModel> {

		@Override
		public void onLoadSuccess(HttpBinaryUpdateHandler<WeatherWidgetModel> binaryHandler, boolean isFromCache, boolean isFromCacheAfterFail) throws UpdateException {
			// Only a real network load returns to the 90-minute interval; a load served from cache
			// keeps whichever interval is active, such as the 2-minute offline retry.
			if (!isFromCache) {
				restoreUpdateInterval();
			}

			WeatherWidgetModel model = binaryHandler.getModel();
			model.updateWeather();
		}

	}

	private void updateWeather() {
		// Get weather from cache (will be fresh if this is a network load, or cached if offline)
		WeatherData weather = loadWeather();
		// Listeners are notified only when setWeather reports a change.
		if (setWeather(weather)) {
			dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
		}
		else {
			if (isLogDebug()) {
				logDebug("weather '" + getUrl() + "' not changed");
			}
		}
	}

	/**
	 * Extension for the N/A image: SVG for the V2 object type, PNG otherwise; a parsed image name
	 * overrides it in loadWeather.
	 */
	private String getWeatherIconExtension() {
		return isV2Widget() ? ".svg" : ".png";
	}

	/**
	 * Parses the cached JSON for the selected day while holding the cache read lock, and falls
	 * back to an N/A record when parsing fails or the data is older than NA_PERIOD. It then
	 * downloads the condition image, the location icon, the N/A image and the forecast icons.
	 * Errors are reported as warnings and never thrown.
	 */
	private WeatherData loadWeather() {

		WeatherData weatherData = null;

		IContentCacheManager cacheManager = AppContext.getInstance().getCacheManager();
		String ext = getWeatherIconExtension();

		logDebug("Loading weather data from cache: " + cacheName);
		// Paired with unlockRead in the finally block, so the lock is released on every path.
		cacheManager.lockRead(cacheName);

		InputStream in = null;
		try {
			File weatherDataFile = cacheManager.getCachedFile(cacheName);
			logDebug("Weather cache file: " + weatherDataFile.getAbsolutePath() + ", exists: " + weatherDataFile.exists() + ", size: " + weatherDataFile.length());

			in = new BufferedInputStream(new FileInputStream(weatherDataFile));

			int selectedDay = getSelectedWeatherDay();
			weatherData = weatherService.parseData(in, location, selectedDay);
			weatherData.loadTime = weatherDataFile.lastModified();

			if (weatherData.image != null) {
				int dotIndex = weatherData.image.lastIndexOf('.');
				if (dotIndex >= 0) {
					ext = weatherData.image.substring(dotIndex);
				}
			}
			logDebug("Weather data parsed successfully: day=" + selectedDay + ", conditionCode=" + weatherData.conditionCode + ", temperature_c=" + weatherData.temperature_c + ", condition=" + weatherData.condition);
		}
		catch (Exception ex) {
			logError("error parsing weather", ex);
			// A missing cache file means the download never succeeded, so listeners get a plain
			// "data download failed" warning instead of the file error.
			if (ex instanceof FileNotFoundException) {
				dispatchWarning("error loading weather", new Exception("data download failed"));
			}
			else {
				dispatchWarning("error loading weather", ex);
			}
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (Throwable e) {}
			}
			cacheManager.unlockRead(cacheName);
		}

		if (weatherData != null) {
			long dataAge = TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime() - weatherData.loadTime;
			logDebug("Weather data age: " + dataAge + "ms, NA_PERIOD: " + NA_PERIOD + "ms");
			if (dataAge > NA_PERIOD) {
				logDebug("data is old (" + dataAge / 1000 / 60 + " minutes), setting N/A");
				weatherData = null;
			}
		}

		if (weatherData == null) {
			logDebug("Creating fallback N/A weather data");
			weatherData = new WeatherData();
			weatherData.condition = "N/A";
			weatherData.conditionCode = 0;
			// Fallback image name: "0" plus the extension, so "0.png" or "0.svg".
			weatherData.image = "0" + ext;
			weatherData.loadTime = TimeProvider.currentTimeMillis();
		}

		if (weatherData.image != null) {
			weatherData.imagePath = loadImage(weatherData.image, weatherData.condition);
		}

		if (weatherData.locationIconUrl != null && !weatherData.locationIconUrl.isEmpty()) {
			weatherData.locationIconPath = loadImage(weatherData.locationIconUrl, "location icon");
		}

		// Also downloads the N/A image from the same directory as the current image, for example
		// "a/icons/12.png" leads to "a/icons/0.png", so it is cached before it is needed.
		if (weatherData.image != null) {
			String imageFileName = new File(weatherData.image).getName();
			String naImage = weatherData.image.substring(0, weatherData.image.length() - imageFileName.length()) + "0" + ext;
			loadImage(naImage, "N/A");
		}

		if (showForecast) {
			loadForecastIcons();
		}

		return weatherData;
	}

	/**
	 * Downloads each forecast day's icon into the image cache; failures are logged and do not stop
	 * the update.
	 */
	private void loadForecastIcons() {
		try {
			IContentCacheManager cacheManager = AppContext.getInstance().getCacheManager();
			File weatherDataFile = cacheManager.getCachedFileIfExists(cacheName);

			String cachedResponse = readCachedWeatherResponse(weatherDataFile);
			if (cachedResponse != null) {
				List<ForecastDataHelper.ForecastDay> forecastDays = ForecastDataHelper.parseForecastFromJson(cachedResponse, forecast);

				for (ForecastDataHelper.ForecastDay day : forecastDays) {
					if (day.iconUrl != null && !day.iconUrl.isEmpty()) {
						day.iconUrl = loadImage(day.iconUrl, day.condition + " forecast");
					}
				}
			}
		}
		catch (Exception e) {
			logError("Error loading forecast icons", e);
		}
	}

	/**
	 * Downloads one image into the image cache and returns its local path, after the image
	 * processor has handled it when one is configured. Returns null on any failure, which is
	 * logged and sent as a warning. The loader is published in imageLoader only while it runs.
	 */
	public String loadImage(String imageUrl, String label) {
		IContentCacheManager cacheManager = AppContext.getInstance().getCacheManager();
		String imageCache = getImageCachePath(imageUrl);

		InternalElement imageElement = new InternalElement(getDisplayName() + " " + label + " image");
		String imagePath = null;
		synchronized (weatherContent) {
			imageLoader = new HttpBinaryUpdateHandler<InternalElement>(imageElement, imageUrl, imageCache, false, null);
		}
		try {
			imageLoader.load();
			String originalPath = cacheManager.getCachedFile(imageLoader.getCacheName()).getAbsolutePath();

			IImageProcessor processor = AppContext.getInstance().getImageProcessor();
			if (processor != null) {
				// The SVG flag comes from the URL suffix, compared without regard to case.
				imagePath = processor.processImageFile(originalPath, imageUrl.toLowerCase().endsWith(".svg"));
			}
			else {
				imagePath = originalPath;
			}
			logDebug("weather condition image loaded to " + imagePath);
		}
		catch (Exception ex) {
			logError("error loading image " + imageUrl, ex);
			dispatchWarning("error loading image " + imageUrl, ex);
		}
		synchronized (weatherContent) {
			imageLoader = null;
		}
		return imagePath;
	}

	/**
	 * Builds a cache key from the MD5 of the full URL plus its two parent directory names and file
	 * name. Example: "x/icons/set/12.png" becomes md5 + "_" + safe("icons_set") + "_" +
	 * safe("12.png") under imagesCacheDir. The hash keeps different URLs apart even when their
	 * last parts match. Null or blank input gives null.
	 */
	public String getImageCachePath(String image) {
		if (image == null || image.trim().isEmpty()) {
			logWarning("Attempted to get cache path for null or empty image URL");
			return null;
		}

		File file = new File(image);
		File parentFile1 = file.getParentFile();
		File parentFile2 = parentFile1 != null ? parentFile1.getParentFile() : null;

		// A missing parent is written as the text "null", so short paths still yield a three-part
		// name.
		String parentFile2Name = "null";
		String parentFile1Name = parentFile1 == null ? "null" : parentFile1.getName();

		if (parentFile2 != null) {
			parentFile2Name = parentFile2.getName();
		}

		String fileName = DigestUtils.md5Hex(image) + "_" + FileUtil.generateFileSafeName(parentFile2Name + "_" + parentFile1Name) + "_" + FileUtil.generateFileSafeName(file.getName());

		return imagesCacheDir + "/" + fileName;
	}

	@Override
	public void getLoadingElements(List<ModelLoadInfo> loadingList) {
		super.getLoadingElements(loadingList);
		synchronized (weatherContent) {
			// Reports an image download in progress as a loading element alongside the base
			// class's own entries.
			if (imageLoader != null) {
				loadingList.add(new ModelLoadInfo(imageLoader.getModel()));
			}
		}
	}

	@Override
	public void terminate() {
		super.terminate();
		// Stops any image download in progress after the base class terminates.
		synchronized (weatherContent) {
			if (imageLoader != null) {
				imageLoader.terminate();
				imageLoader = null;
			}
		}
	}

	@Override
	public void markAccessed() {
		super.markAccessed();

		File weatherDir = AppContext.getInstance().getCacheManager().getCachedFile(imagesCacheDir);

		if (weatherDir.isDirectory()) {
			Collection<File> weatherFiles = FileUtils.listFiles(weatherDir, FileFileFilter.FILE, DirectoryFileFilter.DIRECTORY);

			for (File file : weatherFiles) {
				AppContext.getInstance().getCacheManager().setAccessTimestamp(file);
			}
		}
	}

}
