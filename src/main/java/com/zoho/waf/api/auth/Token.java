package com.zoho.waf.api.auth;

/**
 * The credential a request was authenticated with (a session ticket, an API token, ...).
 */
public abstract class Token {

	private final String value;

	protected Token(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
