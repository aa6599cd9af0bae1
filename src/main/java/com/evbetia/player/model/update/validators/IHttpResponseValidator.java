/*
 * Each check rejects the download by throwing an IOException, such as InvalidResponseException,
 * whose retry flag tells the loader whether to try again.
 */
package com.evbetia.player.model.update.validators;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Checks a download at three stages: before connecting, once the response headers are in, and
 * on the complete temporary file before it replaces the cached copy.
 */
public interface IHttpResponseValidator {

    void validateBeforeConnect(String cacheName, String sizeCacheName) throws IOException;

    void validateAfterConnect(HttpURLConnection connection, String cacheName, String sizeCacheName) throws IOException;

    void validateBeforeCommit(File tmpFile) throws IOException;
}
