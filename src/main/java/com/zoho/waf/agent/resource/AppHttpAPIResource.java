/*
 * Describes a called HTTP endpoint by server name, port, URI and method. It writes these under
 * fixed keys on top of the base resource-type entry and reads them back from the same keys.
 * Equality covers all four fields, so repeated calls to one endpoint collapse together.
 */
package com.zoho.waf.agent.resource;

import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Objects;

/**
 * An HTTP endpoint called by the app: server, port, path and method.
 */
public class AppHttpAPIResource extends AppAPIResource {

	private static final String SERVER_NAME = "SERVER_NAME";
	private static final String PORT = "PORT";
	private static final String URI = "URI";
	private static final String METHOD = "METHOD";

	private final String serverName;
	private final int port;
	private final String uri;
	private final String method;

	public AppHttpAPIResource(String serverName, int port, String uri, String method) {
		this.serverName = serverName;
		this.port = port;
		this.uri = uri;
		this.method = method;
	}

	AppHttpAPIResource(DataFormat data) {
		// Reads the same keys that getData writes; the port is fetched with get and converted by
		// WAFCommonUtil.toInt.
		this(data.getString(SERVER_NAME), WAFCommonUtil.toInt(data.get(PORT)), data.getString(URI), data.getString(METHOD));
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		// Starts from the base data, which already holds RESOURCE_TYPE API, so
		// AppResource.getInstance can turn the result back into this class.
		DataFormat data = super.getData(formatter);
		data.put(SERVER_NAME, serverName);
		data.put(PORT, port);
		data.put(URI, uri);
		data.put(METHOD, method);
		return data;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AppHttpAPIResource)) {
			return false;
		}
		AppHttpAPIResource other = (AppHttpAPIResource) o;
		// Port is compared as an int first; the strings may be null, so two endpoints that both
		// have a null method still match.
		return port == other.port && Objects.equals(serverName, other.serverName) && Objects.equals(uri, other.uri) && Objects.equals(method, other.method);
	}

	@Override
	public int hashCode() {
		return Objects.hash(serverName, port, uri, method);
	}
}
