/*
 * Runs requests through the HTTP interceptor of an agent booted from a copy of the example
 * configuration. Before boot, the copy is edited to use a local malware scanner server, to enable
 * HSTS, to leave CORS preflights uncommitted, and to add an OPTIONS API. refusal runs
 * interceptBefore and returns the error code of the GeneralException it must throw; a request that
 * passes simply returns. user builds a principal with a given id and roles. Per-request state
 * lives in the transaction that WAFContextManager holds, which is cleared after each test and, in
 * places, between requests. The tests cover parameter checks, remote IP lists, app protections,
 * attacks, authentication, CSRF, response headers, CAPTCHA and file scanning.
 */
package com.zoho.waf.agent.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.malwarescanner.MalwareScannerServer;
import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.WAFContextManager;
import com.zoho.waf.agent.ratelimiter.AgentRollingWindowHipLock;
import com.zoho.waf.api.auth.SessionToken;
import com.zoho.waf.api.auth.UserPrincipal;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.core.attack.protection.error.AttackProtectionErrorCode;
import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.api.http.WAFStatus;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.event.transfer.JavaLogsTransferAPI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Requests judged by the HTTP interceptor of an agent booted from the example configuration (examples/waf/conf),
 * its scanner URL pointed at the malware scanner stand-in on this machine.
 */
class WAFHttpAPIInterceptorTest {

	/**
	 * A file body that the upload test expects the scanner to report as malicious.
	 */
	static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

	/**
	 * Both are shared by all tests and set once in boot.
	 */
	static WAFHttpAPIInterceptor interceptor;
	static MalwareScannerServer scanner;

	@TempDir
	static Path dir;

	@BeforeAll
	static void boot() throws Exception {
		// start returns the port in use, which then replaces localhost:8091 in app.xml so that the
		// agent's scans reach this scanner.
		scanner = new MalwareScannerServer(0);
		int port = scanner.start();
		// The example configuration is copied, so the edits below change only the temporary copy.
		Path conf = ExampleAgent.copyConfiguration(dir.resolve("conf"));
		ExampleAgent.replace(conf, "app.xml", "localhost:8091", "localhost:" + port);
		// Adds hsts-protection to the app protection and sets commit-preflight false on CORS; the
		// header test then expects the preflight response to stay uncommitted.
		ExampleAgent.replace(conf, "apiProtection.xml", "<app-protection ", "<app-protection hsts-protection=\"hsts\" ");
		ExampleAgent.replace(conf, "apiProtection.xml", "type=\"cors_protection\"", "type=\"cors_protection\" commit-preflight=\"false\"");
		// Inserts an OPTIONS API on /page with the cors protection ahead of the contact API, so
		// the preflight request in the header test finds an API.
		ExampleAgent.replace(conf, "apis/shop.xml", "<app-http-api protocol=\"HTTP\" name=\"contact\"",
				"<app-http-api protocol=\"HTTP\" name=\"page-preflight\" path=\"/page\" method=\"OPTIONS\" cors-protection=\"cors\"/><app-http-api protocol=\"HTTP\" name=\"contact\"");
		// The agent boots only after every edit is written, so it reads the edited files.
		interceptor = ExampleAgent.boot(conf);
	}

	@AfterAll
	static void stopScanner() {
		scanner.stop();
	}

	@AfterEach
	void endTransaction() {
		// Clears the transaction the last request left behind, so the next test starts without it.
		WAFContextManager.getInstance().clear();
	}

	/**
	 * assertThrows fails the test if the request passes; otherwise the thrown error code is
	 * returned for comparison.
	 */
	static ErrorCode refusal(TestAPIRequest request) {
		return assertThrows(GeneralException.class, () -> interceptor.interceptBefore(request)).getErrorCode();
	}

	/**
	 * An anonymous principal whose session token is ticket- plus the id; only the id and the roles
	 * vary between users.
	 */
	static UserPrincipal user(String id, String... roles) {
		return new UserPrincipal(new SessionToken("ticket-" + id)) {
			@Override public String getUserID() { return id; }
			@Override public String getEmailAddress() { return id + "@shop.example"; }
			@Override public long getUserRegisteredTime() { return 1L; }
			@Override public String getOrgID() { return "1"; }
			@Override public List<String> getRoles() { return List.of(roles); }
			@Override public String getName() { return id; }
		};
	}

	@Test
	void configuredAPIPassesAndBadParamsAreRefused() throws Exception {
		// page 2 passes while page 500 fails the parameter rule, debug is refused as an extra
		// parameter, and /admin has no configured API.
		interceptor.interceptBefore(TestAPIRequest.of("127.0.0.1", "GET", "/search", "q", "red shoes", "page", "2"));
		assertEquals(APIValidationErrorCode.INVALID_HTTP_API_PARAMETER, refusal(TestAPIRequest.of("127.0.0.1", "GET", "/search", "q", "red shoes", "page", "500")));
		assertEquals(APIValidationErrorCode.HTTP_API_EXTRA_PARAMETER, refusal(TestAPIRequest.of("127.0.0.1", "GET", "/search", "q", "shoes", "debug", "1")));
		assertEquals(APIValidationErrorCode.API_NOT_FOUND, refusal(TestAPIRequest.of("127.0.0.1", "GET", "/admin")));
	}

	@Test
	void remoteIPsAreJudgedByWhitelistAndThreatActors() throws Exception {
		interceptor.interceptBefore(TestAPIRequest.of("203.0.113.5", "GET", "/search", "q", "shoes"));
		assertEquals(APIValidationErrorCode.INVALID_REMOTE_IP, refusal(TestAPIRequest.of("198.51.100.7", "GET", "/search", "q", "shoes")));
		assertEquals(APIValidationErrorCode.INVALID_REMOTE_IP, refusal(TestAPIRequest.of("203.0.113.9", "GET", "/search", "q", "shoes")));
	}

	@Test
	void appProtectionsRefuseWhatTheyStop() throws Exception {
		// The SCHEME field decides the transport: http is refused as insecure and https passes.
		assertEquals(APIValidationErrorCode.INSECURE_TRANSPORT, refusal(TestAPIRequest.of(TestAPIRequest.data("127.0.0.1", "GET", "/search", "q", "shoes").put("SCHEME", "http"))));
		interceptor.interceptBefore(TestAPIRequest.of(TestAPIRequest.data("127.0.0.1", "GET", "/search", "q", "shoes").put("SCHEME", "https")));
		// TRACE is refused by its method alone, and a ;jsessionid matrix parameter in the path is
		// refused as well.
		assertEquals(APIValidationErrorCode.TRACE_METHOD_NOT_ALLOWED, refusal(TestAPIRequest.of("127.0.0.1", "TRACE", "/search")));
		assertEquals(APIValidationErrorCode.MATRIX_PARAMETER_NOT_ALLOWED, refusal(TestAPIRequest.of("127.0.0.1", "GET", "/search;jsessionid=1", "q", "shoes")));
	}

	@Test
	void attacksAreDetected() throws Exception {
		// Path traversal in the URI is blocked outright with an attack code.
		assertEquals(AttackProtectionErrorCode.PATH_TRAVERSAL_ATTACK_BLOCKED, refusal(TestAPIRequest.of("127.0.0.1", "GET", "/files/../../etc/passwd")));
		// Cleared so the next request starts in a fresh transaction, as it would between tests.
		WAFContextManager.getInstance().clear();

		// The script payload fails the q parameter, and the cross-site scripting attack is still
		// tracked once on the transaction.
		assertEquals(APIValidationErrorCode.INVALID_HTTP_API_PARAMETER, refusal(TestAPIRequest.of("127.0.0.1", "GET", "/search", "q", "<script>alert(1)</script>")));
		assertEquals(1, WAFAPITransaction.getInstance().getTrackedAttacks(Attack.CROSS_SITE_SCRIPTING).size());
	}

	@Test
	void authenticationAuthorizationCsrfAndUserThreatActor() throws Exception {
		// One POST /profile body is reused below, with each request adding one thing so that a
		// different check refuses it.
		JSONObject profile = TestAPIRequest.data("127.0.0.1", "POST", "/profile", "name", "Ann");
		// No principal is set, so authentication fails.
		assertEquals(APIValidationErrorCode.AUTHENTICATION_FAILED, refusal(TestAPIRequest.of(profile)));

		TestAPIRequest blocked = TestAPIRequest.of(profile);
		// The test expects user 666 to be refused as a threat, even though a principal is present.
		blocked.setUserPrincipal(user("666", "editor"));
		assertEquals(APIValidationErrorCode.THREAT_USER_ACCESS_NOT_ALLOWED, refusal(blocked));

		TestAPIRequest noToken = TestAPIRequest.of(profile);
		noToken.setUserPrincipal(user("7", "editor"));
		// User 7 gets past the threat check but sends no CSRF token.
		assertEquals(APIValidationErrorCode.CSRF_TOKEN_NOT_FOUND, refusal(noToken));

		// The _zwaf_client_id cookie and the csrf_token header carry the same value, token-1234,
		// which the test expects the CSRF check to accept.
		JSONObject withToken = new JSONObject(profile.toString())
				.put("cookie", new JSONArray().put(new JSONObject().put("NAME", "_zwaf_client_id").put("VALUE", "token-1234")));
		TestAPIRequest viewer = TestAPIRequest.of(withToken);
		viewer.addHeader("csrf_token", "token-1234");
		viewer.setUserPrincipal(user("7", "viewer"));
		// With CSRF satisfied, the viewer role is refused by authorization, while the editor role
		// below passes.
		assertEquals(APIValidationErrorCode.AUTHORIZATION_FAILED, refusal(viewer));

		TestAPIRequest editor = TestAPIRequest.of(withToken);
		editor.addHeader("csrf_token", "token-1234");
		editor.setUserPrincipal(user("7", "editor"));
		interceptor.interceptBefore(editor);
	}

	@Test
	void responseHeaderProtectionsAndFraming() throws Exception {
		// /page without an origin parameter fails its parameter rule.
		assertEquals(APIValidationErrorCode.INVALID_ORIGIN_PARAM, refusal(TestAPIRequest.of("127.0.0.1", "GET", "/page")));
		TestAPIRequest page = TestAPIRequest.of("127.0.0.1", "GET", "/page", "origin", "https://partner.example");
		page.addHeader("Origin", "https://partner.example");
		interceptor.interceptBefore(page);
		TestAPIRequest.TestResponse response = (TestAPIRequest.TestResponse) page.getResponse();
		assertTrue(response.headers.get("Content-Security-Policy")[0].contains("'self' https://partner.example"));
		assertEquals("https://partner.example", response.headers.get("Access-Control-Allow-Origin")[0]);
		assertEquals("no-cache", response.headers.get("Pragma")[0]);

		TestAPIRequest otherSite = TestAPIRequest.of("127.0.0.1", "GET", "/page", "origin", "https://partner.example");
		// An Origin other than the allowed one still passes, but gets no
		// Access-Control-Allow-Origin header.
		otherSite.addHeader("Origin", "https://other.example");
		interceptor.interceptBefore(otherSite);
		assertFalse(((TestAPIRequest.TestResponse) otherSite.getResponse()).headers.containsKey("Access-Control-Allow-Origin"));

		TestAPIRequest preflight = TestAPIRequest.of("127.0.0.1", "OPTIONS", "/page");
		preflight.addHeader("Origin", "https://partner.example");
		preflight.addHeader("Access-Control-Request-Method", "GET");
		// The preflight reaches the OPTIONS API added in boot, and Allow-Methods echoes the
		// requested GET; with commit-preflight false the response stays uncommitted.
		interceptor.interceptBefore(preflight);
		assertEquals("GET", ((TestAPIRequest.TestResponse) preflight.getResponse()).headers.get("Access-Control-Allow-Methods")[0]);
		assertFalse(preflight.getResponse().isCommitted());
	}

	@Test
	void captchaOfAHipLockedClientIsServedAndVerified() throws Exception {
		// The first preRequest returns false and the second true, after which the window yields a
		// digest.
		AgentRollingWindowHipLock window = new AgentRollingWindowHipLock(1, 60000, 60000);
		assertFalse(window.preRequest(1));
		assertTrue(window.preRequest(1));
		String digest = window.getHipDigest();

		TestAPIRequest show = TestAPIRequest.of("127.0.0.1", "GET", "/showcaptcha", "digest", digest);
		// isWAFRequest handles /showcaptcha itself and writes a JPEG CAPTCHA image for the digest
		// into the response.
		assertTrue(interceptor.isWAFRequest(show));
		TestAPIRequest.TestResponse image = (TestAPIRequest.TestResponse) show.getResponse();
		assertEquals("image/jpeg", image.contentType);
		assertNotNull(ImageIO.read(new ByteArrayInputStream(image.out.toByteArray())));

		// An unknown digest gets status 400 instead of an image.
		TestAPIRequest unknown = TestAPIRequest.of("127.0.0.1", "GET", "/showcaptcha", "digest", "00");
		interceptor.isWAFRequest(unknown);
		assertEquals(400, unknown.getResponse().getStatus());

		// Wrong text fails CAPTCHA validation, and sending the same digest again is then refused
		// as invalid, so a failed attempt uses up the digest.
		assertEquals(APIValidationErrorCode.CAPTCHA_PROTECTION_VALIDATION_FAILED,
				refusal(TestAPIRequest.of("127.0.0.1", "GET", "/contact", "captcha_digest", digest, "captcha_text", "WRONG1")));
		assertEquals(APIValidationErrorCode.INVALID_CAPTCHA_DIGEST,
				refusal(TestAPIRequest.of("127.0.0.1", "GET", "/contact", "captcha_digest", digest, "captcha_text", "WRONG1")));
	}

	@Test
	void uploadedFilesAreScanned() throws Exception {
		// Each upload is scanned by the scanner started in boot; the malicious body is refused
		// while plain text passes.
		assertEquals(APIValidationErrorCode.HTTP_API_MALICIOUS_FILE, refusal(TestAPIRequest.upload(dir, "eicar.com", EICAR)));
		interceptor.interceptBefore(TestAPIRequest.upload(dir, "notes.txt", "plain notes"));
	}

	@Test
	void transactionGivesTraceIdsAndHandsOnEventsAndStats() throws Exception {
		// The refused request is expected to leave an event about a remote IP that is not
		// whitelisted.
		try (LoggedMessages events = new LoggedMessages(JavaLogsTransferAPI.class)) {
			assertEquals(APIValidationErrorCode.INVALID_REMOTE_IP, refusal(TestAPIRequest.of("198.51.100.7", "GET", "/search", "q", "shoes")));
			// The transaction is taken before clear below; its trace id has 32 characters.
			WAFAPITransaction transaction = WAFAPITransaction.getInstance();
			assertNotNull(transaction.getHttpAPIAccessTracker());
			assertEquals(32, transaction.getTraceId().length());
			// The event is polled only after clear, and the tracker kept from before clear still
			// reports the status blocked.
			WAFContextManager.getInstance().clear();
			String event = events.messages.poll(10, TimeUnit.SECONDS);
			assertNotNull(event);
			assertTrue(event.contains("Non White Listed Remote IP"), event);
			assertEquals(WAFStatus.blocked, transaction.getHttpAPIAccessTracker().getTrackedStatus());
		}
	}
}
