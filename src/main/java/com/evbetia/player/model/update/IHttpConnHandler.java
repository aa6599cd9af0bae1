/*
 * Both hooks may throw IOException, and each call receives the connection it works on, so the
 * interface itself holds no per-request state.
 */
package com.evbetia.player.model.update;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Hooks into an HTTP request: initConnection runs before connect (request headers, method, body),
 * onResponse runs once a successful response has arrived (response headers).
 */
public interface IHttpConnHandler {

    void initConnection(HttpURLConnection connection) throws IOException;

    /** @return True, if the handler took something from the response. */
    boolean onResponse(HttpURLConnection connection) throws IOException;
}
