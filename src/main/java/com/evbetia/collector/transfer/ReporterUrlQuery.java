/*
 * Builds and checks a signed query for reporter requests: an MD5 token is computed over a random
 * salt, the reporter id and APP_KEY, and validation recomputes the same formula from the received
 * values.
 */
package com.evbetia.collector.transfer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Generate query part of reporter url
 */
public class ReporterUrlQuery {
	public static final String APP_KEY = "APP_KEY_PLACEHOLDER";

	private static final SecureRandom RANDOM = new SecureRandom();

	public static void toQueryString(String reporterId, StringBuilder urlBuilder) {
		// Produces rid=<id>&tk=<32 hex chars>&s=<salt>; the "?" or any prefix must already be in
		// urlBuilder.
		urlBuilder.append("rid=").append(reporterId);
		// salt as hex string of a random double
		String slt = Double.toHexString(RANDOM.nextDouble());
		// "tk" = MD5(s + rid + APP_KEY)
		String token = DigestUtils.md5Hex(slt + reporterId + APP_KEY);
		urlBuilder.append("&tk=").append(token).append("&s=").append(slt);
	}

	public static boolean vlidateRequest(String reporterId, String token, String slt) {
		// "tk" = MD5(s + rid + APP_KEY)
		String expectedToken = DigestUtils.md5Hex(slt + reporterId + APP_KEY);
		// MessageDigest.isEqual compares every byte rather than stopping at the first mismatch.
		return MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8),
				expectedToken.getBytes(StandardCharsets.UTF_8));
	}
}
