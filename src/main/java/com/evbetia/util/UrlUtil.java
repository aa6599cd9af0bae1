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
        // Only the first "=" splits each pair, so values may contain "=". For duplicate keys the
        // last value wins but keeps the first key's position: "a=1&b=x%3D2&a=3" gives {a=3,
        // b=x=2}.
        String[] pairs = url.getQuery().split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            try {
                queryPairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        return queryPairs;
    }
}
