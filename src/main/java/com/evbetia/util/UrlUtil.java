/*
 * Splits a URL's query string into a map of decoded keys and values, kept in the order keys first
 * appear.
 */
package com.evbetia.util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlUtil {
    public static Map<String, String> parseQuery(String url) throws MalformedURLException {
        return parseQuery(new URL(url));
    }

    public static Map<String, String> parseQuery(URL url) {
        Map<String, String> queryPairs = new LinkedHashMap<>();
        // A URL with no query gives an empty map.
        String query = url.getQuery();
        if (query == null) {
            return queryPairs;
        }
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            // Only the first '=' splits: "a=b=c" gives key a and value b=c, while "flag" gives
            // value "". A repeated key keeps its first position but takes its last value.
            int idx = pair.indexOf("=");
            try {
                String key = idx < 0 ? pair : pair.substring(0, idx);
                String value = idx < 0 ? "" : pair.substring(idx + 1);
                // URLDecoder also turns '+' into a space.
                queryPairs.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        return queryPairs;
    }
}
