/*
 * Boots the example agent from a copied configuration. The app in that configuration enables
 * resource-access discovery and names the Hacksaw taint tracker, and its echo API turns discovery
 * on. The tests then check three internal pieces: the Mickey persistence interceptor records the
 * tables a request's API touches, OS command calls are judged with the taint of the request's
 * payload, and error codes and the cloud WAF API file are converted to the older framework's
 * forms. Each test's request context is cleared afterwards.
 */
package com.zoho.waf.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.interceptor.PersistenceRequest;
import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.WAFContextManager;
import com.zoho.waf.agent.http.ExampleAgent;
import com.zoho.waf.agent.http.TestAPIRequest;
import com.zoho.waf.agent.http.WAFHttpAPIInterceptor;
import com.zoho.waf.api.resourceaccess.DBResourceAccess;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.internal.error.ZSecErrorCodeToAttack;
import com.zoho.waf.internal.interceptor.WAFMickeyPersistentInterceptor;
import com.zoho.waf.internal.util.CloudWAFToSecurityXML;
import com.zoho.waf.lib.cmdcall.OSCommandCall;
import com.zoho.waf.lib.error.CallException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Set;

/**
 * The maker's own pieces on an agent booted from the example configuration with resource-access discovery and the
 * IAST taint tracker on: the Mickey persistence interceptor, the Hacksaw taint tracker, the cloud WAF conversion.
 */
class InternalVariantTest {

	@TempDir
	static Path dir;

	static WAFHttpAPIInterceptor interceptor;

	@BeforeAll
	static void boot() throws Exception {
		Path conf = ExampleAgent.copyConfiguration(dir.resolve("conf"));
		// Keeps the app element and inserts the two configuration children right after it. The
		// search text has to match the example's app.xml exactly.
		ExampleAgent.replace(conf, "app.xml", "<app app-auto-id=\"1\" name=\"shop\">", "<app app-auto-id=\"1\" name=\"shop\">"
				+ "<configuration name=\"RESOURCE_ACCESS_DISCOVERY\" value=\"true\"/>"
				+ "<configuration name=\"ATTACK_TAINT_TRACKER\" value=\"com.zoho.waf.internal.taint.HacksawIASTAttackTaintTracker\"/>");
		// Discovery is switched on for the echo API as well as for the app.
		ExampleAgent.replace(conf, "apis/shop.xml", "name=\"echo\" path=\"/echo\"", "name=\"echo\" path=\"/echo\" resource-access-discovery-enabled=\"true\"");
		interceptor = ExampleAgent.boot(conf);
	}

	@AfterEach
	void endRequest() {
		WAFContextManager.getInstance().clear();
	}

	@Test
	void mickeyInterceptorRecordsTheTablesOfTheRequestsAPI() throws Exception {
		interceptor.interceptBefore(TestAPIRequest.of("127.0.0.1", "GET", "/echo", "msg", "hello"));
		WAFMickeyPersistentInterceptor persistence = new WAFMickeyPersistentInterceptor();
		// The access recorded for this request is a read of the items table.
		persistence.process(new PersistenceRequest(603, Set.of("items")));
		// The accesses are read back from the API that the intercepted /echo request was matched
		// to.
		Collection<DBResourceAccess> accesses = WAFAPITransaction.getInstance().getCurrentAppAPI().getDBResourceAccesses().clearAndGetStoredResourceAccesses(0);
		assertEquals(1, accesses.size());
		DBResourceAccess items = accesses.iterator().next();
		assertEquals("items", items.getResource().getTableName());
		assertTrue(items.isRead());
		// A request with code 601 and no tables makes the interceptor throw DataAccessException.
		assertThrows(DataAccessException.class, () -> persistence.process(new PersistenceRequest(601, null)));
	}

	@Test
	void taintFlagOfTheRequestsPayloadIsSeenByTheProtectors() throws Exception {
		interceptor.interceptBefore(TestAPIRequest.of("127.0.0.1", "GET", "/echo", "msg", "; cat /etc/passwd"));
		// A command equal to the request's payload is refused, while one with ls in front of the
		// same payload passes without an exception.
		assertThrows(CallException.class, () -> new OSCommandCall("; cat /etc/passwd").before());
		new OSCommandCall("ls ; cat /etc/passwd").before();
	}

	@Test
	void olderFrameworksErrorsAndCloudWAFConfigurationAreConverted() throws Exception {
		assertEquals(Attack.CROSS_SITE_REQUEST_FORGERY, ZSecErrorCodeToAttack.getAttack("INVALID_CSRF_TOKEN"));
		// The example's shop.xml is read from the working directory and converted to the older
		// framework's security XML.
		String securityXML = CloudWAFToSecurityXML.toSecurityXML(Files.readString(Path.of("examples/waf/conf/apis/shop.xml")));
		// Both attribute orders of the url element are accepted.
		assertTrue(securityXML.contains("<url method=\"get\" path=\"/search\">") || securityXML.contains("<url path=\"/search\" method=\"get\">"), securityXML);
		assertTrue(securityXML.contains("name=\"q\"") && securityXML.contains("regex=\"[A-Za-z0-9 ]{1,40}\"") && securityXML.contains("min-occurrences=\"1\""), securityXML);
		assertTrue(securityXML.contains("API search"), securityXML);
		// With the second argument none, the output holds no XML comment.
		assertTrue(!CloudWAFToSecurityXML.toSecurityXML(Files.readString(Path.of("examples/waf/conf/apis/shop.xml")), "none").contains("<!--"));
	}
}
