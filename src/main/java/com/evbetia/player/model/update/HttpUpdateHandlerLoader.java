/*
 * Downloads one resource over HTTP into a content cache, using conditional requests, retries on
 * server errors, progress reporting and pluggable response validation. loadData opens the
 * connection in a retry loop. It then records a 304 Not Modified, turns an error status into an
 * exception, or streams the body into a ".part" temp file. The temp file is size-checked,
 * optionally converted from UTF-16 to UTF-8, signed, validated and renamed over the cache file
 * while the cache manager holds write locks. The update handler supplies the cancellation flag,
 * the If-Modified-Since value and the update interval, and receives size, progress and the failure
 * flag. A validation failure that asks for a retry restarts the whole download after a pause.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.update.validators.EmptyHttpResponseValidator;
import com.evbetia.player.model.update.validators.IHttpResponseValidator;
import com.evbetia.player.model.update.validators.InvalidResponseException;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.FileUtil;
import com.evbetia.player.util.time.TimeProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

public class HttpUpdateHandlerLoader extends Loggable {

	/**
	 * Marker that callers may put into an address; it is stripped before the URL is built, and
	 * while present it stops If-Modified-Since from being sent, so the server returns full
	 * content.
	 */
	private final String forceRedirectRefresh = "#__nvForceRedirectRefresh";


	public HttpUpdateHandlerLoader() {
	}

	public void loadData(UpdateHandlerBase<?> updateHandler, String address, String filename, IHttpConnHandler httpConnHandler, IHttpResponseValidator validator)
				throws IOException, InterruptedException {

		// Allows three restarts after a retryable validation failure.
		loadData(updateHandler, address, filename, httpConnHandler, validator, 3);
	}

	/**
	 * numRetries only counts restarts after an InvalidResponseException whose shouldRetry is true;
	 * server errors are retried separately by the connect loop below.
	 */
	public void loadData(UpdateHandlerBase<?> updateHandler, String address, String filename, IHttpConnHandler httpConnHandler, IHttpResponseValidator validator, int numRetries)
				throws IOException, InterruptedException {

		Platform.INSTANCE.setThreadTrafficStatsTag(5);

		// download the file
		boolean downloadFailed = true;
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		URL url = null;
		InvalidResponseException invalidResponse = null;

		// caching
		IAppContext app = AppContext.getInstance();
		IContentCacheManager ccm = app.getCacheManager();
		// Helper names derive from the cache name, e.g. "feed.xml" gives "feed.xml.part" and
		// "feed.xml.size".
		String tmpFilename = filename + ".part";
		String sizeFilename = filename + ".size";
		File cacheTmpFile = ccm.getCachedFile(tmpFilename);
		File cacheFile = ccm.getCachedFile(filename);
		long modifiedTimestamp = 0;
		// Value the handler wants as If-Modified-Since; after the response it may raise the stored
		// timestamps.
		long modifiedSinceHeader = updateHandler.getNotModifiedSince();

		if (updateHandler.getLoadProgress()<0)
			updateHandler.setLoadProgress(0);

		// A null validator is replaced so the validate calls below need no null checks.
		if (validator == null)
			validator = new EmptyHttpResponseValidator();
		

		// prevent parallel writes to tmp file
		ccm.lockWrite(tmpFilename);

		// The temp-file lock taken just above stays held until the finally block releases it, on
		// every exit path.
		try {

			validator.validateBeforeConnect(filename, sizeFilename);
			// Without a cached file the timestamp stays 0 and no If-Modified-Since header is sent.
			if (cacheFile.exists()) {
				// check if cached file still valid
				modifiedTimestamp = ccm.getModifiedTimestamp(filename);
			}
			
			// retry connecting on server errors before throwing an error
			int responseCode = 500;
			int loopCount = 0;
			Exception connEx = null;

			// responseCode starts at 500 to enter the loop; it runs at most six attempts
			// (loopCount 0 to 5) and repeats only while the status is 500 or higher.
			while (loopCount <= 5 && responseCode >= 500) {

				// The first two attempts start at once; later ones wait 2000 ms (loopCount 2) or
				// 3000 ms (3 to 5), sleeping in 100 ms steps so cancellation is noticed quickly.
				if (loopCount > 1) {
					int sleepTimeMS = Math.min(loopCount * 1000, 3000);
					for(int i = 0; i < sleepTimeMS / 100; i ++) {
						if (updateHandler.isTerminated())
							throw new InterruptedException("download has been canceled");

						Thread.sleep(100);
					}
				}

				// Reset so values from the previous attempt do not leak into this one.
				responseCode = -1;
				connEx = null;

				// The previous attempt's connection is closed before a new one is opened.
				if (conn != null)
					conn.disconnect();

				// Only the request URL loses the marker; the raw address is still checked for it
				// below.
				String cleanAddress = removeForceRedirectRefreshParameter(address); // remove marker if exists
				url = new URL(cleanAddress);
				conn = Http.openConnection(url);
				Platform.INSTANCE.setThreadTrafficStatsTag(8);
				conn.setConnectTimeout(app.getConnectionTimeout()); // The timeout value to be used in milliseconds when opening communications link with the resource
				conn.setReadTimeout(app.getReadTimeout()); // The timeout to be used in milliseconds when reading from the resource
				conn.setRequestMethod("GET");
				conn.setDoOutput(false);
				conn.setInstanceFollowRedirects(true);
				conn.setRequestProperty("Accept-Charset", "utf-8");
				conn.setRequestProperty("User-Agent", app.getUserAgentString());

				// If the custom TLS socket factory cannot be built, the error is logged and the
				// connection keeps its default factory.
				if (conn instanceof HttpsURLConnection) {
					try {
						((HttpsURLConnection) conn).setSSLSocketFactory(new TLSSocketFactory());
					} catch (KeyManagementException | NoSuchAlgorithmException e) {
						logError("set custom SSLSocketFactory", e);
					}
				}

				if (modifiedTimestamp > 0) {
					if (!urlContainsForceReloadParameter(address))
						conn.setIfModifiedSince(modifiedTimestamp); // set HTTP.HEADER_IF_MODIFIED_SINCE
				}

				// The caller's handler runs after the defaults, so its request properties can
				// replace them.
				if (httpConnHandler != null)
					httpConnHandler.initConnection(conn);

				try {
					if (updateHandler.isTerminated())
						throw new InterruptedException("download has been canceled");

					logDebug("opening connection to " + address);
					conn.connect();

					// getResponseCode is retried once; a second failure propagates out of the
					// method.
					try {
						responseCode = conn.getResponseCode();
					} catch (Exception e) {
						// make sure we try again to capture the real result
						responseCode = conn.getResponseCode();
					}
				} catch (EOFException unexpectedConnEx) {
					// An EOF is treated as a server error so the loop tries again; the exception
					// is kept and thrown if no later attempt succeeds.
					responseCode = 500;
					connEx = unexpectedConnEx;
				}

				loopCount ++;
			}

			if (conn != null) {

				// handle errors
				if (connEx == null && responseCode >= 400) {
					// A status of 400 or more, including a 5xx left after the last attempt,
					// becomes an HttpResultException carrying the status and the response body.
					StringBuilder header = new StringBuilder();
					header.append("error ");
					header.append(responseCode);
					StringBuilder content = new StringBuilder();
					try {
						// Read failures are ignored so the exception is still built from whatever
						// body text was read.
						try {
							in = conn.getErrorStream();
						} catch (Exception e) {
							// fall back to the input stream if the error stream can not be opened
							try {
								in = conn.getInputStream();
							} catch (Exception ex) {
								// expected
							}
						}

						if (in != null) {
							BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
							String line = bufferedReader.readLine();
							while (line != null) {
								content.append(line);
								line = bufferedReader.readLine();
							}
						}
					} catch (Exception ex) {
						// expected
					}
					connEx = new HttpResultException(responseCode, header.toString(), content.toString());
				}

				if (connEx == null) {

					// The Date header sets the server time only while none is known, and only for
					// the two listed host suffixes.
					if (!TimeProvider.DEFAULT_TIME_PROVIDER.hasServerTime()) {
						// get time on sync
						if (url.getHost().endsWith("player-cloud.example") || url.getHost().endsWith("player-service.example")) {
							TimeProvider.DEFAULT_TIME_PROVIDER.setServerTime(conn.getDate());
						}
					}

					if (httpConnHandler != null)
						httpConnHandler.onResponse(conn);

					// 304 keeps the cached file and raises the stored timestamp, e.g. header 2000
					// over stored 1500 stores 2000. Size and progress both become the cached
					// file's length.
					if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {

						// handle modified requests
						logDebug("HTTP_NOT_MODIFIED, skip " + address);

						// use the time we requested as "If-Modified-Since"
						if (modifiedSinceHeader > modifiedTimestamp) {
							modifiedTimestamp = modifiedSinceHeader;
							ccm.setModifiedTimestamp(filename, modifiedTimestamp);
						}

						// only set new modified content-timestamps if the modified header is greater than 1
						if (modifiedSinceHeader > 1)
							ccm.setModifiedContentTimestamp(filename, modifiedSinceHeader);

						long headSize = cacheFile.length();
						updateHandler.setLoadSize(headSize);
						updateHandler.setLoadProgress(headSize);

						updateHandler.dispatchProgress(headSize);

						// The return still runs the finally block, which records success and
						// deletes the temp file.
						downloadFailed = false; // is not really a failure
						return;
					}

					// try reading the file, and write data to disk.
					long nFileSize = 0;
					long nContentSize = 0;
					try {
						// getContentLength gives -1 when the length is unknown.
						nContentSize = conn.getContentLength();
						updateHandler.setLoadSize(nContentSize);

						in = new BufferedInputStream(conn.getInputStream(), 16384);

						logDebug("reading data from " + address);
						if (!cacheTmpFile.getParentFile().exists())
							cacheTmpFile.getParentFile().mkdirs();

						// The validator sees the response after the body stream is opened but
						// before the temp file is created.
						validator.validateAfterConnect(conn, filename, sizeFilename);

						out = new BufferedOutputStream(new FileOutputStream(cacheTmpFile), 16384);

						long lastProgressSendTime = TimeProvider.elapsedRealtime(); // send every 1000ms progress event
						long throttlePauseTime = TimeProvider.elapsedRealtime();
						byte[] buf = new byte[8192]; // temp buffer for reading data from the input stream
						// Only with debug logging on is the first chunk dumped, once, up to 64
						// bytes.
						boolean firstChunk    = isLogDebug();
						try {
							int rLen = 0;
							while (true) {
								rLen = in.read(buf);
								if (rLen > 0) {
									if (firstChunk) {
										firstChunk = false;
										StringBuilder firstBytes = new StringBuilder(" done first chunk " + rLen + " bytes: ");
										// Printable ASCII is copied; other bytes become 'x' plus
										// hex, and negative bytes sign-extend, so (byte)0xFF gives
										// "xffffffff".
										for (int i = 0; i < rLen && i < 64; i ++) {
											if (buf[i] >= 0x20 && buf[i] < 0x7F)
												firstBytes.append((char)buf[i]);
											else
												firstBytes.append('x').append(Integer.toHexString(buf[i]));
										}
										firstBytes.append("... ").append(address);
										logDebug(firstBytes.toString());
									}

									// afterwards check if we still need to abort the write operation?
									if (updateHandler.isTerminated()) {
										logDebug("handler is terminated, interrupting download");
										out.close();
										out = null;
										throw new InterruptedException("download has been canceled");
									}

									out.write(buf, 0, rLen);
									nFileSize += rLen;

									// Once more bytes arrive than announced, which covers an
									// unknown length of -1, the size is reported as -1.
									if (nContentSize < nFileSize)
										updateHandler.setLoadSize(-1); // data size is unknown now
									updateHandler.setLoadProgress(nFileSize);

									// While the handler reports isLoadComplete, the loop pauses 10
									// ms at most once a second and, if the update interval is 0 or
									// less, dispatches progress at most once a second.
									if (updateHandler.isLoadComplete())
									{
										if (TimeProvider.elapsedRealtime()-throttlePauseTime > 1000) {
											// pause every 1000ms for 10ms
											throttlePauseTime = TimeProvider.elapsedRealtime();
											Thread.sleep(10);
										}

										if (updateHandler.getUpdateInterval() <= 0) {
											// send at most one progress event per second
											if (TimeProvider.elapsedRealtime()-lastProgressSendTime > 1000) {
												lastProgressSendTime = TimeProvider.elapsedRealtime();
												updateHandler.dispatchProgress(nFileSize);
											}
										}
									}
								} else {
									// A read result of 0 or less ends the loop; end of stream
									// gives -1.
									out.flush();
									break;
								}
							}
						}
						finally {
							if (out != null) {
								out.close();
								out = null;
							}
						}

						logDebug("done reading " + nFileSize + " bytes from " + address);

						// The body is accepted only if the length was unknown or matched exactly,
						// e.g. 1000 announced and 900 read throws.
						if (nContentSize == -1 || nFileSize == nContentSize) {
							cacheTmpFile = new File(cacheTmpFile.getAbsolutePath());
							// A file shorter than the bytes written means a disk error; any file
							// under 2 bytes counts as empty.
							if (cacheTmpFile.length() < nFileSize && nFileSize > 0) {
								throw new IOException("error writing to disk");
							} else if (cacheTmpFile.length() < 2) {
								throw new IOException("empty content received");
							} else {
								// May return a different file holding the UTF-8 copy; reassigning
								// it makes the rename and the finally delete use that file.
								cacheTmpFile = preprocessContent(cacheTmpFile, conn);
							}
						} else {
							throw new IOException("total read bytes is not equal to expected content size: " + nFileSize + " != " + nContentSize);
						}

						// Signing, validating, renaming and timestamping happen under a lock on
						// the cache name, which is released even if a step throws.
						try {
							// prevent parallel writes to cache file
							ccm.lockWrite(filename);

							// create signature file for the cached content
							ccm.createSignatureFile(filename, cacheTmpFile);

							// validate before committing to cache file
							validator.validateBeforeCommit(cacheTmpFile);

							// update cache file
							renameFile(cacheTmpFile, cacheFile);

							// update the last modified timestamp
							modifiedTimestamp = conn.getLastModified();
							// the connection might report a last modified date of 0, use "if-modified-since" in this case.
							if (modifiedSinceHeader > modifiedTimestamp)
								modifiedTimestamp = modifiedSinceHeader;
							// A missing Last-Modified of 0 with header 5000 stores 5000.
							ccm.setModifiedTimestamp(filename, modifiedTimestamp);

							// only set new modified content-timestamps if the modified header is greater than 1
							if (modifiedSinceHeader > 1)
								ccm.setModifiedContentTimestamp(filename, modifiedSinceHeader);
						} finally {
							// always unlock
							ccm.unlockWrite(filename);
						}

						// all ok!
						logDebug("renamed tmp to cache file " + cacheFile + " for " + address);
						updateHandler.dispatchProgress(nFileSize);
						downloadFailed = false;
					} catch (IOException e) {
						throw e;
					} catch (InterruptedException e) {
						throw e;
					}
				} else {
					// throw the error
					try {
						if (connEx instanceof IOException)
							throw (IOException)connEx;
						else if (connEx instanceof HttpResultException)
							throw new IOException("HTTP error: " + ((HttpResultException)connEx).getHttpStatus(), connEx);
						else
							throw new IOException(connEx.getMessage(), connEx);
					}
					catch(RuntimeException | IOException e) {
						throw e;
					}
				}
			} else {
				// no connection was opened
				throw new RuntimeException();
			}
		} catch (InvalidResponseException e) {
			// Caught rather than rethrown, so the finally block cleans up and unlocks before the
			// retry decision below.
			invalidResponse = e;
		} catch (InterruptedException e) {
			throw e;
		} catch(IOException e) {
			throw e;
		} finally {
			// Runs on every exit: records the failure flag, deletes the temp file, closes streams,
			// disconnects and releases the temp-file lock.
			updateHandler.setDownloadFailed(downloadFailed);

			// clean up tmp file
			if (cacheTmpFile != null)
				cacheTmpFile.delete();

			// release all resources we might have allocated
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					logError("error closing in");
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					logError("error closing out");
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
			ccm.unlockWrite(tmpFilename);
		}

		// response validation failed, check if we should restart
		if (invalidResponse != null) {
			// Progress is reset, then after 3 s the method calls itself with one retry fewer; the
			// default of 3 allows four downloads in all.
			if (invalidResponse.shouldRetry() && numRetries > 0) {
				logWarning("Response validateion has failed, retrying", invalidResponse);
				
				// reset progress and restart
				updateHandler.setLoadProgress(0);
				updateHandler.dispatchProgress(0);
				Thread.sleep(3000);
				loadData(updateHandler, address, filename, httpConnHandler, validator, numRetries - 1);
			}
			else {
				// sneakyThrow's return type only lets this compile as a throw statement; the
				// original exception is what propagates.
				throw HttpUpdateHandlerLoader.<RuntimeException>sneakyThrow(invalidResponse);
			}
		}
	}

	private File preprocessContent(File cacheTmpFile, URLConnection con) throws IOException {
		// Concatenation turns a null content type into "null", so toLowerCase cannot fail.
		String mime = con.getContentType() + ""; // force String
		boolean convertUtf16ToUtf8 = mime.toLowerCase().contains("charset=utf-16");

		if (convertUtf16ToUtf8) {
			// store utf-16 content as utf-8
			File out = new File(cacheTmpFile.getAbsolutePath() + "-utf8");
			return FileUtil.utf16ToUtf8(cacheTmpFile, out, true);
		}

		return cacheTmpFile;
	}

	private boolean urlContainsForceReloadParameter(String url) {
		if (url != null && url.contains(forceRedirectRefresh)) {
			return true;
		}
		return false;
	}

	/**
	 * Removes every occurrence of the marker; null stays null.
	 */
	private String removeForceRedirectRefreshParameter(String url) {
		if (url != null) {
			url = url.replace(forceRedirectRefresh, "");
			return url;
		}
		return null;
	}

	/**
	 * The old cache file is deleted before the rename, so between the two calls no cache file
	 * exists; either step failing throws IOException.
	 */
	private void renameFile(File srcFile, File destFile) throws IOException {
		if (destFile.exists()) {
			if (!destFile.delete())
				throw new IOException("can not delete old cache file " + destFile);
		}
		// try renaming
		if (!srcFile.renameTo(destFile))
			throw new IOException("can not rename new data file to cache file " + destFile);
	}

	// rethrows the given exception unchanged, even if it is a checked exception
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased and never checked, so a checked exception escapes without being
		// declared by the caller.
		throw (T) thrown;
	}
}
