/*
 * Parses URL query strings into ordered maps and splits a full URL into a java.net.URL plus its
 * query parameters, with optional UTF-8 form decoding. parseUrl hands the part after '?' to
 * parseRawQueryParameters, which widens the result of parseQueryParameters to Object values, and
 * UrlData.toString joins them back.
 */
package com.evbetia.player.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpUtil {

    public static Map<String, String> parseQueryParameters(String query) {
        return parseQueryParameters(query, true);
    }

    public static Map<String, String> parseQueryParameters(String query, boolean urlDecode) {
        Map<String, String> queryPairs = new LinkedHashMap<>();

        String[] pairs = query != null ? query.split("&") : new String[0];
        for (String pair : pairs) {
            if (pair != null && pair.length() > 0) {
                // Splits at the first '=', so 'a=b=c' maps 'a' to 'b=c'; a pair starting with '='
                // is dropped and one without '=' gets an empty value. A repeated key keeps its
                // first position but the last value: 'a=1&b&=x&a=2' gives {a=2, b=}.
                int idx = pair.indexOf("=");
                if (idx > 0) {
                    String key = pair.substring(0, idx);
                    // Decoding after the split keeps encoded '&' and '=' inside keys and values.
                    if (urlDecode)
                        key = HttpUtil.decodeUrl(key);
                    String value = pair.substring(idx + 1);
                    if (urlDecode)
                        value = HttpUtil.decodeUrl(value);
                    queryPairs.put(key, value);
                } else if (idx != 0) {
                    if (urlDecode)
                        pair = HttpUtil.decodeUrl(pair);
                    queryPairs.put(pair, "");
                }
            }
        }
        return queryPairs;
    }

    public static Map<String, Object> parseRawQueryParameters(String query, boolean urlDecode) {
        Map<String, Object> queryPairs = new LinkedHashMap<>();
        Map<String, String> queryParams = HttpUtil.parseQueryParameters(query, urlDecode);
        for (Map.Entry<String, String> ent : queryParams.entrySet())
            queryPairs.put(ent.getKey(), ent.getValue());
        return queryPairs;
    }

    public static UrlData parseUrl(String url, boolean urlDecode) throws MalformedURLException {
        UrlData ret = new UrlData();
        int qIndex = url.indexOf('?');
        Map<String, Object> queryParams;
        if (qIndex >= 0) {
            String query = url.substring(qIndex + 1);
            url = url.substring(0, qIndex);
            queryParams = HttpUtil.parseRawQueryParameters(query, urlDecode);
        } else
            queryParams = Collections.emptyMap();
        ret.url = new URL(url);
        ret.queryParameters = queryParams;
        return ret;
    }

    public static String decodeUrl(String url) {
        try {
            if (url != null && url.length() > 0) {
                // Form decoding turns '+' into a space; a malformed '%' escape is rethrown as an
                // unchecked RuntimeException.
                url = URLDecoder.decode(url, "UTF-8");
            }
            return url;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static String encodeUrl(String url) {
        try {
            if (url != null && url.length() > 0)
                url = URLEncoder.encode(url, "UTF-8");
            return url;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static class UrlData {
        public URL url;
        public Map<String, Object> queryParameters;

        @Override
        public String toString() {
            StringBuilder dataStr = new StringBuilder();
            dataStr.append(url);
            if (queryParameters != null && !queryParameters.isEmpty()) {
                dataStr.append("?");
                for (Map.Entry<String, Object> ent : queryParameters.entrySet()) {
                    dataStr.append(ent.getKey());
                    dataStr.append("=");
                    dataStr.append(ent.getValue());
                    dataStr.append("&");
                }
                // Values are appended as stored, without re-encoding, and the last '&' is cut off.
                dataStr.setLength(dataStr.length() - 1);
            }
            return dataStr.toString();
        }
    }
}
