/*
 * Assembles an OAuth 1.0 Authorization header in stages. It gathers the oauth parameters and
 * merges them with the URL's query parameters into one sorted, encoded parameter string. It builds
 * the signature base string from the method, the normalized base URL and that string, and has
 * signer sign it. The signature is then appended, and the oauth parameters alone are written,
 * encoded and quoted, in insertion order. signer must be set before a call; tk and version are
 * optional.
 */
package com.evbetia.player.util.oauth;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.time.TimeProvider;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Builds an OAuth 1.0 "Authorization" header for a GET request (RFC 5849, HMAC-SHA1).
 * tk is the access token, ck the consumer key, cd the token's client data (not sent),
 * version the oauth_version and signer the request signer.
 */
public class OAuthBuilder {

    private static final SecureRandom NONCE_RANDOM = new SecureRandom();

    public final IAppContext appContext;

    public String tk;
    public StringBuilder cd;
    public String version;
    public StringBuilder ck;
    public OAuthSigner signer;

    public OAuthBuilder(IAppContext appContext) {
        this.appContext = appContext;
    }

    public String buildAuthorizationHeader(String url) throws Exception {
        return buildAuthorizationHeader("GET", url);
    }

    public String buildAuthorizationHeader(String method, String url) throws Exception {
        URI uri = new URI(url);
        // The timestamp is in whole seconds.
        String timestamp = Long.toString(TimeProvider.serverCurrentTimeMillis() / 1000L);
        // Random bits are joined with the nano clock, so each call gets a fresh nonce.
        String nonce = Long.toHexString(NONCE_RANDOM.nextLong()) + Long.toHexString(System.nanoTime());

        List<String[]> oauthParams = new ArrayList<>();
        // A null ck sends an empty consumer key.
        oauthParams.add(new String[]{"oauth_consumer_key", ck == null ? "" : ck.toString()});
        oauthParams.add(new String[]{"oauth_nonce", nonce});
        oauthParams.add(new String[]{"oauth_signature_method", signer.getSignatureMethod()});
        oauthParams.add(new String[]{"oauth_timestamp", timestamp});
        if (tk != null) {
            oauthParams.add(new String[]{"oauth_token", tk});
        }
        if (version != null) {
            oauthParams.add(new String[]{"oauth_version", version});
        }

        // signature base: method & base url & sorted, encoded oauth and query parameters
        List<String> encodedParams = new ArrayList<>();
        for (String[] p : oauthParams) {
            encodedParams.add(percentEncode(p[0]) + "=" + percentEncode(p[1]));
        }
        String rawQuery = uri.getRawQuery();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                // Query parts are decoded and then encoded again, so the signature sees one
                // encoding: "q=a+b" signs as "q=a%20b". A name without "=" gets an empty value.
                String name = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, "UTF-8");
                String value = eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), "UTF-8") : "";
                encodedParams.add(percentEncode(name) + "=" + percentEncode(value));
            }
        }
        // Sorting compares whole "name=value" strings.
        Collections.sort(encodedParams);
        StringBuilder paramString = new StringBuilder();
        for (String p : encodedParams) {
            if (paramString.length() > 0) {
                paramString.append('&');
            }
            paramString.append(p);
        }
        String scheme = uri.getScheme().toLowerCase(Locale.US);
        String host = uri.getHost().toLowerCase(Locale.US);
        int port = uri.getPort();
        // Default ports are left out of the base URL, so https on 443 and http on 80 show no port,
        // while 8080 stays as ":8080". The query never enters the base URL.
        boolean defaultPort = port == -1 || ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
        String baseUrl = scheme + "://" + host + (defaultPort ? "" : ":" + port) + (uri.getRawPath() == null ? "" : uri.getRawPath());
        // The parameter string is encoded once more as a whole, so each "=" in it becomes "%3D"
        // and each "%" becomes "%25".
        String baseString = method.toUpperCase(Locale.US) + "&" + percentEncode(baseUrl) + "&" + percentEncode(paramString.toString());

        // Added only after signing, so the signature never covers itself.
        oauthParams.add(new String[]{"oauth_signature", signer.sign(baseString)});

        StringBuilder header = new StringBuilder("OAuth ");
        for (int i = 0; i < oauthParams.size(); i++) {
            if (i > 0) {
                header.append(", ");
            }
            header.append(percentEncode(oauthParams.get(i)[0])).append("=\"")
                    .append(percentEncode(oauthParams.get(i)[1])).append('"');
        }
        return header.toString();
    }

    /**
     * RFC 3986 percent encoding (unreserved characters stay).
     */
    public static String percentEncode(String value) {
        try {
            // URLEncoder encodes for HTML forms, so its output is adjusted: a space comes out as
            // "+" and becomes "%20", "*" becomes "%2A", and "%7E" goes back to "~". A literal "+"
            // was already "%2B" and is left alone. For example, "a b*~" gives "a%20b%2A~".
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name())
                    .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (Exception e) {
            // Any failure, a null value included, is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
