/*
 * Computes OAuth 1.0 signatures: sign() builds the HMAC key from the two secrets and returns the
 * Base64 text of the HMAC-SHA1 over the given base string.
 */
package com.evbetia.player.util.oauth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OAuth 1.0 HMAC-SHA1 signer: cs is the consumer secret, ts the token secret.
 */
public class OAuthSigner {

    public static final String METHOD = "HMAC-SHA1";

    public String cs;
    public String ts;

    public String getSignatureMethod() {
        return METHOD;
    }

    /**
     * base64(HMAC-SHA1(key = enc(cs) + "&" + enc(ts), baseString)).
     */
    public String sign(String baseString) throws Exception {
        // A null secret counts as empty, so the key always has the "&" separator, even when only
        // the consumer secret is set.
        String key = OAuthBuilder.percentEncode(cs == null ? "" : cs) + "&"
                + OAuthBuilder.percentEncode(ts == null ? "" : ts);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        byte[] signature = mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature);
    }
}
