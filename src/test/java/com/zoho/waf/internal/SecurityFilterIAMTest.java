package com.zoho.waf.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.waf.agent.http.ExampleAgent;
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
import java.util.Properties;

/**
 * SecurityFilter with its configuration from the WAF server stand-in and the older security framework's bridge on:
 * an API that requires IAM authentication passes only when IAM has signed a user in.
 */
class SecurityFilterIAMTest {

	@TempDir
	static Path dir;

	static WAFServer server;
	static Tomcat tomcat;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		JSONObject data = new JSONObject(Files.readString(Path.of("examples/waf/remote/server-data.json")));
		JSONObject app = data.getJSONObject("APP");
		app.getJSONArray("API_PROTECTION").put(new JSONObject().put("NAME", "iam-login").put("TYPE", "authentication").put("AUTH_MODE", "required")
				.put("AUTHENTICATION_PROVIDER", "zoho_iam"));
		app.getJSONArray("APP_HTTP_API").getJSONObject(0).put("AUTHENTICATION", "iam-login");
		// the reports to the server are another test's
		app.put("CONFIGURATION", new JSONArray().put(new JSONObject().put("NAME", "API_SECURITY").put("VALUE", "true")));
		server = new WAFServer(0, data, null);
		String serverHost = "http://127.0.0.1:" + server.start();

		Properties remote = new Properties();
		try (FileInputStream in = new FileInputStream("examples/waf/remote/waf.properties")) {
			remote.load(in);
		}
		Path webapp = ExampleAgent.copy(Path.of("examples/waf/webapp"), dir.resolve("webapp"));
		ExampleAgent.replace(webapp, "WEB-INF/web.xml", "com.zoho.waf.plugin.servlet.WAFFilter", SecurityFilter.class.getName());
		ExampleAgent.replace(webapp, "WEB-INF/web.xml", "<param-value>LOCAL</param-value></init-param>", "<param-value>REMOTE</param-value></init-param>"
				+ param("waf.server.host", serverHost) + param("waf.config.cache", dir.resolve("cache").toString())
				+ param("waf.agent.authenticator.systemauth.intradc.privatekey", remote.getProperty("waf.agent.authenticator.systemauth.intradc.privatekey"))
				+ param("agentv0-config-file", "security-shop.xml"));
		tomcat = ExampleAgent.startTomcat(webapp, dir.resolve("tomcat"));
		base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
	}

	static String param(String name, String value) {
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
		IAMUtil.signIn(new User(42, "ann@shop.example", 1700000000000L, 7), "ticket-of-ann");
		try {
			assertEquals(200, status());
		} finally {
			IAMUtil.signOut();
		}
		assertEquals(401, status());
	}
}
