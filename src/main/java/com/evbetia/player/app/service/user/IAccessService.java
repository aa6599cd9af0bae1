/*
 * Each signing step comes in two forms, with and without a creative key. The result is produced as
 * a query string, as a header map built from the given headers, or applied directly to a
 * connection. createFetchParams returns the raw parameters.
 */
package com.evbetia.player.app.service.user;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Signs fetch requests of the content backend (signature, timestamp and random value).
 */
public interface IAccessService {
    AccessService.FetchParams createFetchParams();

    String getFetchParams();

    String getFetchParams(String creativeKey);

    Map<String, String> getFetchHeaders(Map<String, String> headers);

    Map<String, String> getFetchHeaders(String creativeKey, Map<String, String> headers);

    void setFetchHeaders(HttpURLConnection connection);

    void setFetchHeaders(String creativeKey, HttpURLConnection connection);
}
