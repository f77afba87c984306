/*
 * Stand-in for the Zoho WAF server that agents with a REMOTE configuration talk to (an outside service, not available
 * here). It serves the app's data from the data file it is given (PORTAL, APP, ATTACK_INDICATOR_LIST,
 * INBOUND_LOAD_BALANCER_IP, TIP_INDICATORS) to the app and portal of that file only, versions the configuration changes
 * posted to /admin/delta and syncs them to agents (its API list has the API changes among them), keeps every report
 * agents post (packages, dependency evidence, stats, discovered APIs) to be read back at /admin/received?path=..,
 * serves TIP indicator files built from the data file, and checks the agents' SystemAuth signature against the public
 * key it is given. An indicator's CATEGORY is the type of its IndicatorCategory. It listens on this machine only.
 *
 * Run: java -cp target/classes:$(cat target/cp.txt) com.zoho.wafserver.WAFServer PORT DATA_JSON [PUBLIC_KEY_HEX_FILE]
 */
package com.zoho.wafserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.zoho.waf.util.IPUtil;

import net.openhft.hashing.LongTupleHashFunction;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WAFServer {

	private static final long FULL_DATA_VERSION = 1;
	private static final long SIGNATURE_VALIDITY_MILLIS = 5 * 60 * 1000;

	private final HttpServer server;
	private final JSONObject data;
	private final PublicKey systemAuthKey;
	private final List<JSONObject> deltas = new ArrayList<>();
	private final Map<String, List<JSONObject>> received = new ConcurrentHashMap<>();

	public WAFServer(int port, JSONObject data, PublicKey systemAuthKey) throws IOException {
		this.data = data;
		this.systemAuthKey = systemAuthKey;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public int start() {
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		try {
			if (path.startsWith("/admin/")) {
				admin(exchange, path, query, body);
			} else if (path.startsWith("/tipAgent/")) {
				answer(exchange, 200, "application/octet-stream", indicatorFile(query.get("indicatorType")));
			} else if (!isSigned(exchange.getRequestHeaders().getFirst("Authorization"))) {
				answer(exchange, 401, "{\"error\":\"SystemAuth signature missing or invalid\"}");
			} else if (!holds(query.get("appName"), "APP", "NAME") || !holds(query.get("appId"), "APP", "APP_AUTO_ID") || !holds(query.get("portalId"), "PORTAL", "PORTAL_ID")) {
				answer(exchange, 404, "{\"error\":\"no such app or portal on this server\"}");
			} else if ("GET".equals(exchange.getRequestMethod())) {
				get(exchange, path, query);
			} else {
				keep(path, exchange.getRequestHeaders().getFirst("Content-Type"), query, body);
				answer(exchange, 200, "{}");
			}
		} catch (RuntimeException e) {
			answer(exchange, 500, new JSONObject().put("error", String.valueOf(e)).toString());
		}
	}

	private void get(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
		JSONObject app = data.getJSONObject("APP");
		switch (path) {
			case "/waf/agent/v1/app/dataSync":
				answer(exchange, 200, dataSync(query).toString());
				break;
			case "/waf/agent/api":
				answer(exchange, 200, apis(app).toString());
				break;
			case "/waf/agent/attackIndicatorList":
				answer(exchange, 200, data.optJSONArray("ATTACK_INDICATOR_LIST", new JSONArray()).toString());
				break;
			case "/waf/agent/ip/inboundLoadBalancerIP":
				answer(exchange, 200, data.optJSONObject("INBOUND_LOAD_BALANCER_IP", new JSONObject()).toString());
				break;
			default:
				answer(exchange, 404, "{\"error\":\"unknown path\"}");
		}
	}

	/** The app's APIs with the API changes posted since; an API is known by its path, method and action */
	private synchronized JSONArray apis(JSONObject app) {
		Map<String, Object> apis = new LinkedHashMap<>();
		JSONArray listed = app.optJSONArray("APP_HTTP_API", new JSONArray());
		for (int i = 0; i < listed.length(); i++) {
			apis.put(apiKey(listed.getJSONObject(i)), listed.getJSONObject(i));
		}
		for (JSONObject delta : deltas) {
			String key = delta.getString("key");
			JSONArray changed = key.startsWith("API_") ? delta.getJSONArray("data") : new JSONArray();
			for (int i = 0; i < changed.length(); i++) {
				if (key.equals("API_DELETE")) {
					apis.remove(apiKey(changed.getJSONObject(i)));
				} else {
					apis.put(apiKey(changed.getJSONObject(i)), changed.getJSONObject(i));
				}
			}
		}
		return new JSONArray(apis.values());
	}

	private static String apiKey(JSONObject api) {
		return api.optString("METHOD") + " " + api.optString("PATH") + "?" + api.optString("ACTION_PARAM_NAME") + "=" + api.optString("ACTION_PARAM_VALUE");
	}

	/** Whether the app or portal an agent names (if it names one) is the one of the data file */
	private boolean holds(String named, String part, String key) {
		return named == null || named.equals(String.valueOf(data.getJSONObject(part).opt(key)));
	}

	/** The full data for an agent that has synced nothing yet, and every change newer than what it has */
	private synchronized JSONObject dataSync(Map<String, String> query) {
		long syncedVersion = Long.parseLong(query.getOrDefault("syncedVersion", "-1"));
		JSONObject answer = new JSONObject();
		if (syncedVersion < FULL_DATA_VERSION) {
			JSONObject agent = new JSONObject().put("AGENT_ID", query.get("agentIP") + "-" + query.get("agentPort")).put("USER", query.get("agentUser"))
					.put("IP", query.get("agentIP")).put("PORT", Integer.parseInt(query.get("agentPort"))).put("AGENT_ENABLED", true)
					.put("AGENT_VERSION", query.get("agentVersion"));
			JSONObject fullData = new JSONObject().put("APP", data.getJSONObject("APP")).put("AGENT", agent);
			if ("true".equals(query.get("includePortal"))) {
				fullData.put("PORTAL", data.getJSONObject("PORTAL"));
			}
			answer.put("full_data", new JSONObject().put("version", FULL_DATA_VERSION).put("data", fullData));
			syncedVersion = FULL_DATA_VERSION;
		}
		JSONArray syncData = new JSONArray();
		for (JSONObject delta : deltas) {
			if (delta.getLong("version") > syncedVersion) {
				syncData.put(delta);
			}
		}
		return answer.put("sync_data", syncData);
	}

	private void admin(HttpExchange exchange, String path, Map<String, String> query, byte[] body) throws IOException {
		if (path.equals("/admin/delta") && "POST".equals(exchange.getRequestMethod())) {
			JSONObject delta = new JSONObject(new String(body, StandardCharsets.UTF_8));
			synchronized (this) {
				delta.put("version", FULL_DATA_VERSION + deltas.size() + 1);
				deltas.add(delta);
			}
			answer(exchange, 200, new JSONObject().put("version", delta.getLong("version")).toString());
		} else if (path.equals("/admin/received")) {
			answer(exchange, 200, new JSONArray(received.getOrDefault(query.get("path"), List.of())).toString());
		} else {
			answer(exchange, 404, "{\"error\":\"unknown path\"}");
		}
	}

	/** Keeps a report: its query, and its body as JSON or as the form's fields */
	private void keep(String path, String contentType, Map<String, String> query, byte[] body) {
		String text = new String(body, StandardCharsets.UTF_8);
		JSONObject report = new JSONObject().put("query", new JSONObject(query));
		if (contentType != null && contentType.startsWith("application/json")) {
			report.put("body", text.trim().startsWith("[") ? new JSONArray(text) : new JSONObject(text));
		} else {
			report.put("form", new JSONObject(decode(text)));
		}
		received.computeIfAbsent(path, p -> new ArrayList<>()).add(report);
	}

	/** Whether the header carries SystemAuth app-time-signature, signed within the last minutes with the agent's key */
	private boolean isSigned(String authorization) {
		if (systemAuthKey == null) {
			return true;
		}
		if (authorization == null || !authorization.startsWith("SystemAuth ")) {
			return false;
		}
		String[] parts = authorization.substring("SystemAuth ".length()).split("-");
		if (parts.length < 3) {
			return false;
		}
		String time = parts[parts.length - 2];
		try {
			if (Math.abs(System.currentTimeMillis() - Long.parseLong(time)) > SIGNATURE_VALIDITY_MILLIS) {
				return false;
			}
			Signature signature = Signature.getInstance("MD5withRSA");
			signature.initVerify(systemAuthKey);
			signature.update(time.getBytes(StandardCharsets.UTF_8));
			return signature.verify(HexFormat.of().parseHex(parts[parts.length - 1].toLowerCase()));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return false;
		}
	}

	/** An indicator file as the TIP agent reads it: records of the indicator's bytes, its category and confidence, sorted */
	private byte[] indicatorFile(String indicatorType) throws IOException {
		String type = indicatorType.toUpperCase();
		JSONArray indicators = data.optJSONObject("TIP_INDICATORS", new JSONObject()).optJSONArray(type, new JSONArray());
		// TOR IPv6 nodes are bare addresses; the others carry category and confidence after each
		int metaLength = type.equals("TOR_IPV6") ? 0 : 2;
		List<byte[]> records = new ArrayList<>();
		Roaring64NavigableMap torIPv4 = new Roaring64NavigableMap();
		for (int i = 0; i < indicators.length(); i++) {
			JSONObject indicator = indicators.getJSONObject(i);
			String value = indicator.getString("VALUE");
			if (type.equals("TOR_IPV4")) {
				// TOR IPv4 nodes: a serialized bitmap of the addresses
				torIPv4.addLong(IPUtil.ipToLong(value));
				continue;
			}
			byte[] key = indicatorBytes(type, value);
			ByteBuffer record = ByteBuffer.allocate(key.length + metaLength).put(key);
			if (metaLength > 0) {
				record.put((byte) (1 << indicator.getInt("CATEGORY"))).put((byte) indicator.getInt("CONFIDENCE"));
			}
			records.add(record.array());
		}
		if (type.equals("TOR_IPV4")) {
			ByteArrayOutputStream bitmap = new ByteArrayOutputStream();
			torIPv4.serialize(new DataOutputStream(bitmap));
			return bitmap.toByteArray();
		}
		records.sort((a, b) -> {
			for (int i = 0; i < a.length - metaLength; i++) {
				if (a[i] != b[i]) {
					return Byte.compare(a[i], b[i]);
				}
			}
			return 0;
		});
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		records.forEach(file::writeBytes);
		return file.toByteArray();
	}

	private static byte[] indicatorBytes(String type, String value) {
		try {
			switch (type) {
				case "IPV4":
				case "IPV6":
				case "TOR_IPV6":
					return InetAddress.getByName(value).getAddress();
				default:
					long[] hash = LongTupleHashFunction.xx128().hashBytes(value.getBytes());
					return ByteBuffer.allocate(16).putLong(hash[1]).putLong(hash[0]).array();
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Indicator " + value + " is not an address", e);
		}
	}

	private static Map<String, String> decode(String encoded) {
		Map<String, String> values = new LinkedHashMap<>();
		if (encoded != null) {
			for (String pair : encoded.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return values;
	}

	private static void answer(HttpExchange exchange, int status, String json) throws IOException {
		answer(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, int status, String contentType, byte[] content) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(content);
		}
	}

	/** The public key of the agents' SystemAuth signature, from its X.509 encoding in hex */
	public static PublicKey publicKey(String hex) throws GeneralSecurityException {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(HexFormat.of().parseHex(hex.trim().toLowerCase())));
	}

	public static void main(String[] args) throws Exception {
		JSONObject data = new JSONObject(Files.readString(Path.of(args[1])));
		PublicKey key = args.length > 2 ? publicKey(Files.readString(Path.of(args[2]))) : null;
		int port = new WAFServer(Integer.parseInt(args[0]), data, key).start();
		System.out.println("WAF server stand-in listening on 127.0.0.1:" + port);
	}
}
