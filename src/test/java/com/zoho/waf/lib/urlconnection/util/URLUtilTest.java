/*
 * Checks that URLUtil.parseAndValidate refuses each bad target with its own URLConnectionErrorCode
 * and accepts a public-range HTTPS address. The refused targets are loopback, private and IPv6
 * loopback hosts, a dotless name, a file URL and unparsable text.
 */
package com.zoho.waf.lib.urlconnection.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.waf.lib.urlconnection.error.URLConnectionErrorCode;
import com.zoho.waf.lib.urlconnection.error.URLConnectionException;

import org.junit.jupiter.api.Test;

class URLUtilTest
{
	@Test
	void internalAndMalformedTargetsAreRefused()
	{
		assertRefused("http://127.0.0.1:8080/admin", false, URLConnectionErrorCode.INTERNAL_HOST_ACCESS_DENIED);
		assertRefused("http://192.168.1.20/", false, URLConnectionErrorCode.INTERNAL_HOST_ACCESS_DENIED);
		// Even with allowInternalHost set to true, the IPv6 loopback address is expected to be
		// refused as internal host access.
		assertRefused("http://[::1]/", true, URLConnectionErrorCode.INTERNAL_HOST_ACCESS_DENIED);
		// A single-label host with no dot fails as an invalid domain name, not as an internal
		// host.
		assertRefused("http://intranet/", false, URLConnectionErrorCode.INVALID_DOMAIN_NAME);
		assertRefused("file:///etc/passwd", false, URLConnectionErrorCode.UNSUPPORTED_URL_PROTOCOL);
		assertRefused("http//broken", false, URLConnectionErrorCode.URL_PARSING_FAILED);

		assertDoesNotThrow(() -> URLUtil.parseAndValidate("https://203.0.113.7/report", false));
	}

	/**
	 * Requires a URLConnectionException and compares its error code, so a URL refused for the
	 * wrong reason still fails the test.
	 */
	private static void assertRefused(String url, boolean allowInternalHost, URLConnectionErrorCode expected)
	{
		URLConnectionException ex = assertThrows(URLConnectionException.class, () -> URLUtil.parseAndValidate(url, allowInternalHost));
		assertEquals(expected, ex.getErrorCode());
	}
}
