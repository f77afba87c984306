/*
 * Starts a local WAF server from examples/waf/remote/server-data.json and points the TIP agent at
 * it through system properties. It then waits for the indicator files to load before checking
 * lookups. After init, the wait loop polls isIndicatorInitialized for six indicator kinds every
 * 100 ms, for at most 100 tries, which is about ten seconds. The loop ends without failing, so a
 * slow download shows up as failed lookups in the test. IP, domain and URL lookups return details
 * for a listed indicator and the shared EMPTY_INDICATOR_DETAILS for a miss; Tor lookups return a
 * boolean.
 */
package com.zoho.waf.agent.tip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.wafserver.WAFServer;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The TIP agent downloads its indicator files from the stand-in's TIP service and looks indicators up in them. */
class TIPAgentTest {

	/**
	 * Set as user.home below, so whatever the agent writes under the home directory lands here.
	 */
	@TempDir
	static Path home;

	static WAFServer server;

	@BeforeAll
	static void download() throws Exception {
		server = new WAFServer(0, new JSONObject(Files.readString(Path.of("examples/waf/remote/server-data.json"))), null);
		// Set before init, so the agent downloads from this server with this home directory and
		// signing key.
		System.setProperty("waf.tip.server.host", "http://127.0.0.1:" + server.start());
		System.setProperty("user.home", home.toString());
		System.setProperty(SecurityUtil.SIGNING_KEY_PROPERTY, "a key of this test");
		// includeCertIn comes before init; both the wait loop and the test expect CERT_IN_IPV4 to
		// be initialised.
		TIPAgent.includeCertIn();
		TIPAgent.init();
		for (int wait = 0; wait < 100 && !(TIPAgent.isIndicatorInitialized(Indicators.IPV4) && TIPAgent.isIndicatorInitialized(Indicators.IPV6) && TIPAgent.isIndicatorInitialized(Indicators.URL) && TIPAgent.isIndicatorInitialized(Indicators.TOR_IPV4) && TIPAgent.isIndicatorInitialized(Indicators.TOR_IPV6) && TIPAgent.isIndicatorInitialized(Indicators.CERT_IN_IPV4)); wait++) {
			TimeUnit.MILLISECONDS.sleep(100);
		}
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	@Test
	void indicatorsInTheFilesAreFoundAndOthersMissed() throws Exception {
		// A listed IP returns its score and categories; an unlisted one returns the shared empty
		// details, which is checked by identity.
		IndicatorDetails ip = TIPAgent.searchIP("198.51.100.66");
		assertEquals(90, ip.getConfidenceScore());
		assertEquals(List.of(IndicatorCategory.MALICIOUS), ip.getIndicatorCategories());
		assertEquals(List.of(IndicatorCategory.BOT), TIPAgent.searchIP("203.0.113.200").getIndicatorCategories());
		assertSame(IndicatorDetails.EMPTY_INDICATOR_DETAILS, TIPAgent.searchIP("198.51.100.67"));
		assertEquals(80, TIPAgent.searchIP("2001:db8::66").getConfidenceScore());

		assertEquals(List.of(IndicatorCategory.PHISHING), TIPAgent.searchDomain("malware.example").getIndicatorCategories());
		assertSame(IndicatorDetails.EMPTY_INDICATOR_DETAILS, TIPAgent.searchDomain("shop.example"));
		// URLs match whole: /payload is listed, so /other on the same host misses.
		assertTrue(TIPAgent.searchUrl("http://malware.example/payload").getConfidenceScore() == 85);
		assertSame(IndicatorDetails.EMPTY_INDICATOR_DETAILS, TIPAgent.searchUrl("http://malware.example/other"));

		// Tor lookups answer true or false for IPv4 and IPv6 alike.
		assertTrue(TIPAgent.searchTorIP("198.51.100.99") && TIPAgent.searchTorIP("2001:db8::99"));
		assertFalse(TIPAgent.searchTorIP("198.51.100.98") || TIPAgent.searchTorIP("2001:db8::98"));
		assertTrue(TIPAgent.isIndicatorInitialized(Indicators.CERT_IN_IPV4));
	}
}
