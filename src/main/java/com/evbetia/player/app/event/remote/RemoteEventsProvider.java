/*
 * Fetches one remote event over HTTP GET and forwards it into the app. Settings are read from the
 * shared store when the object is built and can be replaced with setRemoteApiParams before run.
 * run checks that every required setting is present, appends code, company and screen keys to the
 * URL, and sends the API key as a header. On HTTP 200 it parses the JSON body, hands the event
 * data to the properties store, then passes the event name to the events handler. Every failure is
 * logged and swallowed, and the connection is always released.
 */
package com.evbetia.player.app.event.remote;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.event.remote.dto.RemoteEventDto;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.service.user.User;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.propstore.RemoteEventPropertiesStore;
import com.evbetia.player.model.update.Http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import kotlin.Lazy;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.koin.java.KoinJavaComponent;

public class RemoteEventsProvider implements Runnable {
	private static final int CONNECTION_TIMEOUT = 3000;

	private final Gson gson = new Gson();
	private Lazy<EventsHandler> eventsHandler = KoinJavaComponent.inject(EventsHandler.class);

	private String remoteEventType;
	private String companyKey;
	private String screenKey;
	private boolean isRemoteIntegrationEnabled;
	private String remoteApiUrl;
	private String remoteApiKey;
	private RemoteEventPropertiesStore eventPropsStore;

	/**
	 * Copies settings once, so later changes in the shared store are not seen by this instance;
	 * with no logged-in user the company key stays null and run stops early.
	 */
	public RemoteEventsProvider(String eventType) {
		this.remoteEventType = eventType;

		IAppContext appCtx = AppContext.getInstance();
		User user = appCtx.getUserService().getUser();
		this.companyKey = user != null ? user.companyKey : null;

		final SharedStore sharedStore = appCtx.getSharedStore();
		this.screenKey = sharedStore.getScreenKey();
		this.isRemoteIntegrationEnabled = sharedStore.isPrefUseRemoteEventsIntegration();
		this.remoteApiUrl = sharedStore.getPrefRemoteEventsApiUrl();
		this.remoteApiKey = sharedStore.getPrefRemoteEventsApiKey();

		this.eventPropsStore = appCtx.getRemoteEventPropertiesStore();
	}

	/**
	 * Replaces all settings except the screen key and the properties store, which keep their
	 * constructor values.
	 */
	public void setRemoteApiParams(String eventType, String ck, boolean isIntegrationEnabled, String apiUrl, String apiKey){
		this.remoteEventType = eventType;
		this.companyKey = ck;
		this.isRemoteIntegrationEnabled = isIntegrationEnabled;
		this.remoteApiUrl = apiUrl;
		this.remoteApiKey = apiKey;
	}

	@Override
	public void run() {
		final ILogger logger = AppContext.getInstance().getLogger();

		InputStream in = null;
		HttpURLConnection connection = null;

		logger.info(this, "RemoteEventsProvider - run");

		try {
			//------------------get responce------------------//
			if (!isRemoteIntegrationEnabled || StringUtils.isEmpty(remoteApiUrl) || StringUtils.isEmpty(remoteApiKey)
					|| StringUtils.isEmpty(companyKey) || StringUtils.isEmpty(remoteEventType)) {
				// Only emptiness flags are logged for the URL, key and codes, so the key values
				// themselves never reach the log.
				logger.error(this, "Integration params are missing - isRemoteIntegrationEnabled: " + isRemoteIntegrationEnabled
						+ ", remoteApiUrl: " + StringUtils.isEmpty(remoteApiUrl) + ", remoteApiKey: "
						+ StringUtils.isEmpty(remoteApiKey) + ", companyKey: " + StringUtils.isEmpty(companyKey)
						+ ", remoteEventType: " + StringUtils.isEmpty(remoteEventType));
				return;
			}

			final String requestUrl = addParametersToUrl(remoteApiUrl);

			logger.info(this, "RemoteEventsProvider -  url: '" + requestUrl + "'");
			final URL u = new URL(requestUrl);
			connection = Http.openConnection(u);
			setupConnection(connection);

			connection.connect();

			final int responseCode = connection.getResponseCode();
			logger.info(this, "RemoteEventsProvider - responce code: '" + responseCode + "'");
			if (responseCode == HttpURLConnection.HTTP_OK) {
				in = connection.getInputStream();
				InputStreamReader isReader = new InputStreamReader(in);

				RemoteEventDto dto = gson.fromJson(isReader, RemoteEventDto.class);
				// The data is stored before the event is dispatched, so handlers run after the
				// store already holds this event's properties. The event name goes out as a
				// one-element list.
				eventPropsStore.onRemoteEventReceived(dto.getData().getEventData());
				List<String> events = new ArrayList<>();
				events.add(dto.getData().getEvent());
				eventsHandler.getValue().onEvent(events);
				logger.info(this, "RemoteEventsProvider - success - events: '" + dto + "'");
				isReader.close();

			} else {
				// The error body is read only when debug logging is on; otherwise a non-200
				// response ends the call silently.
				if (logger.isDebug(this)) {
					BufferedReader br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line).append("\n");
					}
					br.close();

					logger.debug(this, "response code: " + responseCode);
					logger.debug(this, "response object: " + sb.toString());
				}
			}

		} catch (MalformedURLException ex) {
			// This catch must precede the IOException one, because MalformedURLException is a
			// subclass and would otherwise be unreachable.
			logger.error(this, "Cannot get custom events. Invalid URL", ex);
		} catch (IOException ex) {
			logger.error(this, "Error reading custom events", ex);
		} catch (Throwable ex) {
			// Catches JSON parse errors and a response whose data part is missing, so no failure
			// escapes the run.
			logger.error(this, "Error while parsing custom events", ex);
		} finally {
			// Runs on every path, including the early return, where both values are still null.
			IOUtils.closeQuietly(in);
			if (connection != null) {
				connection.disconnect();
			}
		}

	}

	private void setupConnection(HttpURLConnection connection) throws ProtocolException {
		connection.setRequestMethod("GET");
		connection.setDoOutput(false);
		connection.setInstanceFollowRedirects(true);
		// CONNECTION_TIMEOUT is in milliseconds and applies to opening the connection.
		connection.setConnectTimeout(CONNECTION_TIMEOUT);

		connection.setRequestProperty("Api-Key", remoteApiKey);
	}

	/**
	 * With base "<url>", type "A", company "C" and screen "S" this gives
	 * "<url>?code=A&company_key=C&screen_key=S".
	 */
	private String addParametersToUrl(String url){
		String apiParams = "code=" + remoteEventType + "&company_key=" + companyKey +"&screen_key=" + screenKey;
		return url + getParameterStartingDelimiter(url) + apiParams;
	}

	private String getParameterStartingDelimiter(String url){
		// Tests the stored remoteApiUrl rather than the argument; its only caller passes that same
		// field, so both are equal.
		if(remoteApiUrl.contains("?")){
			return "&";
		}
		else return "?";
	}
}
