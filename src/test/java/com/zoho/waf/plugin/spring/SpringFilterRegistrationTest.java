/*
 * Copies six example configuration files into a temporary directory and points the waf.conf.dir
 * system property at them. It then starts the example Spring Boot shop on a free loopback port.
 * Real requests check the filter's verdicts, and SpringUtil must list the app's mappings as XML.
 */
package com.zoho.waf.plugin.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.waf.example.ShopApplication;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

/** The example Spring Boot shop (examples/waf/spring): WAFFilter registered by SpringFilterRegistration judges its requests. */
class SpringFilterRegistrationTest {

	@TempDir
	static Path dir;

	@Test
	void filterJudgesTheAppsRequestsAndItsMappingsAreListed() throws Exception {
		// Creating conf/apis also creates conf, so each Files.copy target, apis/shop.xml included,
		// has an existing parent; without it the copy throws.
		Path conf = Files.createDirectories(dir.resolve("conf/apis"));
		for (String file : new String[] { "waf.properties", "portal.xml", "app.xml", "apiProtection.xml", "policy.xml", "apis/shop.xml" }) {
			Files.copy(Path.of("examples/waf/conf", file), dir.resolve("conf").resolve(file));
		}
		// Set before the app starts so the filter finds this copy; the property stays set for the
		// rest of the JVM.
		System.setProperty("waf.conf.dir", dir.resolve("conf").toString());
		try (ConfigurableApplicationContext app = ShopApplication.start("--server.port=0", "--server.address=127.0.0.1")) {
			// server.port=0 binds a free port, so the real one is read back from the running web
			// server.
			String base = "http://127.0.0.1:" + ((WebServerApplicationContext) app).getWebServer().getPort();
			HttpClient client = HttpClient.newHttpClient();
			HttpResponse<String> search = client.send(HttpRequest.newBuilder(URI.create(base + "/search?q=shoes&page=2")).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(200, search.statusCode());
			assertEquals("Results for shoes, page 2", search.body());
			assertEquals(400, client.send(HttpRequest.newBuilder(URI.create(base + "/search?q=shoes&page=500")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
			assertEquals(404, client.send(HttpRequest.newBuilder(URI.create(base + "/admin")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());

			String apis = SpringUtil.getAllAPIsInXML();
			// The listing must include the GET /search mapping together with its q parameter.
			assertTrue(apis.contains("path=\"/search\"") && apis.contains("method=\"GET\"") && apis.contains("<param name=\"q\"/>"), apis);
		}
	}
}
