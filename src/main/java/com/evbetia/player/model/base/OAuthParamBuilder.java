/*
 * Turns an encoded OAuth token into either an OAuth authorization header or an access_token query
 * parameter. At construction, config entries chosen by the keys are decrypted into CidData objects
 * holding a consumer key, a consumer secret and a token key. Each incoming token is matched to one
 * entry by its last two characters, falling back to probing every entry. The matched token key
 * decodes the token into client data plus an access key and secret, which feed OAuthBuilder and
 * OAuthSigner.
 */
package com.evbetia.player.model.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.SparseArray;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.oauth.OAuthBuilder;
import com.evbetia.player.util.oauth.OAuthSigner;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

public class OAuthParamBuilder {

	final public static String WWW_AUTH_PARAM = "access_token";
	final public static String WWW_AUTH_RESP = "Authorization";

	/**
	 * Decoded tokens must be 11 to 16 alphanumerics, an underscore, then 20 to 512 characters from
	 * the allowed set.
	 */
	private static final Pattern tokenValidatePattern = Pattern
			.compile("\\p{Alnum}{11,16}_[\\p{Alnum}.@_\\-+]{20,512}");

	/**
	 * When set, holds MD5 hex digests of consumer key, consumer secret and token key concatenated;
	 * a probe whose digest is absent is rejected.
	 */
	Set<String> valcid = null;

	public OAuthParamBuilder(IAppContext appContext, int[] keys, String[] valKeys) {
		this.appContext = appContext;
		this.keys = keys;
		if (valKeys != null) {
			valcid = new HashSet<String>(Arrays.asList(valKeys));
		}
		initSeed();
	}

	int[] keys;

	/**
	 * Keyed by two characters packed into an int: addCidPx uses the first two characters of the
	 * config entry, getCidData the last two of the token.
	 */
	SparseArray<CidData> cids = new SparseArray<>(); // store good codes

	private final int cidIdx(String cid) {
		// Packs the last character into the high 16 bits and the second-to-last into the low 16
		// bits; a token shorter than two characters throws.
		return (((int) cid.charAt(cid.length() - 1)) << 16)
				| (cid.charAt(cid.length() - 2));
	}

	private void addCidPx(String cid) {
		cids.put((int) cid.charAt(0) | (int) cid.charAt(1) << 16, new CidData(
				cid));
	}

	private IAppContext appContext;
	
	private void initSeed() {
		 for (int key : keys) {
		 // Bits 24 to 27 of each key give a one-based id, so 0x03000000 selects getConfBin(2).
		 int id = (((key) >> 24) & 0x0f);
		 addCidPx(appContext.getConfBin(id-1));
		 }
	}
	private CidData probeCidData(CidData probe, String oauthData) {
		if (probe == null) {
			return null;
		}
		try {
			String decoded = Strings.cdecode(probe.tokenKey, oauthData)
					.toString();
			if (decoded.indexOf("_") < 8) {
				return null;
			}
			if (!tokenValidatePattern.matcher(decoded).matches()) {
				return null;
			}

			if (valcid != null) {
				String key = probe.consumerKey + probe.consumerSecret
						+ probe.tokenKey;
				if (!valcid.contains(DigestUtils.md5Hex(key))) {
					AppContext.logger().error(this, "cid data mismatch");
					return null;
				}
			}
			return probe;
		} catch (Exception e) {
			return null;
		}

	}

	private CidData getCidData(String oauth) {
		// decode token
		String oauthData = oauth.substring(0, oauth.length() - 2);
		CidData cidData = probeCidData(cids.get(cidIdx(oauth)), oauthData);
		if (cidData == null) {
			AppContext.logger().warn(this, "key is not indexed and was found by probe");
			Object[] cidValues = cids.getValues();
			for (int i = 0; i < cids.size() && cidData == null; i++) {
				cidData = probeCidData((CidData)cidValues[i], oauthData);
			}
			if (cidData == null) {
				throw new RuntimeException("no cid data found for oauth");
			}
			// Caches the probed entry under this token's index so the next token with the same
			// suffix is found directly.
			cids.append(cidIdx(oauth), cidData);
		}
		return cidData;
	}

	public final class CidData {
		String consumerKey;
		String consumerSecret;
		String tokenKey;

		public CidData(String key) {
			try {
				// build DES seed
				int[] env = appContext.getEnvSeed();
				String algorithm = new String(new byte[] { 68, 69, 83 });
				// Key material is the environment seed bytes followed by the first three
				// characters of the entry; its MD5 digest becomes the key spec, and the rest of
				// the entry is Base64 ciphertext.
				byte[] bkey = new byte[env.length + 3];
				for (int i = 0; i < env.length; i++) {
					bkey[i] = (byte) env[i];
				}
				bkey[env.length] = (byte) key.charAt(0);
				bkey[env.length + 1] = (byte) key.charAt(1);
				bkey[env.length + 2] = (byte) key.charAt(2);
				byte[] digest = MessageDigest.getInstance("MD5").digest(bkey);
				DESKeySpec keySpec = new DESKeySpec(digest);
				SecretKeyFactory keyFactory = SecretKeyFactory
						.getInstance(algorithm);
				SecretKey skey = keyFactory.generateSecret(keySpec);
				Cipher cipher = Cipher.getInstance(algorithm);
				cipher.init(Cipher.DECRYPT_MODE, skey);
				byte[] encrypted = Strings.base64Decode(key.substring(3));
				String plain = new String(cipher.doFinal(encrypted));
				// The plaintext is split at fixed offsets: 25 characters of consumer key, 50 of
				// consumer secret, and the rest is the token key; shorter plaintext throws.
				consumerKey = plain.substring(0, 25);
				consumerSecret = plain.substring(25, 75);
				tokenKey = plain.substring(75);
			} catch (Throwable ex) {
				throw new RuntimeException("unexpected error", ex);
			}
		}
	}

	public static final class TkData {
		StringBuilder accessKey = new StringBuilder();
		StringBuilder accessSecret = new StringBuilder();

		StringBuilder consumerKey = new StringBuilder();
		StringBuilder consumerSecret = new StringBuilder();

		StringBuilder clientData = new StringBuilder();

		private TkData() {
		}
	}

	private TkData getTkData(String oauth) {
		CidData cidData = getCidData(oauth);
		TkData tkData = new TkData();
		tkData.consumerKey.append(cidData.consumerKey);
		tkData.consumerSecret.append(cidData.consumerSecret);

		String tokenData = Strings.cdecode(cidData.tokenKey,
				oauth.substring(0, oauth.length() - 2)).toString();
		// For example, a decoded "client12_KEYSECRET03" has its underscore at 8, access part
		// "KEYSECRET" and length 0x03, giving access key "KEY", secret "SECRET" and client data
		// "client"; the two characters just before the underscore are dropped.
		int tkIdx = tokenData.indexOf('_');
		String accessToken = tokenData.substring(tkIdx + 1,
				tokenData.length() - 2);
		int accessLen = Integer.parseInt(
				tokenData.substring(tokenData.length() - 2), 16);

		tkData.accessKey.append(accessToken.substring(0, accessLen));
		tkData.accessSecret.append(accessToken.substring(accessLen));

		tkData.clientData.append(tokenData.substring(0, tkIdx - 2));
		return tkData;
	}

	public String buildOAuthHeader(String url, String oauthToken)
			throws Exception {
		final TkData token = getTkData(oauthToken);
		OAuthBuilder authBuilder = new OAuthBuilder(appContext);
		authBuilder.tk = token.accessKey.toString();
		authBuilder.cd = token.clientData;
		authBuilder.version = "1.0";
		final String sk = token.consumerSecret.toString();
		authBuilder.ck = token.consumerKey;
		OAuthSigner signer = new OAuthSigner() {
			{
				cs = sk;
				ts = token.accessSecret.toString();
			}
		};
		authBuilder.signer = signer;
		return authBuilder.buildAuthorizationHeader(url);
	}

	public String getOauthParameters(String oauthToken) {
		final TkData token = getTkData(oauthToken);
		// Produces "access_token=" followed by the access key; the access secret is not included.
		token.accessKey.insert(0, WWW_AUTH_PARAM);
		token.accessKey.insert(WWW_AUTH_PARAM.length(), "=");
		return token.accessKey.toString();
	}
}
