package com.zoho.waf.agent.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.WAFAgentConfigurationImpl;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.JSONDataFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.Properties;

/**
 * Requests judged by the HTTP interceptor of an agent booted from the example configuration (examples/waf/conf).
 */
class WAFHttpAPIInterceptorTest {

	private static final WAFHttpAPIInterceptor INTERCEPTOR = new WAFHttpAPIInterceptor();

	@BeforeAll
	static void boot() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("waf.app.name", "shop");
		properties.setProperty("waf.portal.id", "demo");
		properties.setProperty("waf.config.location", Path.of("examples/waf/conf").toAbsolutePath().toString());
		INTERCEPTOR.init(new WAFAgentConfigurationImpl(properties));
	}

	@AfterEach
	void endTransaction() {
		WAFAPITransaction.getInstance().completed();
		WAFAPITransaction.getInstance().setHttpAPIAccessTracker(null);
	}

	/** A request from the remote address to the URI, with name=value query parameters */
	static TestAPIRequest request(String remoteIP, String method, String uri, String... params) throws Exception {
		JSONObject data = new JSONObject().put("DOMAIN", "shop.example").put("URI", uri).put("METHOD", method).put("REMOTE_IP", remoteIP);
		JSONArray query = new JSONArray();
		for (int i = 0; i < params.length; i += 2) {
			query.put(new JSONObject().put("NAME", params[i]).put("VALUE", params[i + 1]));
		}
		data.put("query_param", query).put("body_param", new JSONArray());
		return new TestAPIRequest(new JSONDataFormat(data));
	}

	static APIValidationErrorCode refusal(TestAPIRequest request) {
		APIValidationException e = assertThrows(APIValidationException.class, () -> INTERCEPTOR.interceptBefore(request));
		return (APIValidationErrorCode) e.getErrorCode();
	}

	@Test
	void configuredAPIPassesAndBadParamsAreRefused() throws Exception {
		INTERCEPTOR.interceptBefore(request("127.0.0.1", "GET", "/search", "q", "red shoes", "page", "2"));
		assertEquals(APIValidationErrorCode.INVALID_HTTP_API_PARAMETER, refusal(request("127.0.0.1", "GET", "/search", "q", "red shoes", "page", "500")));
		assertEquals(APIValidationErrorCode.HTTP_API_EXTRA_PARAMETER, refusal(request("127.0.0.1", "GET", "/search", "q", "shoes", "debug", "1")));
		assertEquals(APIValidationErrorCode.API_NOT_FOUND, refusal(request("127.0.0.1", "GET", "/admin")));
	}
}
