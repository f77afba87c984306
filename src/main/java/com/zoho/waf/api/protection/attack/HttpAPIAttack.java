/*
 * Records one attack detected on an HTTP API call: the request's protocol, URI, path, method,
 * remote address, and first Referer and User-Agent values, plus the request component that carried
 * the payload and, optionally, that component's name. An instance is built either from a live
 * HttpAPIDefinition during detection or back from a DataFormat. The DataFormat constructor reads
 * the same string keys that getData writes, so the two must stay in step.
 */
package com.zoho.waf.api.protection.attack;

import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.attack.AbstractAttack;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Map;

public class HttpAPIAttack extends AbstractAttack {

	/**
	 * Keys shared by getData and the DataFormat constructor. Renaming one stops stored attacks
	 * from being read back into that field.
	 */
	private static final String API_PROTOCOL = "PROTOCOL";
	private static final String URI = "URI";
	private static final String PATH = "PATH";
	private static final String METHOD = "METHOD";
	private static final String REMOTE_IP = "REMOTE_IP";
	private static final String REFERRER = "REFERRER";
	private static final String USER_AGENT = "USER_AGENT";
	private static final String COMPONENT_TYPE = "COMPONENT_TYPE";
	private static final String COMPONENT_NAME = "COMPONENT_NAME";

	private final APIDefinition.PROTOCOL protocol;
	private final String uri;
	private final String path;
	private final String method;
	private final String remoteIP;
	private final String referrer;
	private final String userAgent;

	private final HttpRequestDefinition.HTTP_REQUEST_COMPONENT componentType;
	private final String componentName;

	/**
	 * For components that have no name of their own, so getPayloadCarrier reports only the type
	 * name.
	 */
	public HttpAPIAttack(Attack type, String payload, HttpAPIDefinition inputHttpAPI, HttpRequestDefinition.HTTP_REQUEST_COMPONENT componentType) {
		this(type, payload, inputHttpAPI, componentType, null);
	}

	/**
	 * Request details are read once here, and the attack keeps only these values, not the
	 * HttpAPIDefinition itself.
	 */
	public HttpAPIAttack(Attack type, String payload, HttpAPIDefinition inputHttpAPI, HttpRequestDefinition.HTTP_REQUEST_COMPONENT componentType, String componentName) {
		super(type, payload);
		this.protocol = inputHttpAPI.getAPIProtocol();
		this.uri = inputHttpAPI.getURI();
		this.path = inputHttpAPI.getPath();
		this.method = inputHttpAPI.getMethod();
		this.remoteIP = inputHttpAPI.getRemoteAddr();
		String referrer = null, userAgent = null;
		// Lookups use the lowercase names "referer" and "user-agent", so they match only if the
		// header map holds lowercase keys. Only the first value of each header is kept. A missing
		// map, a missing header or an empty array leaves the field null.
		Map<String, String[]> headerMap = inputHttpAPI.getHeaderMap();
		if (headerMap != null) {
			String[] refererHeaderValues = headerMap.get("referer");
			if (refererHeaderValues != null && refererHeaderValues.length > 0) {
				referrer = refererHeaderValues[0];
			}
			String[] userAgentHeaderValues = headerMap.get("user-agent");
			if (userAgentHeaderValues != null && userAgentHeaderValues.length > 0) {
				userAgent = userAgentHeaderValues[0];
			}
		}
		this.referrer = referrer;
		this.userAgent = userAgent;
		this.componentType = componentType;
		this.componentName = componentName;
	}

	/**
	 * Rebuilds an attack from its serialized form. Protocol is optional here. COMPONENT_TYPE must
	 * hold an exact constant name, because Enum.valueOf throws on a null or unknown name.
	 */
	public HttpAPIAttack(DataFormat data) {
		super(data);

		String protocolAsString = data.getString(API_PROTOCOL);
		APIDefinition.PROTOCOL protocol = null;
		if (protocolAsString != null) {
			protocol = APIDefinition.PROTOCOL.valueOf(protocolAsString);
		}
		this.protocol = protocol;
		this.uri = data.getString(URI);
		this.path = data.getString(PATH);
		this.method = data.getString(METHOD);
		this.remoteIP = data.getString(REMOTE_IP);
		this.referrer = data.getString(REFERRER);
		this.userAgent = data.getString(USER_AGENT);
		this.componentType = HttpRequestDefinition.HTTP_REQUEST_COMPONENT.valueOf(data.getString(COMPONENT_TYPE));
		this.componentName = data.getString(COMPONENT_NAME);

	}

	public APIDefinition.PROTOCOL getAPIProtocol() {
		return protocol;
	}

	public String getURI() {
		return uri;
	}

	public String getPath() {
		return path;
	}

	public String getMethod() {
		return method;
	}

	public String getRemoteIP() {
		return remoteIP;
	}

	public String getReferrer() {
		return referrer;
	}

	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * Exposes the enum through the Component type, which is what lets getPayloadCarrier call
	 * getName.
	 */
	public Component getComponentType() {
		return this.componentType;
	}

	public String getComponentName() {
		return this.componentName;
	}

	@Override
	public String getPayloadCarrier() {
		// Example: a QUERY_PARAM component named "id" gives the type's name followed by ":id".
		// With a null name, only the type's name is returned.
		String payloadCarrier = getComponentType().getName();
		if (getComponentName() != null) {
			payloadCarrier += ":" + getComponentName();
		}
		return payloadCarrier;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		// Base attack fields come first. Each field below is written only when it is non-null, so
		// absent keys stand for null values.
		DataFormat data = super.getData(formatter);
		if (getAPIProtocol() != null) {
			data.put(API_PROTOCOL, getAPIProtocol().name());
		}
		if (getURI() != null) {
			data.put(URI, getURI());
		}
		if (getPath() != null) {
			data.put(PATH, getPath());
		}
		if (getMethod() != null) {
			data.put(METHOD, getMethod());
		}
		if (getRemoteIP() != null) {
			data.put(REMOTE_IP, getRemoteIP());
		}
		if (getReferrer() != null) {
			data.put(REFERRER, getReferrer());
		}
		if (getUserAgent() != null) {
			data.put(USER_AGENT, getUserAgent());
		}
		if (getComponentType() != null) {
			// Writes the enum's name(), which is the exact form valueOf in the DataFormat
			// constructor needs to map it back.
			data.put(COMPONENT_TYPE, this.componentType.name());
		}
		if (getComponentName() != null) {
			data.put(COMPONENT_NAME, getComponentName());
		}
		return data;
	}

	@Override
	public String toString() {
		// Summary for logs. Null fields print as "null".
		return "Http API : " + getPath() + ", Method : " + getMethod() + ", Remote IP : " + getRemoteIP() + ", Payload Carrier Component Type: " + getComponentType() + " and Name: " + getComponentName();
	}

}
