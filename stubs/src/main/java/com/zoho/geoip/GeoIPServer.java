/*
 * Stand-in for the Zoho GeoIP service that ZohoGeoIPParser asks (GET <GEO_IP_URL>?ip=..&type=json). It looks the
 * address up in the IPv4 ranges of its data file, one a line: first,last,COUNTRY_NAME,COUNTRY_CODE,REGION,CITY,LATITUDE,
 * LONGITUDE ('#' starts a comment), and answers those fields as JSON; an address in no range gets 404. It listens on
 * this machine only.
 *
 * Run: java -cp target/classes:$(cat target/cp.txt) com.zoho.geoip.GeoIPServer [port] [data file] (default 8093,
 * examples/waf/geoip.csv).
 */
package com.zoho.geoip;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zoho.waf.util.IPUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;

public class GeoIPServer {

	private static final String[] FIELDS = { "COUNTRY_NAME", "COUNTRY_CODE", "REGION", "CITY", "LATITUDE", "LONGITUDE" };

	private final HttpServer server;
	private final List<String> ranges;

	public GeoIPServer(int port, Path dataFile) throws IOException {
		ranges = Files.readAllLines(dataFile);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::lookup);
	}

	public int start() {
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void lookup(HttpExchange exchange) throws IOException {
		String ip = null;
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("ip=")) {
				ip = URLDecoder.decode(pair.substring(3), StandardCharsets.UTF_8);
			}
		}
		JSONObject answer = ip != null && IPUtil.isValidIPv4(ip) ? find(IPUtil.ipToLong(ip)) : null;
		int status = answer != null ? 200 : 404;
		byte[] body = (answer != null ? answer : new JSONObject().put("error", "address not found: " + ip)).toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject find(long address) {
		for (String line : ranges) {
			String[] columns = line.split(",");
			if (line.isBlank() || line.startsWith("#") || columns.length < 2 + FIELDS.length) {
				continue;
			}
			if (IPUtil.ipToLong(columns[0].trim()) <= address && address <= IPUtil.ipToLong(columns[1].trim())) {
				JSONObject answer = new JSONObject();
				for (int i = 0; i < FIELDS.length; i++) {
					String value = columns[2 + i].trim();
					answer.put(FIELDS[i], i >= 4 ? (Object) Double.valueOf(value) : value);
				}
				return answer;
			}
		}
		return null;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8093;
		Path data = Path.of(args.length > 1 ? args[1] : "examples/waf/geoip.csv");
		System.out.println("GeoIP stand-in listening on 127.0.0.1:" + new GeoIPServer(port, data).start());
	}
}
