/*
 * Static helpers around HttpURLConnection. openConnection opens a connection and tags the calling
 * thread's traffic statistics through the platform layer, and each request method builds on it.
 * hit sends a GET for the status line only, using the app context's timeouts, while fetchString
 * and fetch read the body with one timeout for both connect and read. Every request method
 * disconnects in a finally block.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class Http {

    final public static int DEBUG_TRAFFIC_STAT_TAG = 9;

    /**
     * Immutable result holder; hit always stores an empty string as responseData.
     */
    static public class HttpResponse {

        final public String responseData;
        final public String responseMessage;
        final public int responseCode;

        public HttpResponse(String responseData, String responseMessage, int responseCode) {
            this.responseData = responseData;
            this.responseMessage = responseMessage;
            this.responseCode = responseCode;
        }
    }

    /**
     * Sends a GET request and returns the response code and message without the body
     */
    public static Http.HttpResponse hit(IAppContext appContext, CharSequence source) throws IOException {

        // A malformed URL string throws MalformedURLException, which is an IOException.
        URL u = new URL(source.toString());
        HttpURLConnection connection = openConnection(u);
        try {
            connection.setConnectTimeout(appContext.getConnectionTimeout());
            connection.setReadTimeout(appContext.getReadTimeout());
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);

            // A CharSequence source that also implements IHttpConnHandler may adjust the
            // connection; this must happen before connect().
            if (source instanceof IHttpConnHandler) {
                IHttpConnHandler connHandler = ((IHttpConnHandler) source);
                connHandler.initConnection(connection);
            }

            connection.connect();

            // The code is read rather than the body, so an error status comes back as a number
            // instead of an exception; HttpURLConnection gives -1 when no valid code can be
            // parsed.
            int responseCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();

            return new HttpResponse("", responseMessage, responseCode);
        } finally {
            connection.disconnect();
        }
    }

    public static HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = ((HttpURLConnection) url.openConnection());
        Platform.INSTANCE.setThreadTrafficStatsTag(DEBUG_TRAFFIC_STAT_TAG);
        return connection;
    }

    public static String fetchString(URL url, int timeout) throws IOException {
        HttpURLConnection connection = openConnection(url);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);

        // getInputStream connects implicitly and throws an IOException for error statuses, so no
        // response code check is needed here.
        try (InputStream in = connection.getInputStream()) {
            // Always decoded as UTF-8, whatever charset the server declares.
            return IOUtils.toString(in, Strings.UTF8);
        } finally {
            connection.disconnect();
        }
    }

    public static void fetch(URL url, OutputStream out, int timeout) throws IOException {
        HttpURLConnection connection = openConnection(url);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);

        try (InputStream in = connection.getInputStream()) {
            // The output stream is not closed here; the caller owns it.
            IOUtils.copy(in, out);
        } finally {
            connection.disconnect();
        }
    }

}
