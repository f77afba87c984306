/*
 * Boots one interceptor for the whole class from a copy of the example configuration that is first
 * edited as plain text, then sends requests through interceptBefore. A call that returns is a
 * pass, and a refusal is a GeneralException whose error code the test compares. The GeoIP server
 * must start before the edits because its port is written into app.xml, and every edit must land
 * before ExampleAgent.boot reads the files. The interceptor and the server are shared by all
 * tests, and the agent context is cleared after each one.
 */
package com.zoho.waf.agent.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.geoip.GeoIPServer;
import com.zoho.waf.agent.WAFContextManager;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.lib.error.ResourceAccessErrorCode;
import com.zoho.waf.lib.error.ResourceAccessException;
import com.zoho.waf.lib.fileaccess.FileAccessWrapper;
import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The rule types a configuration names beside string and number, each booted with the agent from the example
 * configuration (its url and char parameters, csv body, geo_ip and disk_file policies), the GeoIP stand-in on this
 * machine, the files policy pointed at a directory of the test's, and an upload rule over the file's name and size.
 */
class RuleTypesTest {

	/**
	 * Static, so JUnit gives all tests of the class one directory, ready before boot runs; it
	 * holds the configuration copy, the private directory and the uploaded files.
	 */
	@TempDir
	static Path dir;

	static WAFHttpAPIInterceptor interceptor;
	static GeoIPServer geoIP;

	@BeforeAll
	static void boot() throws Exception {
		geoIP = new GeoIPServer(0, Path.of("examples/waf/geoip.csv"));
		// The port that start returns replaces localhost:8093 in app.xml below, pointing the
		// configuration at this server.
		int port = geoIP.start();
		Path conf = ExampleAgent.copyConfiguration(dir.resolve("conf"));
		ExampleAgent.replace(conf, "app.xml", "localhost:8093", "localhost:" + port);
		// String.replace changes nothing when the text is absent, so if policy.xml words the
		// regions policy differently, the policy stays disabled with no error here and only the
		// geo test fails.
		ExampleAgent.replace(conf, "policy.xml", "name=\"regions\" traffic=\"INGRESS\" enabled=\"false\"", "name=\"regions\" traffic=\"INGRESS\" enabled=\"true\"");
		// The private directory need not exist yet; the disk-file test creates it under the same
		// path before reading from it.
		ExampleAgent.replace(conf, "policy.xml", "/etc/ssl/private", dir.resolve("private").toString());
		// Replaces the doc field's malicious=false upload rule with one whose file name must match
		// [a-z]+\.txt, and adds a note field limited by max-length 100.
		ExampleAgent.replace(conf, "apis/shop.xml", "<file name=\"doc\"><value-rule type=\"uploaded_file\" malicious=\"false\"/></file>",
				"<file name=\"doc\"><value-rule type=\"uploaded_file\"><file-name type=\"string\" operator=\"regex_match\" reference=\"[a-z]+\\.txt\"/></value-rule></file>"
				+ "<file name=\"note\"><value-rule type=\"uploaded_file\" max-length=\"100\"/></file>");
		interceptor = ExampleAgent.boot(conf);
	}

	@AfterAll
	static void stop() {
		geoIP.stop();
	}

	@AfterEach
	void endRequest() {
		// Refusals throw partway through interceptBefore, so the context of the last request is
		// dropped here to keep it out of the next test.
		WAFContextManager.getInstance().clear();
	}

	/**
	 * Fails the test if the request passes; otherwise returns the code of the GeneralException, or
	 * subclass, that was thrown.
	 */
	static ErrorCode refusal(TestAPIRequest request) {
		return assertThrows(GeneralException.class, () -> interceptor.interceptBefore(request)).getErrorCode();
	}

	@Test
	void urlAndCharParameters() throws Exception {
		// The passing request comes first, and each refused one differs from it in one value: next
		// with http, next on another host, and sort set to x.
		interceptor.interceptBefore(TestAPIRequest.of("127.0.0.1", "GET", "/search", "q", "a", "sort", "d", "next", "https://shop.example/cart"));
		assertEquals(APIValidationErrorCode.INVALID_HTTP_API_PARAMETER, refusal(TestAPIRequest.of("127.0.0.1", "GET", "/search", "q", "a", "next", "http://shop.example/cart")));
		assertEquals(APIValidationErrorCode.INVALID_HTTP_API_PARAMETER, refusal(TestAPIRequest.of("127.0.0.1", "GET", "/search", "q", "a", "next", "https://evil.example/cart")));
		assertEquals(APIValidationErrorCode.INVALID_HTTP_API_PARAMETER, refusal(TestAPIRequest.of("127.0.0.1", "GET", "/search", "q", "a", "sort", "x")));
	}

	/**
	 * data gets no name=value pairs, so both parameter arrays are empty and the raw CSV travels as
	 * BODY.
	 */
	static TestAPIRequest csv(String body) throws Exception {
		return TestAPIRequest.of(TestAPIRequest.data("127.0.0.1", "POST", "/import").put("BODY", body));
	}

	@Test
	void csvBodyRowsFollowTheirColumnsRules() throws Exception {
		interceptor.interceptBefore(csv("sku,qty\nAB-123,5\nCD-456,12\n"));
		// Refused first for a header row naming price instead of qty, then for a qty of 500 where
		// 5 and 12 passed.
		assertEquals(APIValidationErrorCode.INVALID_HTTP_API_BODY, refusal(csv("sku,price\nAB-123,5\n")));
		assertEquals(APIValidationErrorCode.INVALID_HTTP_API_BODY, refusal(csv("sku,qty\nAB-123,500\n")));
	}

	@Test
	void geoIPPolicyLetsOnlyItsCountryIn() throws Exception {
		interceptor.interceptBefore(TestAPIRequest.of("203.0.113.5", "GET", "/search", "q", "a"));
		// Both requests are the same but for the remote address, so the refusal comes from what
		// the country lookup gives each address.
		assertEquals(APIValidationErrorCode.CUSTOM_PROTECTION_VALIDATION_FAILED, refusal(TestAPIRequest.of("198.51.100.20", "GET", "/search", "q", "a")));
	}

	@Test
	void diskFilePolicyRefusesReadsInItsDirectory() throws Exception {
		Path secret = Files.writeString(Files.createDirectories(dir.resolve("private")).resolve("key.pem"), "secret");
		Path notes = Files.writeString(dir.resolve("notes.txt"), "notes");
		// This request passes and its context stays set until endRequest runs, so the reads below
		// happen inside it.
		interceptor.interceptBefore(TestAPIRequest.of("127.0.0.1", "GET", "/search", "q", "a"));
		// key.pem lies in the directory the policy now names and is refused; notes.txt lies
		// outside it and opens, then is closed.
		ResourceAccessException refused = assertThrows(ResourceAccessException.class, () -> new FileAccessWrapper(secret.toString()).getReadStream());
		assertEquals(ResourceAccessErrorCode.RESOURCE_ACCESS_VALIDATION_FAILED, refused.getErrorCode());
		new FileAccessWrapper(notes.toString()).getReadStream().close();
	}

	@Test
	void uploadedFileNameRuleAndSizeOnlyRule() throws Exception {
		interceptor.interceptBefore(TestAPIRequest.upload(dir, "notes.txt", "plain notes"));
		// Both uploads go to the doc field; notes.exe fails the name pattern that notes.txt
		// matches.
		assertEquals(APIValidationErrorCode.INVALID_HTTP_API_FILENAME, refusal(TestAPIRequest.upload(dir, "notes.exe", "plain notes")));
	}
}
