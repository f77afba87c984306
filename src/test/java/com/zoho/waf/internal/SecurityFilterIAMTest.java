/*
 * Starts a WAFServer with the example's server data. An authentication protection named iam-login,
 * which requires zoho_iam, is added and attached to the first API. The example webapp then runs on
 * Tomcat with SecurityFilter in REMOTE mode against that server. One test checks that /search
 * answers 401 until a user is signed in through IAMUtil and again after sign-out. The other
 * follows, through the logged messages of WAFAgentV0 and ActionRule, how action rules are mapped
 * to server APIs as delta syncs delete and add the API.
 */
package com.zoho.waf.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.security.ActionRule;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFAppDataFetcher;
import com.zoho.waf.agent.WAFDeltaDataSync;
import com.zoho.waf.agent.http.ExampleAgent;
import com.zoho.waf.agent.http.LoggedMessages;
import com.zoho.waf.agent.store.WAFLocalCacheStore;
import com.zoho.waf.util.format.JSONDataFormat;
import com.zoho.wafserver.WAFServer;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.FileInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

/**
 * SecurityFilter with its configuration from the WAF server stand-in and the older security framework's bridge on:
 * the URL rules of the example's security XML are mapped to the server's APIs and follow their sync,
 * and an API that requires IAM authentication passes only when IAM has signed a user in.
 */
class SecurityFilterIAMTest {

	@TempDir
	static Path dir;

	static WAFServer server;
	static Tomcat tomcat;
	static String base;
	static String serverHost;
	static JSONObject search;
	/**
	 * Created when the class initializes, so it keeps the messages written while the filter starts
	 * as well as those of later syncs.
	 */
	static final LoggedMessages LOGGED = new LoggedMessages(WAFAgentV0.class, ActionRule.class);

	@BeforeAll
	static void start() throws Exception {
		JSONObject data = new JSONObject(Files.readString(Path.of("examples/waf/remote/server-data.json")));
		JSONObject app = data.getJSONObject("APP");
		app.getJSONArray("API_PROTECTION").put(new JSONObject().put("NAME", "iam-login").put("TYPE", "authentication").put("AUTH_MODE", "required")
				.put("AUTHENTICATION_PROVIDER", "zoho_iam"));
		// The first API object is kept in search so that sync can post it back to the server.
		search = app.getJSONArray("APP_HTTP_API").getJSONObject(0).put("AUTHENTICATION", "iam-login");
		// the reports to the server are another test's
		app.put("CONFIGURATION", new JSONArray().put(new JSONObject().put("NAME", "API_SECURITY").put("VALUE", "true")));
		// start returns the port used to build the server URL.
		server = new WAFServer(0, data, null);
		serverHost = "http://127.0.0.1:" + server.start();

		Properties remote = new Properties();
		try (FileInputStream in = new FileInputStream("examples/waf/remote/waf.properties")) {
			remote.load(in);
		}
		Path webapp = ExampleAgent.copy(Path.of("examples/waf/webapp"), dir.resolve("webapp"));
		ExampleAgent.replace(webapp, "WEB-INF/web.xml", "com.zoho.waf.plugin.servlet.WAFFilter", SecurityFilter.class.getName());
		// Switches the web.xml from LOCAL to REMOTE and adds, as init parameters, the server URL,
		// a cache directory and the private key from the example's remote properties.
		ExampleAgent.replace(webapp, "WEB-INF/web.xml", "<param-value>LOCAL</param-value></init-param>", "<param-value>REMOTE</param-value></init-param>"
				+ param("waf.server.host", serverHost) + param("waf.config.cache", dir.resolve("cache").toString())
				+ param("waf.agent.authenticator.systemauth.intradc.privatekey", remote.getProperty("waf.agent.authenticator.systemauth.intradc.privatekey")));
		tomcat = ExampleAgent.startTomcat(webapp, dir.resolve("tomcat"));
		base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
	}

	static String param(String name, String value) {
		// Values are concatenated into the XML without escaping.
		return "<init-param><param-name>" + name + "</param-name><param-value>" + value + "</param-value></init-param>";
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		server.stop();
	}

	static int status() throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/search?q=shoes")).header("X-Forwarded-For", "203.0.113.5").build(),
				HttpResponse.BodyHandlers.discarding()).statusCode();
	}

	@Test
	void apiRequiringAuthenticationPassesOnlyForASignedInUser() throws Exception {
		assertEquals(401, status());
		// Sign-out in finally keeps a failed assertion from leaving the user signed in for the
		// final 401 check.
		IAMUtil.signIn(new User(42, "ann@shop.example", 1700000000000L, 7), "ticket-of-ann");
		try {
			assertEquals(200, status());
		} finally {
			IAMUtil.signOut();
		}
		assertEquals(401, status());
	}

	static void sync(String key) throws Exception {
		// Posts a delta for the search API under the given key to the server's admin endpoint,
		// then runs one sync round in the test's thread.
		HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(serverHost + "/admin/delta"))
				.POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("key", key).put("data", new JSONArray().put(search)).toString())).build(),
				HttpResponse.BodyHandlers.discarding());
		// what the agent's data sync task does every 5 minutes
		WAFAgentProxy proxy = WAFAgentProxy.getInstance();
		// Fetches the app data from the server and applies its sync_data children through the
		// local cache store.
		new WAFDeltaDataSync(proxy, new WAFLocalCacheStore(proxy)).updateData(new JSONDataFormat(new WAFAppDataFetcher(proxy).fetchData()).getAllChildAsFormat("sync_data"));
	}

	@Test
	void urlRulesOfTheSecurityXMLFollowTheServersAPIs() throws Exception {
		// Startup has already logged the mapping of the security XML's GET /search rule to an API.
		assertTrue(LOGGED.messages.stream().anyMatch(line -> line.startsWith("APIs are mappend to ActionRules") && line.contains("Path : \"/search\" Method :\"GET\"")), LOGGED.messages.toString());
		LOGGED.messages.clear();
		sync("API_DELETE");
		// Each sync adds one line: after API_DELETE the rule has no WAF API, and after API_ADD it
		// is mapped to search again.
		assertEquals(List.of("Action rule GET /search has the WAF API null"), List.copyOf(LOGGED.messages));
		sync("API_ADD");
		assertEquals(List.of("Action rule GET /search has the WAF API null", "Action rule GET /search has the WAF API search"), List.copyOf(LOGGED.messages));
	}
}
