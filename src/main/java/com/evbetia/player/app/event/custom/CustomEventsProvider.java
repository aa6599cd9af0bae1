/*
 * Fetches custom event codes over HTTP from an external transmitter and hands them to the injected
 * EventsHandler, one request per run. run checks the shared store flag, builds the URL from the
 * configured host, parses a 200 response body with the shared CustomEventParser and forwards a
 * non-null list. Failures are logged rather than thrown. The finally block releases the stream and
 * connection on every path, including the early return, where both are still null.
 */
package com.evbetia.player.app.event.custom;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.model.update.Http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import kotlin.Lazy;

import org.apache.commons.io.IOUtils;
import org.koin.java.KoinJavaComponent;

public class CustomEventsProvider implements Runnable {

    private static final String PROTOCOL = "http://";
    private static final String PAGE_LOCATION = "/events";

    private static final int CONNECTION_TIMEOUT = 3000;

    /**
     * Static and shared by all instances, so the SAX parser it builds lazily is created once and
     * reused by every run.
     */
    private static final CustomEventParser parser = new CustomEventParser();

    /**
     * Resolved from Koin only when getValue is first called, which happens only after a list of
     * events was parsed.
     */
    private Lazy<EventsHandler> eventsHandler = KoinJavaComponent.inject(EventsHandler.class);

    @Override
    public void run() {
        List<String> events = null;
        ILogger logger = AppContext.getInstance().getLogger();

        InputStream in = null;
        HttpURLConnection connection = null;
        try {

            // Checked on every run, so changing the setting takes effect on the next call without
            // recreating the provider.
            if (!AppContext.getInstance().getSharedStore().isUseCustomExternalEventsTransmitter()) {
                return;
            }

            String host = AppContext.getInstance().getSharedStore().getExternalEventTransmitterIP();

            String url = PROTOCOL + host + PAGE_LOCATION;

            logger.info(this, "CustomEventsProvider -  url: '" + url+"'");

            URL u = new URL(url);
            connection = Http.openConnection(u);
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.setInstanceFollowRedirects(true);
            // The 3000 ms limit applies to establishing the connection and to each read.
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(CONNECTION_TIMEOUT);
            connection.connect();

            int responseCode = connection.getResponseCode();
            // Only status 200 is parsed. Any other status, including other 2xx codes, leaves
            // events null, so nothing is forwarded.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = connection.getInputStream();
                events = parser.parse(in);
                logger.info(this, "CustomEventsProvider - success - events: '" + events+"'");
            } else {
                if (logger.isDebug(this)) {
                    logger.debug(this, "response code: "+responseCode);
                }
            }

            // An empty list from a 200 response is still forwarded, since only null is filtered
            // out here.
            if (events != null) {
                eventsHandler.getValue().onEvent(events);
            } else {
                if (logger.isDebug(this)) {
                    logger.debug(this, "no events were sent by custom provider");
                }
            }

        } catch (MalformedURLException ex) {
            logger.error(this, "Cannot get custom events. Invalid URL", ex);
        } catch (IOException ex) {
            logger.error(this, "Error reading custom events", ex);
        } catch (IllegalStateException ex) {
            logger.error(this, "Error while parsing custom events", ex);
        } catch (Throwable ex) {
            // Catches everything else, including SAX and parser configuration exceptions from
            // parse and any Error, so run never ends by throwing.
            logger.error(this, "Error while parsing custom events", ex);
        } finally {
            IOUtils.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
