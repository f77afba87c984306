/*
 * Starts a malware scanner server on a free port, then an embedded Tomcat serving a copy of the
 * example webapp whose WAFFilter reads a copied configuration. Real HTTP requests then go through
 * it, and the tests check the status codes and bodies that come back. start must run before any
 * test, because it rewrites the scanner address in app.xml and the configuration placeholder in
 * web.xml before Tomcat reads them. All tests share the base URL, the single HttpClient and the
 * filter's state, such as cached captchas.
 */
package com.zoho.waf.plugin.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.malwarescanner.MalwareScannerServer;
import com.zoho.waf.agent.http.ExampleAgent;
import com.zoho.waf.agent.http.LoggedMessages;
import com.zoho.waf.api.captcha.Captcha;
import com.zoho.waf.api.captcha.CaptchaProvider;
import com.zoho.waf.core.event.transfer.JavaLogsTransferAPI;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * WAFFilter declared in the example webapp's web.xml, in a real Tomcat 9 on this machine, in front of the example
 * shop's pages; the configuration is the example's, its scanner URL pointed at the scanner stand-in.
 */
class WAFFilterContainerTest {

	@TempDir
	static Path dir;

	static Tomcat tomcat;
	static MalwareScannerServer scanner;
	static String base;
	static final HttpClient CLIENT = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the scanner pick a free port; start returns the one it bound, which then
		// replaces localhost:8091 in the copied app.xml.
		scanner = new MalwareScannerServer(0);
		int scannerPort = scanner.start();
		Path conf = ExampleAgent.copyConfiguration(dir.resolve("conf"));
		Path app = conf.resolve("app.xml");
		Files.writeString(app, Files.readString(app).replace("localhost:8091", "localhost:" + scannerPort));
		Path webapp = ExampleAgent.copy(Path.of("examples/waf/webapp"), dir.resolve("webapp"));
		Path webXml = webapp.resolve("WEB-INF/web.xml");
		// Replacing the @WAF_CONF@ placeholder with the absolute path of the copied configuration
		// makes the filter inside the container read this copy.
		Files.writeString(webXml, Files.readString(webXml).replace("@WAF_CONF@", conf.toString()));

		tomcat = ExampleAgent.startTomcat(webapp, dir.resolve("tomcat"));
		// ann gets the editor role and bob gets no role; the profile test relies on this
		// difference.
		tomcat.addUser("ann", "ann-secret");
		tomcat.addRole("ann", "editor");
		tomcat.addUser("bob", "bob-secret");
		base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		scanner.stop();
	}

	/**
	 * Headers come as name, value pairs. For example, ("Cookie", "a=b", "csrf_token", "t") sets
	 * two headers. An odd count throws ArrayIndexOutOfBoundsException at headers[i + 1].
	 */
	static HttpResponse<String> get(String path, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> post(String path, String contentType, String body, String... headers) throws Exception {
		// The body is encoded as ISO-8859-1, one byte per character up to U+00FF.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", contentType)
				.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.ISO_8859_1));
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void pagesArePassedAndBadRequestsRefused() throws Exception {
		HttpResponse<String> search = get("/search?q=red%20shoes&page=2");
		assertEquals(200, search.statusCode());
		assertTrue(search.body().contains("Results for red shoes, page 2"));
		// page=500 and the unknown debug parameter each give 400. An unknown path gives 404,
		// encoded dot segments give 400, and the PROPFIND method gives 405.
		assertEquals(400, get("/search?q=shoes&page=500").statusCode());
		assertEquals(400, get("/search?q=shoes&debug=1").statusCode());
		assertEquals(404, get("/admin").statusCode());
		assertEquals(400, get("/search/%2e%2e/x?q=shoes").statusCode());
		assertEquals(405, CLIENT.send(HttpRequest.newBuilder(URI.create(base + "/search?q=a")).method("PROPFIND", HttpRequest.BodyPublishers.noBody()).build(),
				HttpResponse.BodyHandlers.ofString()).statusCode());
		// A profile post with no Authorization header is refused with 401.
		assertEquals(401, post("/profile", "application/x-www-form-urlencoded", "name=Ann").statusCode());
	}

	@Test
	void csrfTokenMustMatchTheClientIdCookie() throws Exception {
		// No client id cookie gives 403, and a csrf_token header that differs from the cookie also
		// gives 403. Only the matching pair below reaches the page.
		assertEquals(403, post("/subscribe", "application/x-www-form-urlencoded", "email=a@b.c").statusCode());
		assertEquals(403, post("/subscribe", "application/x-www-form-urlencoded", "email=a@b.c", "Cookie", "_zwaf_client_id=token-1234", "csrf_token", "other-999").statusCode());
		HttpResponse<String> subscribed = post("/subscribe", "application/x-www-form-urlencoded", "email=a@b.c", "Cookie", "_zwaf_client_id=token-1234", "csrf_token", "token-1234");
		assertEquals(200, subscribed.statusCode());
		assertTrue(subscribed.body().contains("Subscribed a@b.c"));
	}

	@Test
	void profileNeedsAUserWithTheEditorRole() throws Exception {
		// Both users send the same matching CSRF pair, so the role is the only difference between
		// ann's 200 and bob's 403.
		String[] token = { "Cookie", "_zwaf_client_id=token-1234", "csrf_token", "token-1234" };
		HttpResponse<String> saved = post("/profile", "application/x-www-form-urlencoded", "name=Ann", login("ann:ann-secret", token));
		assertEquals(200, saved.statusCode());
		assertTrue(saved.body().contains("Saved Ann"));
		assertEquals(403, post("/profile", "application/x-www-form-urlencoded", "name=Bob", login("bob:bob-secret", token)).statusCode());
	}

	/**
	 * Returns a copy of the given pairs with an Authorization Basic pair added, whose value is the
	 * Base64 of the user:password text in UTF-8.
	 */
	static String[] login(String user, String... headers) {
		String[] all = Arrays.copyOf(headers, headers.length + 2);
		all[headers.length] = "Authorization";
		all[headers.length + 1] = "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8));
		return all;
	}

	@Test
	void clientIPsForwardedByTheProxyAreJudged() throws Exception {
		assertEquals(200, get("/search?q=shoes", "X-Forwarded-For", "203.0.113.5").statusCode());
		assertEquals(403, get("/search?q=shoes", "X-Forwarded-For", "198.51.100.7").statusCode());
		assertEquals(403, get("/search?q=shoes", "X-Forwarded-For", "203.0.113.9").statusCode());
	}

	@Test
	void captchaImageIsServed() throws Exception {
		// The body of /captcha is taken as the digest, trimmed of surrounding whitespace.
		String digest = get("/captcha").body().trim();
		HttpResponse<byte[]> image = CLIENT.send(HttpRequest.newBuilder(URI.create(base + "/showcaptcha?digest=" + digest)).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, image.statusCode());
		assertEquals("image/jpeg", image.headers().firstValue("Content-Type").orElse(null));
		assertNotNull(ImageIO.read(new ByteArrayInputStream(image.body())));
		// A digest that /captcha never issued gives 400.
		assertEquals(400, get("/showcaptcha?digest=00").statusCode());

		// The expected answer is read by reflection from the captcha cached under the digest.
		// setAccessible lets the call go through regardless of getText's access.
		Method text = Captcha.class.getDeclaredMethod("getText");
		text.setAccessible(true);
		String answer = (String) text.invoke(CaptchaProvider.getCaptchaFromCache(digest));
		HttpResponse<String> contact = get("/contact?captcha_digest=" + digest + "&captcha_text=" + answer);
		assertEquals(200, contact.statusCode());
		assertTrue(contact.body().contains("your captcha answer was right"));
		// Sending the same digest and answer a second time gives 400, so a solved captcha cannot
		// be used again.
		assertEquals(400, get("/contact?captcha_digest=" + digest + "&captcha_text=" + answer).statusCode());
	}

	@Test
	void uploadsAreScannedAndThePageReadsThemAgain() throws Exception {
		HttpResponse<String> stored = upload("notes.txt", "plain notes");
		assertEquals(200, stored.statusCode());
		// The page echoes the stored file's content, so the filter's scan leaves the multipart
		// body readable for the page.
		assertEquals("Stored notes.txt: plain notes", stored.body().trim());
		// Uploading the widely used antivirus test string gives 400.
		assertEquals(400, upload("eicar.com", "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*").statusCode());
	}

	static HttpResponse<String> upload(String fileName, String content) throws Exception {
		// Builds a one-part multipart body by hand. Each part starts with "--" plus the boundary,
		// the closing line adds a trailing "--", and lines end in CRLF.
		String boundary = "----waf-test-boundary";
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
		return post("/upload", "multipart/form-data; boundary=" + boundary, body);
	}

	@Test
	void reflectedScriptIsCaughtByTheResponseWriter() throws Exception {
		HttpResponse<String> echoed = get("/echo?msg=hello");
		assertEquals(200, echoed.statusCode());
		assertTrue(echoed.body().contains("var message = 'hello'"));
		// The msg value is a URL-encoded script tag. The request is refused with 500 only after
		// the page has written it, and the script text must not reach the client.
		HttpResponse<String> reflected = get("/echo?msg=%3Cscript%3Ealert(1)%3C/script%3E");
		assertEquals(500, reflected.statusCode());
		assertTrue(!reflected.body().contains("alert(1)"));
	}

	@Test
	void eventsOfRefusedRequestsReachTheEventQueueOnce() throws Exception {
		// events.messages is a queue of messages logged through JavaLogsTransferAPI. The
		// try-with-resources closes the capture when the test ends.
		try (LoggedMessages events = new LoggedMessages(JavaLogsTransferAPI.class)) {
			assertEquals(403, get("/search?q=shoes", "X-Forwarded-For", "198.51.100.7").statusCode());
			String event = events.messages.poll(10, TimeUnit.SECONDS);
			assertNotNull(event);
			assertTrue(event.contains("Non White Listed Remote IP") && event.contains("198.51.100.7"), event);

			// This address passes the forwarded-IP rule, so q=sqlmap alone causes the 400. Its
			// event must name the rule and the remote IP.
			assertEquals(400, get("/search?q=sqlmap", "X-Forwarded-For", "203.0.113.5").statusCode());
			String policyEvent = events.messages.poll(10, TimeUnit.SECONDS);
			assertNotNull(policyEvent);
			assertTrue(policyEvent.contains("\"RULE\":\"sqlmap\"") && policyEvent.contains("\"REMOTE_IP\":\"203.0.113.5\""), policyEvent);
			// A final one-second poll that returns null shows that neither refusal logged a second
			// event.
			assertNull(events.messages.poll(1, TimeUnit.SECONDS), "each event once");
		}
	}
}
