package com.zoho.waf.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.waf.agent.http.ExampleAgent;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * SecurityFilter, the variant of the maker's own products, declared in the example webapp in place of WAFFilter:
 * its app has no APIs of its own (the security XML of the older framework gives them), but the example's IP rules
 * hold, and its events go to Zoho Logs.
 */
class SecurityFilterContainerTest {

	/**
	 * JUnit injects one temporary directory for the whole class, since the field is static; the
	 * copied configuration, webapp and Tomcat base all go under it.
	 */
	@TempDir
	static Path dir;

	static Tomcat tomcat;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		Path conf = ExampleAgent.copyConfiguration(dir.resolve("conf"));
		Path webapp = ExampleAgent.copy(Path.of("examples/waf/webapp"), dir.resolve("webapp"));
		// The placeholder in web.xml becomes the copied configuration directory, so the filter
		// reads this run's files.
		ExampleAgent.replace(webapp, "WEB-INF/web.xml", "@WAF_CONF@", conf.toString());
		// Only the filter class changes. The rest of the example webapp, its IP rules included,
		// stays as it is.
		ExampleAgent.replace(webapp, "WEB-INF/web.xml", "com.zoho.waf.plugin.servlet.WAFFilter", SecurityFilter.class.getName());
		tomcat = ExampleAgent.startTomcat(webapp, dir.resolve("tomcat"));
		base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	/**
	 * The client IP to judge goes in X-Forwarded-For. The body is thrown away because only the
	 * status is checked.
	 */
	static int status(String path, String forwardedFor) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path)).header("X-Forwarded-For", forwardedFor).build(),
				HttpResponse.BodyHandlers.discarding()).statusCode();
	}

	@Test
	void passesAndRefusesAndLogsItsEventsToZohoLogs() throws Exception {
		assertEquals(200, status("/search?q=shoes", "203.0.113.5"));
		assertEquals(403, status("/search?q=shoes", "198.51.100.7"));
		ZLMap event = null;
		// Events arrive asynchronously, so this polls up to 100 times at 100 ms, about 10 seconds,
		// before failing.
		for (int wait = 0; wait < 100 && event == null; wait++) {
			TimeUnit.MILLISECONDS.sleep(100);
			event = LogAPI.getLogs("event").stream().filter(logged -> "198.51.100.7".equals(logged.get("remote_ip"))).findFirst().orElse(null);
		}
		// The event itself is the failure message, so a missing or wrong event shows in the
		// report.
		assertTrue(event != null && "Non White Listed Remote IP".equals(event.get("name")) && "/search".equals(event.get("path")), String.valueOf(event));
	}
}
