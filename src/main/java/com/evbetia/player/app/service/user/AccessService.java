/*
 * Builds per-request fetch credentials: a hex timestamp, a hex random nonce and a signature over
 * both plus the context's fetch key. createFetchParams makes a fresh triple on every call. The
 * other methods differ only in where they put it: a query string, a header map, or request
 * properties on an HttpURLConnection, with an optional creative key added after the three values.
 */
package com.evbetia.player.app.service.user;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.time.TimeProvider;

import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

public class AccessService implements IAccessService {
    /**
     * One SecureRandom shared by all instances supplies every nonce.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    IAppContext appContext;

    public AccessService(IAppContext context) {
        this.appContext = context;
    }

    public static class FetchParams {
        public final String sig;
        public final String ts;
        public final String rd;

        public FetchParams(String sig, String ts, String rd) {
            this.sig = sig;
            this.ts = ts;
            this.rd = rd;
        }
    }

    public FetchParams createFetchParams() {
        String ts = Long.toHexString(TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime());
        // Masking clears the sign bit, so the nonce lies in 0..Long.MAX_VALUE and its hex form has
        // at most 16 digits, the first below 8.
        String rd = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);


        int[] key = this.appContext.getEnvSeed();

        // The MD5 covers ts, fetch key and rd joined with no separators, in that order, encoded
        // with the platform default charset; changing the order or the encoding changes every
        // signature.
        byte[] sigBin = DigestUtils.md5((ts + this.appContext.getFetchKey(key) + rd).getBytes());
        // Stripping '+', '/' and '=' leaves only letters and digits, so sig can go into a query
        // string unescaped; for example, the 24-character Base64 of the 16-byte digest loses its
        // trailing "==".
        String sig = Strings.base64(sigBin).replaceAll("[\\+=\\/]+", "");

        return new FetchParams(sig, ts, rd);
    }

    public String getFetchParams() {
        FetchParams params = createFetchParams();
        return new StringBuilder()
                .append("_nc_ftoken=").append(params.sig).append("&")
                .append("_nc_fts=").append(params.ts).append("&")
                .append("_nc_frd=").append(params.rd).toString();
    }

    public String getFetchParams(String creativeKey) {
        return getFetchParams() + "&creative=" + creativeKey;
    }

    /**
     * A null map is replaced by a new HashMap; otherwise the caller's map is changed in place,
     * existing nc-* entries are overwritten, and that same map is returned.
     */
    public Map<String, String> getFetchHeaders(Map<String, String> headers) {
        FetchParams params = createFetchParams();


        if (headers == null) {
            headers = new HashMap<String, String>();
        }

        headers.put("nc-ftoken", params.sig);
        headers.put("nc-fts", params.ts);
        headers.put("nc-frd", params.rd);

        return headers;
    }

    public Map<String, String> getFetchHeaders(String creativeKey, Map<String, String> headers) {
        Map<String, String> fetchHeaders = getFetchHeaders(headers);
        fetchHeaders.put("nc-creative", creativeKey);
        return fetchHeaders;
    }

    public void setFetchHeaders(HttpURLConnection connection) {
        FetchParams params = createFetchParams();

        // addRequestProperty adds rather than replaces, so a second call on the same connection
        // sends each header twice with different values.
        connection.addRequestProperty("nc-ftoken", params.sig);
        connection.addRequestProperty("nc-fts", params.ts);
        connection.addRequestProperty("nc-frd", params.rd);
    }

    public void setFetchHeaders(String creativeKey, HttpURLConnection connection) {
        setFetchHeaders(connection);
        connection.addRequestProperty("nc-creative", creativeKey);
    }
}
