package com.zoho.waf.api.auth;

/**
 * A token of a browser session (a session ticket): its requests get CSRF protection.
 */
public class SessionToken extends Token {

	public SessionToken(String ticket) {
		super(ticket);
	}
}
