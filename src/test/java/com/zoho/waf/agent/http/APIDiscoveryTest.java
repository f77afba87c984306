/*
 * Copies the example configuration, switches the app from API security to API discovery and
 * deletes its API file, then sends requests through the interceptor and checks what the agent
 * learned. Three requests to /users/N teach one API with a path parameter, which then answers
 * lookups for other ids, and its data tags the contact value as an email.
 */
package com.zoho.waf.agent.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.waf.agent.WAFContextManager;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.util.format.FormatFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

/** The example app with API discovery on in place of API security and no configured APIs: APIs are learned, not refused. */
class APIDiscoveryTest {

	@TempDir
	static Path dir;

	@Test
	void pathParamsAreLearnedAndPIIValuesTagged() throws Exception {
		Path conf = ExampleAgent.copyConfiguration(dir.resolve("conf"));
		// Swapping the quoted name turns API_SECURITY into API_DISCOVERY in app.xml.
		ExampleAgent.replace(conf, "app.xml", "\"API_SECURITY\"", "\"API_DISCOVERY\"");
		// no configured APIs: every API is learned
		Files.delete(conf.resolve("apis/shop.xml"));
		WAFHttpAPIInterceptor interceptor = ExampleAgent.boot(conf);

		// Three ids that differ only in the last segment; each request's context is cleared before
		// the next.
		for (String uri : new String[] { "/users/1", "/users/2", "/users/3" }) {
			interceptor.interceptBefore(TestAPIRequest.of("127.0.0.1", "GET", uri, "contact", "ann@shop.example"));
			WAFContextManager.getInstance().clear();
		}
		WAFAppHttpAPI learned = (WAFAppHttpAPI) WAFAgentProxy.getInstance().getWAFApp().getAppAPIConfiguration()
				.getProtocolConfiguration(APIDefinition.PROTOCOL.HTTP).getAPI(TestAPIRequest.of("127.0.0.1", "GET", "/users/42"));
		assertNotNull(learned);
		// Ids 42 and 7 were never requested, yet both resolve to the same learned API.
		assertEquals(learned, WAFAgentProxy.getInstance().getWAFApp().getAppAPIConfiguration()
				.getProtocolConfiguration(APIDefinition.PROTOCOL.HTTP).getAPI(TestAPIRequest.of("127.0.0.1", "GET", "/users/7")));
		String data = learned.getData(FormatFactory.JSON).getOriginal().toString();
		// The learned data names the contact parameter and tags its value as an email.
		assertTrue(data.contains("contact") && data.contains("email"), data);
	}
}
