package com.zoho.waf.api;

/**
 * The value of a Set-Cookie header (RFC 6265) that the agent adds to a response.
 */
public class HttpSetCookie {

	private final String name;
	private final String value;
	private String path;

	public HttpSetCookie(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String generateCookie() {
		StringBuilder cookie = new StringBuilder(name).append('=').append(value);
		if (path != null) {
			cookie.append("; Path=").append(path);
		}
		return cookie.append("; Secure; SameSite=Strict").toString();
	}
}
