/*
 * Stand-in for Zoho's security framework's SecurityUtil (vendor inter-service signing, not available here). sign()
 * gives the ISC signature of this service: the current time signed with HMAC-SHA256 under the key that the system
 * property iam.isc.signing.key holds; without a key nothing can be signed.
 */
package com.adventnet.iam.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SecurityUtil {

	public static final String SIGNING_KEY_PROPERTY = "iam.isc.signing.key";

	private SecurityUtil() {
	}

	public static String sign() throws GeneralSecurityException {
		String key = System.getProperty(SIGNING_KEY_PROPERTY);
		if (key == null) {
			throw new GeneralSecurityException("No ISC signing key configured (" + SIGNING_KEY_PROPERTY + ")");
		}
		String time = String.valueOf(System.currentTimeMillis());
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return time + "-" + Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(time.getBytes(StandardCharsets.UTF_8)));
	}
}
