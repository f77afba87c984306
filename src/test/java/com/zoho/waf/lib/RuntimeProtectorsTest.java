/*
 * Boots the example agent once and starts a local HTTP server. It then calls the lib wrappers for
 * file, database, OS command, OGNL and URL access after a request to /echo has been intercepted
 * with a payload in its msg parameter. Each wrapper refuses the call that carries the request's
 * payload and lets a plain call through. The database test also reports an SQL error and reads the
 * logged event, and the request context is cleared after every test.
 */
package com.zoho.waf.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zoho.waf.agent.WAFContextManager;
import com.zoho.waf.agent.http.ExampleAgent;
import com.zoho.waf.agent.http.LoggedMessages;
import com.zoho.waf.agent.http.TestAPIRequest;
import com.zoho.waf.agent.http.WAFHttpAPIInterceptor;
import com.zoho.waf.agent.instrumentation.util.WAFInstrumentUtil;
import com.zoho.waf.agent.resource.protection.sqli.SQLError;
import com.zoho.waf.core.event.transfer.JavaLogsTransferAPI;
import com.zoho.waf.lib.cmdcall.OSCommandCall;
import com.zoho.waf.lib.dbaccess.DBAccess;
import com.zoho.waf.lib.error.CallErrorCode;
import com.zoho.waf.lib.error.CallException;
import com.zoho.waf.lib.error.ResourceAccessException;
import com.zoho.waf.lib.fileaccess.FileAccessWrapper;
import com.zoho.waf.lib.ognl.OgnlCall;
import com.zoho.waf.lib.urlconnection.URLConnectionWrapper;
import com.zoho.waf.lib.urlconnection.error.URLConnectionException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * The lib wrappers that application code calls, after the agent (booted from the example configuration) has judged
 * a request whose message parameter carries the payload.
 */
class RuntimeProtectorsTest {

	@TempDir
	static Path dir;

	static WAFHttpAPIInterceptor interceptor;
	static HttpServer server;
	static String local;

	/**
	 * Collects what JavaLogsTransferAPI logs; the SQL test polls it for events sent after its
	 * request ends.
	 */
	static final LoggedMessages EVENTS = new LoggedMessages(JavaLogsTransferAPI.class);

	@BeforeAll
	static void boot() throws Exception {
		// shop.example.com stands for an internal host that a URL may name when internal hosts are allowed
		Path hosts = Files.writeString(dir.resolve("hosts"), "127.0.0.1 localhost shop.example.com\n");
		// The JDK resolves host names from this file, so shop.example.com reaches the loopback
		// server. It must be set before the first name lookup.
		System.setProperty("jdk.net.hosts.file", hosts.toString());
		interceptor = ExampleAgent.boot(ExampleAgent.copyConfiguration(dir.resolve("conf")));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/page", exchange -> answer(exchange, 200, null, "the page"));
		server.createContext("/moved", exchange -> answer(exchange, 302, local + "/page", ""));
		server.createContext("/to-file", exchange -> answer(exchange, 302, "file:///etc/passwd", ""));
		server.start();
		// local is set after start, but the /moved handler reads it only when a request arrives.
		local = "http://shop.example.com:" + server.getAddress().getPort();
	}

	static void answer(com.sun.net.httpserver.HttpExchange exchange, int status, String location, String body) throws java.io.IOException {
		if (location != null) {
			exchange.getResponseHeaders().set("Location", location);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// With the JDK HttpServer, -1 announces an empty body, while 0 would mean a chunked one.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	/** A request to /echo whose message the app then uses */
	static void request(String message) throws Exception {
		interceptor.interceptBefore(TestAPIRequest.of("127.0.0.1", "GET", "/echo", "msg", message));
	}

	@AfterEach
	void endRequest() {
		WAFContextManager.getInstance().clear();
	}

	@Test
	void fileReadCarryingTheRequestsTraversalIsRefused() throws Exception {
		Path notes = Files.writeString(dir.resolve("notes.txt"), "notes");
		request("../../etc/passwd");
		// The path built on the temp directory carries the same ../../etc/passwd as the request's
		// message.
		assertThrows(ResourceAccessException.class, () -> new FileAccessWrapper(dir + "/../../etc/passwd").getReadStream());
		try (InputStream in = new FileAccessWrapper(notes.toString()).getReadStream()) {
			assertEquals("notes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void queryCarryingTheRequestsInjectionIsRefusedAndErrorLeaksReported() throws Exception {
		request("x' or 1=1 --");
		ResourceAccessException refused = assertThrows(ResourceAccessException.class,
				() -> new DBAccess("SELECT * FROM items WHERE name = 'x' or 1=1 --'").before());
		assertEquals(CallErrorCode.ATTACK_PROTECTION, refused.getErrorCode());
		new DBAccess("SELECT * FROM items WHERE name = 'shoes'").before();

		// The SQL error echoes the payload. After the request ends, the loop waits up to ten
		// seconds for the first event and then reads on until none arrives for one second, keeping
		// the last event that mentions 1064.
		new DBAccess("SELECT * FROM items WHERE name = 'x' or 1=1 --'")
				.error(new SQLError("1064", "You have an error in your SQL syntax; check the manual near 'or 1=1 --'' at line 1"));
		endRequest();
		String leak = null;
		for (String event = EVENTS.messages.poll(10, TimeUnit.SECONDS); event != null; event = EVENTS.messages.poll(1, TimeUnit.SECONDS)) {
			leak = event.contains("1064") ? event : leak;
		}
		assertTrue(leak != null && leak.contains("SQL Injection Attack"), leak);
	}

	@Test
	void commandsAndExpressionsCarryingThePayloadAreRefused() throws Exception {
		request("a.txt; cat /etc/passwd");
		assertThrows(CallException.class, () -> new OSCommandCall("ls a.txt; cat /etc/passwd").before());
		new OSCommandCall("ls b.txt").before();
		// The context is cleared between the two requests, so the OGNL check sees only the second
		// payload.
		endRequest();

		request("@java.lang.Runtime@getRuntime()");
		assertThrows(CallException.class, () -> new OgnlCall("name + @java.lang.Runtime@getRuntime()").before());
		new OgnlCall("name").before();
	}

	@Test
	void outboundConnectionsAreCheckedAndRedirectsValidatedAgain() throws Exception {
		// The host name that resolves to loopback is refused by default. A literal loopback IP, a
		// private IP and a file URL are refused too, the first and last even with the second
		// argument true.
		assertThrows(URLConnectionException.class, () -> new URLConnectionWrapper(local + "/page"));
		assertThrows(URLConnectionException.class, () -> new URLConnectionWrapper("http://127.0.0.1:" + server.getAddress().getPort() + "/page", true));
		assertThrows(URLConnectionException.class, () -> new URLConnectionWrapper("http://10.0.0.1/"));
		assertThrows(URLConnectionException.class, () -> new URLConnectionWrapper("file:///etc/passwd", true));

		// With true, the named internal host is allowed, and the 302 from /moved is followed to
		// /page.
		HttpURLConnection page = new URLConnectionWrapper(local + "/moved", true).openURLConnection();
		assertEquals(local + "/page", page.getURL().toString());
		try (InputStream in = page.getInputStream()) {
			assertEquals("the page", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// The redirect target is checked again when the connection opens, and a file URL is
		// refused.
		assertThrows(URLConnectionException.class, () -> new URLConnectionWrapper(local + "/to-file", true).openURLConnection());

		// Once the request's message carries the same URL, the connection that was allowed before
		// is refused.
		request(local + "/page");
		assertThrows(URLConnectionException.class, () -> new URLConnectionWrapper(local + "/page", true).openURLConnection());
	}

	@Test
	void withoutTheAgentInstrumentationConfigurationChangesNothing() throws Exception {
		// Loading the instruments configuration without attaching the agent leaves JDK calls as
		// they are. A FileInputStream on a path with ../ opens even during a request that carries
		// a traversal.
		WAFInstrumentUtil.initConfigFromFile(Path.of("examples/waf/conf/waf-instruments.xml").toFile());
		request("../../etc/passwd");
		Files.writeString(dir.resolve("plain.txt"), "plain");
		try (FileInputStream in = new FileInputStream(dir + "/../" + dir.getFileName() + "/plain.txt")) {
			assertEquals("plain", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
