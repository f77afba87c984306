/*
 * Boots the example agent once and attaches the instrumentation to the running JVM through
 * ByteBuddy. Then JDK calls are made after a request has been intercepted. A FileInputStream on
 * the request's traversal path and a Runtime.exec carrying the request's command fail with
 * WAFInstrumentClassException, while plain calls of the same kind go through. Each test's request
 * context is cleared afterwards, so one request does not carry into the next test.
 */
package com.zoho.waf.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.waf.agent.WAFContextManager;
import com.zoho.waf.agent.http.ExampleAgent;
import com.zoho.waf.agent.http.TestAPIRequest;
import com.zoho.waf.agent.http.WAFHttpAPIInterceptor;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The WAF's Java agent attached to this JVM with the example's waf-instruments.xml: JDK calls reach their
 * interceptors, which refuse those that carry the request's attack.
 */
class WAFInstrumentTest {

	@TempDir
	static Path dir;

	static WAFHttpAPIInterceptor interceptor;

	@BeforeAll
	static void attach() throws Exception {
		interceptor = ExampleAgent.boot(ExampleAgent.copyConfiguration(dir.resolve("conf")));
		// The instruments file path is relative to the working directory, and the agent is booted
		// before the instrumentation is attached.
		WAFInstrument.agentmain("examples/waf/conf/waf-instruments.xml", ByteBuddyAgent.install());
	}

	@AfterEach
	void endRequest() {
		WAFContextManager.getInstance().clear();
	}

	@Test
	void fileOpenedWithTheRequestsTraversalFails() throws Exception {
		Files.writeString(dir.resolve("notes.txt"), "notes");
		// The path climbs out of the temp directory and back into it, so it names an existing file
		// while still holding the ../ that the request's parameter carries.
		String traversal = "../" + dir.getFileName() + "/notes.txt";
		interceptor.interceptBefore(TestAPIRequest.of("127.0.0.1", "GET", "/echo", "msg", traversal));
		WAFInstrumentClassException refused = assertThrows(WAFInstrumentClassException.class, () -> new FileInputStream(new File(dir.toFile(), traversal)));
		assertEquals("ATTACK_PROTECTION", refused.getMessage());
		// A file opened by a plain path during the same request is still read.
		try (FileInputStream in = new FileInputStream(dir.resolve("notes.txt").toFile())) {
			assertEquals("notes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void commandCarryingTheRequestsInjectionIsNotRun() throws Exception {
		interceptor.interceptBefore(TestAPIRequest.of("127.0.0.1", "GET", "/echo", "msg", "; touch " + dir + "/pwned"));
		assertThrows(WAFInstrumentClassException.class, () -> Runtime.getRuntime().exec("ls; touch " + dir + "/pwned"));
		// The refused command never ran, so it created no file.
		assertEquals(false, Files.exists(dir.resolve("pwned")));
		// A command without the payload runs and exits with status 0.
		Process listing = Runtime.getRuntime().exec("ls " + dir);
		assertEquals(0, listing.waitFor());
	}
}
