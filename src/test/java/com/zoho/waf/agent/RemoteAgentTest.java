package com.zoho.waf.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.waf.agent.attack_indicators.AttackIndicatorList;
import com.zoho.waf.agent.http.TestAPIRequest;
import com.zoho.waf.agent.http.WAFHttpAPIInterceptor;
import com.zoho.waf.agent.store.WAFLocalCacheStore;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.http.HttpAPIAccess;
import com.zoho.waf.api.http.WAFStatus;
import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.wafserver.WAFServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * An agent with a REMOTE configuration (examples/waf/remote) from the WAF server stand-in: its boot and cache, the
 * data sync, what it reports, the lists it fetches and the events it ships.
 */
class RemoteAgentTest {

	/**
	 * Static, so one directory holds the cache for the whole class.
	 */
	@TempDir
	static Path dir;

	static WAFServer server;
	static String base;
	static WAFHttpAPIInterceptor interceptor;
	static WAFAgentProxy proxy;
	static Properties properties = new Properties();
	static final HttpClient CLIENT = HttpClient.newHttpClient();

	@BeforeAll
	static void boot() throws Exception {
		// Port 0 lets the server take any free port; start returns the port it bound, which
		// becomes the base URL.
		server = new WAFServer(0, new JSONObject(Files.readString(Path.of("examples/waf/remote/server-data.json"))),
				WAFServer.publicKey(Files.readString(Path.of("examples/waf/remote/systemauth-public.hex"))));
		base = "http://127.0.0.1:" + server.start();
		try (FileInputStream in = new FileInputStream("examples/waf/remote/waf.properties")) {
			properties.load(in);
		}
		properties.setProperty("waf.server.host", base);
		properties.setProperty("waf.config.cache", dir.resolve("cache").toString());
		interceptor = new WAFHttpAPIInterceptor();
		interceptor.init(new WAFAgentConfigurationImpl(properties));
		// The singleton that init created; tests use it to reach the agent directly.
		proxy = WAFAgentProxy.getInstance();
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	@AfterEach
	void endRequest() {
		// Without this, one request's context would carry into the next interceptBefore.
		WAFContextManager.getInstance().clear();
	}

	static JSONArray received(String path) throws Exception {
		// The path is URL-encoded as a query value; the body is parsed as a JSON array, which is
		// empty while nothing has arrived.
		return new JSONArray(CLIENT.send(HttpRequest.newBuilder(URI.create(base + "/admin/received?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8))).build(),
				HttpResponse.BodyHandlers.ofString()).body());
	}

	/** What the server received at the path, once it has something */
	static JSONArray awaitReceived(String path) throws Exception {
		// Polls every 100 ms for up to 300 rounds, about 30 seconds, then reads once more; an
		// agent that posts nothing yields an empty array here rather than a failure.
		for (int wait = 0; wait < 300 && received(path).isEmpty(); wait++) {
			TimeUnit.MILLISECONDS.sleep(100);
		}
		return received(path);
	}

	static void delta(String key, JSONObject... data) throws Exception {
		// Each data object becomes one element of the delta's data array under the given key; the
		// server hands the delta out on the next sync.
		String delta = new JSONObject().put("key", key).put("data", new JSONArray(List.of(data))).toString();
		CLIENT.send(HttpRequest.newBuilder(URI.create(base + "/admin/delta")).POST(HttpRequest.BodyPublishers.ofString(delta)).build(), HttpResponse.BodyHandlers.ofString());
	}

	static ErrorCode refusal(TestAPIRequest request) {
		// Fails the test unless interceptBefore throws a GeneralException, and returns that
		// exception's error code for comparison.
		return assertThrows(GeneralException.class, () -> interceptor.interceptBefore(request)).getErrorCode();
	}

	static Path cached(String file) throws Exception {
		// Searches the whole cache tree, since the agent chooses the layout below the cache
		// directory; returns null when no file has that name.
		try (Stream<Path> files = Files.walk(dir.resolve("cache"))) {
			return files.filter(path -> path.getFileName().toString().equals(file)).findFirst().orElse(null);
		}
	}

	@Test
	void bootsFromTheServerThenFromItsCacheWhenTheServerIsDown() throws Exception {
		interceptor.interceptBefore(TestAPIRequest.of("203.0.113.5", "GET", "/search", "q", "shoes"));
		// The boot through the live server has written the app and agent data to the cache.
		assertNotNull(cached("app.json"));
		assertNotNull(cached("agent.json"));

		// Port 1 has no server, so this boot can succeed only from the cache written above.
		String output = bootInItsOwnJVM("waf.server.host", "http://127.0.0.1:1");
		assertTrue(output.contains("booted shop with /search") && output.endsWith("exit 0"), output);
		// the server holds no app of that name
		output = bootInItsOwnJVM("waf.app.name", "nosuchapp", "waf.config.cache", dir.resolve("nosuchapp").toString());
		// A separate cache directory keeps this boot from reading the shop's cached data.
		assertTrue(!output.contains("booted") && !output.endsWith("exit 0"), output);
	}

	/** What an agent booted in a JVM of its own with the test's properties, changed by the names and values given, prints, and its exit status */
	static String bootInItsOwnJVM(String... changes) throws Exception {
		Properties changed = new Properties();
		changed.putAll(properties);
		// Changes come as name, value pairs, so an odd count runs past the end of the array.
		for (int i = 0; i < changes.length; i += 2) {
			changed.setProperty(changes[i], changes[i + 1]);
		}
		Path file = Files.createTempFile(dir, "boot", ".properties");
		try (FileOutputStream out = new FileOutputStream(file.toFile())) {
			changed.store(out, null);
		}
		// The child runs RemoteBoot with this JVM's own java binary and class path; stderr is
		// merged into stdout.
		Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				RemoteBoot.class.getName(), file.toString()).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot stall on a full pipe; the exit
		// status is appended as "exit N" for the endsWith checks.
		String output = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return output + "exit " + child.waitFor();
	}

	@Test
	void deltaSyncReachesTheNextRequestAndItsVersionIsKeptAndDiscoverySwitches() throws Exception {
		assertEquals(APIValidationErrorCode.HTTP_API_EXTRA_PARAMETER, refusal(TestAPIRequest.of("203.0.113.5", "GET", "/search", "q", "a", "page", "2")));
		endRequest();
		assertEquals(APIValidationErrorCode.INVALID_REMOTE_IP, refusal(TestAPIRequest.of("203.0.113.6", "GET", "/search", "q", "a")));
		endRequest();

		// The first API of the server data is taken as the shop's /search, given a page parameter
		// ranging from 1 to 100, and sent back as a modification.
		JSONObject search = new JSONObject(Files.readString(Path.of("examples/waf/remote/server-data.json"))).getJSONObject("APP").getJSONArray("APP_HTTP_API").getJSONObject(0);
		search.getJSONArray("QUERY_PARAM").put(new JSONObject().put("NAME", "page").put("VALUE_RULE", new JSONObject().put("TYPE", "int").put("OPERATOR", "range").put("REFERENCE", "1-100")));
		delta("API_MODIFY", search);
		delta("APP_WHITELIST_IP_ADD", new JSONObject().put("WHITELIST_IP_ID", 2).put("IP", 3405803782L).put("STATUS", true));
		delta("APP_CONFIG_MODIFY", new JSONObject().put("NAME", "API_SECURITY").put("VALUE", "false"));
		// One run applies all three queued deltas.
		new DataSyncScheduler(proxy, new WAFLocalCacheStore(proxy)).run();

		interceptor.interceptBefore(TestAPIRequest.of("203.0.113.5", "GET", "/search", "q", "a", "page", "2"));
		endRequest();
		interceptor.interceptBefore(TestAPIRequest.of("203.0.113.6", "GET", "/search", "q", "a"));
		endRequest();
		// With API security off, an unconfigured URI passes as well.
		interceptor.interceptBefore(TestAPIRequest.of("203.0.113.5", "GET", "/unknown"));
		// The synced version is persisted to dataSync.json; it is checked here after the three
		// deltas.
		assertEquals(4, new JSONObject(Files.readString(cached("dataSync.json"))).getLong("DATA_SYNCED_VERSION"));
		endRequest();

		// API discovery switched on by the server starts its job; once it is off again, a learned API judges as a configured
		// one (its learned number compares as a number)
		delta("APP_CONFIG_ADD", new JSONObject().put("NAME", "API_DISCOVERY").put("VALUE", "true"));
		new DataSyncScheduler(proxy, new WAFLocalCacheStore(proxy)).run();
		// The discovery job posts its learned APIs, and /search appears among them.
		assertTrue(awaitReceived("/waf/agent/discoveredApi").getJSONObject(0).getJSONArray("body").toString().contains("/search"));
		// a boot from the cache with discovery on fetches the APIs, as the server has them after the changes
		String output = bootInItsOwnJVM();
		assertTrue(output.contains("booted shop with /search?page"), output);
		// Three URIs that differ only in the last segment, so discovery can learn a single /items
		// API with a path parameter.
		for (String uri : new String[] { "/items/1", "/items/2", "/items/3" }) {
			interceptor.interceptBefore(TestAPIRequest.of("203.0.113.5", "GET", uri, "qty", "3"));
			endRequest();
		}
		delta("APP_CONFIG_MODIFY", new JSONObject().put("NAME", "API_DISCOVERY").put("VALUE", "false"));
		delta("APP_CONFIG_MODIFY", new JSONObject().put("NAME", "API_SECURITY").put("VALUE", "true"));
		new DataSyncScheduler(proxy, new WAFLocalCacheStore(proxy)).run();
		// /items/42 was never requested, yet it matches the learned API once security is back on,
		// while the unlearned debug parameter is refused.
		interceptor.interceptBefore(TestAPIRequest.of("203.0.113.5", "GET", "/items/42", "qty", "3"));
		endRequest();
		assertEquals(APIValidationErrorCode.HTTP_API_EXTRA_PARAMETER, refusal(TestAPIRequest.of("203.0.113.5", "GET", "/items/42", "qty", "3", "debug", "1")));
	}

	@Test
	void reportsReachTheServer() throws Exception {
		// The agent posts both reports on its own; the awaits wait for them to arrive.
		assertTrue(awaitReceived("/waf/agent/package").getJSONObject(0).getJSONObject("form").getString("agentPackage").contains("CACerts"));
		assertTrue(awaitReceived("/waf/agent/appPackageIdentifierServlet").getJSONObject(0).getJSONObject("form").getString("evidence").contains(".jar"));

		// the stats of a request are posted once its 5 minute window has ended: the post of the current window has none yet
		TestAPIRequest request = TestAPIRequest.of("203.0.113.5", "GET", "/search", "q", "a");
		// The access is stamped with the current time, so it falls in the current window.
		proxy.getHttpAPIAccessStats().addAPIAccess(new HttpAPIAccess(request, request.getResponse(), System.currentTimeMillis(), 5, null, WAFStatus.allowed, null, null, null));
		proxy.publishStats();
		JSONObject stats = received("/waf/agent/stats").getJSONObject(0).getJSONArray("body").getJSONObject(0);
		assertEquals("HTTP_API", stats.getJSONObject("MEASUREMENT").getString("NAME"));
		assertEquals(0, stats.getJSONArray("VALUE").length());
	}

	@Test
	void fetchedListsAreUsed() throws Exception {
		// The agent fetches list 7 of the server data and keeps it as indicator strings.
		assertEquals(List.of("sqlmap", "nikto"), ((AttackIndicatorList) proxy.getAttackIndicatorLists().get("7")).getAttackIndicators());

		TestAPIRequest forwarded = TestAPIRequest.of("127.0.0.1", "GET", "/search", "q", "a");
		forwarded.addHeader("X-Forwarded-For", "203.0.113.9, 198.51.100.7");
		String client = proxy.switchIP("127.0.0.1", forwarded);
		assertEquals("198.51.100.7", client);
		assertEquals("10.1.1.1", proxy.switchIP("10.1.1.1", forwarded));
		// The switched address is not on the whitelist, so a request from it is refused.
		assertEquals(APIValidationErrorCode.INVALID_REMOTE_IP, refusal(TestAPIRequest.of(client, "GET", "/search", "q", "a")));
	}
}
