package com.zoho.waf.api.type;

/**
 * A request addressed to an app API, whatever its protocol.
 */
public interface APIDefinition {

	public enum PROTOCOL {
		HTTP
	}

	public PROTOCOL getAPIProtocol();
}
