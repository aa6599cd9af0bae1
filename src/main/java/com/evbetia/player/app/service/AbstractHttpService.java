/*
 * Runs HTTPS requests on a new thread per call and reports the outcome through a caller-supplied
 * IResultHandler. httpsGet and httpsPost only pick the method for httpsRequest. httpsRequest opens
 * the connection, applies timeouts from the shared IAppContext and the per-host setup in
 * setupSslConnection, writes the params as a UTF-8 query string, reads the whole response as text
 * and passes it to onResult. Every failure, including one thrown by onResult itself, ends in an
 * onError call with a message chosen by exception type.
 */
package com.evbetia.player.app.service;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.update.Http;
import com.evbetia.player.util.Strings;
import com.evbetia.util.OsUtil;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

import org.apache.commons.io.IOUtils;

public class AbstractHttpService extends Loggable {

	private static final String CLIENT_KEY = "CLIENT_KEY_PLACEHOLDER";

	/**
	 * Handle returned to the caller and passed back to both handler callbacks; thread is the
	 * worker running the request, and it is assigned before that thread starts, so callbacks see
	 * it filled in.
	 */
	public static class AsyncRequestToken {
		protected Thread thread;
	}

	public interface IResultHandler {
		void onResult(final AsyncRequestToken request, final String resultData, final HttpURLConnection connection);
		void onError(final AsyncRequestToken request, final Exception e, final String errorMessage);
	}

	/**
	 * Common status envelope that subclasses extend with their payload; result is upper-cased
	 * before comparing, so "ok" and "Ok" also count as success, and a null result counts as
	 * failure.
	 */
	public static class ResultEntity {
		@Expose String result;
		@Expose String message;

		public boolean isSuccessfull() {
			return result != null && "OK".equals(result.toUpperCase());
		}

		/**
		 * Appends the server message in parentheses after two spaces: prefix "Screen list has
		 * failed" with message "timeout" gives "Screen list has failed  (timeout)"; with no
		 * message the result is the prefix followed by the two spaces.
		 */
		public String getMessage(final String prefixMessage) {
			return prefixMessage + "  " + ((message != null) ? "(" + message + ")" : "");
		}

	}

	protected IAppContext appContext;

	public AbstractHttpService(final IAppContext appContext) {
		this.appContext = appContext;
	}

	/**
	 * Post https request
	 */
	public AsyncRequestToken httpsPost(final String url, final Map<String, String> params, final IResultHandler resultHandler) {

		return httpsRequest(url, "POST", params, resultHandler);

	}

	/**
	 * Get https request
	 */
	public AsyncRequestToken httpsGet(final String url, final Map<String, String> params, final IResultHandler resultHandler) {

		return httpsRequest(url, "GET", params, resultHandler);

	}

	/**
	 * Send https request with the given method on a background thread
	 */
	public AsyncRequestToken httpsRequest(final String url, final String method, final Map<String, String> params, final IResultHandler resultHandler) {

		final AsyncRequestToken request = new AsyncRequestToken();

		// All network work happens on this thread; the caller gets the token back at once and
		// learns the outcome only through resultHandler, which is called on this worker thread.
		Thread requestThread = new Thread(new Runnable() {

			@Override
			public void run() {

				try {

					if (isLogDebug()) {
						AbstractHttpService.this.logDebug("https " + method + " " + url);
					}

					URL u = new URL(url);

					HttpsURLConnection connection = (HttpsURLConnection) Http.openConnection(u);

					int connectionTimeout = appContext.getConnectionTimeout();
					connection.setConnectTimeout(connectionTimeout);
					connection.setReadTimeout(appContext.getReadTimeout());

					connection.setRequestMethod(method);
					connection.setDoInput(true);
					// Output is enabled for every method, so a GET also carries the params in the
					// request body rather than in the URL.
					connection.setDoOutput(true);
					connection.setInstanceFollowRedirects(true);

					// Must run before connect(), because request properties can no longer be set
					// once the connection is open.
					setupSslConnection(connection);

					// Starts the query
					connection.connect();

					OutputStream os = connection.getOutputStream();

					try{

						BufferedWriter writer = new BufferedWriter(
								new OutputStreamWriter(os, "UTF-8"));

						writer.write(Strings.buildQueryString(params).toString());

						writer.flush();
						writer.close();

					}finally{
						os.close();
					}

					// onResult runs inside this try, so an exception thrown by the handler is
					// caught below and also reported to onError; the finally disconnects whether
					// or not the handler succeeds.
					try {
						InputStream is = connection.getInputStream();
						String resultData;
						try {
							StringWriter writer = new StringWriter();
							IOUtils.copy(is, writer, Strings.UTF8);
							resultData = writer.toString();
						} finally {
							is.close();
						}
						resultHandler.onResult(request, resultData, connection);
					} finally {
						connection.disconnect();
					}

				} catch (final SSLHandshakeException e) {
					// These catches must precede the IOException catch because all three are its
					// subclasses; HttpURLConnection reports a 404 or 410 response as
					// FileNotFoundException from getInputStream.
					resultHandler.onError(request, e, "HTTPS error: invalid or expired certificate");
				} catch (final FileNotFoundException e) {
					resultHandler.onError(request, e, "Service is not available");
				} catch (final EOFException e) {
					resultHandler.onError(request, e, "Connection closed");
				} catch (final IOException e) {
					String errorMessage = e.getMessage();
					// Some exceptions carry no message; the toString fallback then gives at least
					// the exception class name.
					if(errorMessage == null){
						errorMessage = e+"";
					}
					resultHandler.onError(request, e, "Connection error: " + errorMessage);
				} catch (final Exception ex) {
					String errorMessage = ex.getMessage();
					if (errorMessage == null) {
						errorMessage = "" + ex;
					}
					resultHandler.onError(request, ex, "Error: " + errorMessage);
				}

			}

		});

		request.thread = requestThread;

		requestThread.start();

		return request;

	}

	/**
	 * Static per-host tuning applied to every connection. Hosts accepted by
	 * AppContext.isBypassSSLHost get a BypassHostVerifier. Otherwise, on Android with the
	 * http.proxyHost system property set, the request asks for the connection to be closed after
	 * the response.
	 */
	public static void setupSslConnection(HttpsURLConnection connection) {
		URL u = connection.getURL();

		if (AppContext.isBypassSSLHost(u)) {
			connection.setHostnameVerifier(new BypassHostVerifier(u));
		} else if (OsUtil.isAndroid()) {

			if (System.getProperty("http.proxyHost") != null) {

				connection.setRequestProperty("connection", "close");

			}

		}
	}

	public static class BypassHostVerifier implements HostnameVerifier {

		URL url;

		public BypassHostVerifier(URL url) {

			this.url = url;

		}

		@Override
		public boolean verify(String host, SSLSession session) {

			// Accepts a hostname only when it exactly and case-sensitively equals the host of the
			// URL this verifier was built for.
			if (host.equals(url.getHost())) {
				return true;
			}
			return false;
		}

	}

	public String getClientKey() {
		return CLIENT_KEY;
	}


}
