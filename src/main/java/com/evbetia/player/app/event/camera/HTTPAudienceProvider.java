/*
 * Polls an external audience camera over HTTP and turns what it reports into events, but only
 * while the shared store has external camera use switched on. A subclass supplies the URL, the
 * parser for the response body, and the mapping from a parsed status to event type names; run
 * calls them in that order within one pass. Each pass opens and closes its own connection. It
 * sends the names to the injected EventsHandler only when the status shows an audience, and it
 * logs any failure rather than throwing it.
 */
package com.evbetia.player.app.event.camera;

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

public abstract class HTTPAudienceProvider implements Runnable {
    private static final int CONNECTION_TIMEOUT = 3000;

    /**
     * Resolved through Koin only on the first getValue, which happens when a pass first finds an
     * audience.
     */
    private Lazy<EventsHandler> eventsHandler = KoinJavaComponent.inject(EventsHandler.class);


    @Override
    public void run() {
        ILogger logger = AppContext.getInstance().getLogger();
        HttpURLConnection connection = null;
        InputStream stream = null;
        try {
            if (AppContext.getInstance().getSharedStore().isUseExternalCamera()) {
                URL url = new URL(getCameraURL());
                connection = Http.openConnection(url);
                // Prepare the GET HTTP connection
                connection.setRequestMethod("GET");
                connection.setDoOutput(false);
                connection.setInstanceFollowRedirects(true);
                // Limits establishing the connection to 3000 ms; reading the response body is not
                // bounded by this value.
                connection.setConnectTimeout(CONNECTION_TIMEOUT);
                connection.connect();

                // Part One: Collect the camera output
                int responseCode = connection.getResponseCode();

                ICameraStatus result = null;
                // Any status other than 200 leaves result null, so the pass only logs and sends no
                // events.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    stream = connection.getInputStream();
                    IAudienceRresultParser parser = getParser();
                    result = parser.parse(stream);
                } else {
                    if (logger.isDebug(this)) {
                        logger.debug(this, "response code - " + responseCode);
                    }
                }

                // Part Two: Generate events if we have valid camera results
                if (result != null) {
                    if (result.hasAudience()) {
                        if (logger.isDebug(this)) {
                            logger.debug(this, result.toString());
                        }
                        // The list can be empty, and it is still handed to onEvent.
                        List<String> events = generateEvents(result);
                        eventsHandler.getValue().onEvent(events);
                    } else {
                        if (logger.isDebug(this)) {
                            logger.debug(this, "no audience was seen by the camera");
                        }
                    }
                } else {
                    if (logger.isDebug(this)) {
                        logger.debug(this, "no camera status");
                    }
                }
            }
        } catch (MalformedURLException e) {
            logger.error(this, "Cannot get camera result. Invalid URL", e);
        } catch (IOException e) {
            logger.error(this, "Error reading camera result", e);
        } catch (IllegalStateException e) {
            logger.error(this, "Error while parsing camera result", e);
        } catch (Throwable e) {
            // Catches everything else, including a subclass cast or parser failure, so nothing
            // escapes run to the thread that executes it.
            logger.error(this, "Error while parsing camera result", e);
        } finally {
            // Runs on every path; stream and connection stay null when the camera is disabled or
            // the URL fails, and closeQuietly accepts null.
            IOUtils.closeQuietly(stream);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public abstract String getCameraURL();

    public abstract List<String> generateEvents(ICameraStatus res);

    public abstract IAudienceRresultParser getParser();
}
