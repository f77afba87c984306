/*
 * Issues and tracks CSRF tokens carried in a cookie. For authenticated session requests, the token
 * is a SHA-512 hash of the session ticket and server name, salted with the user's registration
 * time. A shared cache maps server-name-prefixed tokens back to that ticket. Anonymous requests
 * get a random UUID that is never cached. validateAndSetCSRFCookie decides whether to issue, keep
 * or replace the cookie, and isUserSessionCSRFToken compares a client-supplied value with the
 * session's token.
 */
package com.zoho.waf.api.http;

import com.github.benmanes.caffeine.cache.Cache;
import com.zoho.waf.api.HttpSetCookie;
import com.zoho.waf.api.auth.SessionToken;
import com.zoho.waf.api.auth.Token;
import com.zoho.waf.api.auth.UserPrincipal;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.HttpResponseDefinition;
import com.zoho.waf.util.HashUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.cache.CacheManager;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class CSRFTokenUtil {

	private static final long SIZE = 1000;
	/**
	 * Evaluates to 1 and is paired with TimeUnit.HOURS when the cache is created.
	 */
	private static final long EXPIRE_TIME_IN_HOURSS = Duration.ofHours(1).toHours();
	private static final String SET_COOKIE = "Set-Cookie";

	/**
	 * Keys are serverName + "-" + token, so the same token on hosts "a" and "b" gives the separate
	 * entries "a-tok" and "b-tok".
	 */
	private static final Cache<String, String> CSRF_TOKEN_TO_TICKET_MAP = CacheManager.createCache(
			"csrfTokenToTicketCache", SIZE, EXPIRE_TIME_IN_HOURSS, TimeUnit.HOURS, "monitor", "csrf_token_to_ticket");

	/**
	 * The request must be an HttpAPIDefinition (it is cast) and clientID must be non-null; without
	 * a session ticket the expected token is null, so the result is false.
	 */
	public static boolean isUserSessionCSRFToken(HttpRequestDefinition request, String clientID) {

		String ticket = getTicket((HttpAPIDefinition) request);
		String csrfToken = getUserSessionCSRFToken(request, ticket);

		if (clientID.equals(csrfToken)) {
			// On a match the token is stored again under this host, keeping it mapped to the
			// ticket.
			addAuthCSRFTokenToMap(csrfToken, ticket, request.getServerName());
			return true;

		}
		return false;
	}

	/**
	 * No cookie means a token is issued. With a cookie and a session, a token is issued when the
	 * cache has no entry for it, and replaced when the entry names another ticket. A matching
	 * entry, or a cookie without a session, leaves the cookie as it is.
	 */
	static void validateAndSetCSRFCookie(String clientIdName, HttpRequestDefinition request) {
		String cookieValue = request.getCookie(clientIdName);
		String ticket = getTicket((HttpAPIDefinition) request);
		String salt = getSalt(request);
		String serverName = request.getServerName();
		if (cookieValue == null) {
			// cookie not set
			generateAndSetCSRFToken(request, clientIdName, ticket, salt);
		} else {
			if (ticket != null) {
				// cookie set and user is authenticated
				String storedTicket = getTicketFromCSRFTokenMap(cookieValue, serverName);
				if (storedTicket == null) {
					//cookie set and user is authenticated and session is not mapped with user session csrf token
					generateAndSetCSRFToken(request, clientIdName, ticket, salt);
				} else if (!ticket.equals(storedTicket)) {
					regenerateAndSetCSRFToken(request, clientIdName, cookieValue, ticket, salt);
				}
			}
		}
	}

	/**
	 * Returns null when there is no ticket; otherwise returns the cached value or freshly derives
	 * the session token.
	 */
	private static String getUserSessionCSRFToken(HttpRequestDefinition request, String ticket) {
		String serverName = request.getServerName();
		if (ticket != null) {
			String csrfToken = getTicketFromCSRFTokenMap(ticket, serverName);
			if (csrfToken == null) {
				String salt = getSalt(request);
				csrfToken = generateAuthCSRFToken(serverName, ticket, salt);
			}
			return csrfToken;
		}
		return null;
	}

	private static String getTicket(HttpAPIDefinition api) {
		Token token = api.getAuthenticatedToken();
		// Only SessionToken values count as tickets; any other token kind is treated as
		// unauthenticated.
		if (token != null && token instanceof SessionToken) {
			return token.getValue();
		}
		return null;
	}

	private static String getSalt(HttpRequestDefinition request) {
		HttpAPIDefinition api = (HttpAPIDefinition) request;
		UserPrincipal userPrincipal = (UserPrincipal) api.getRemoteUserPrincipal();
		if (userPrincipal != null) {
			// The salt is the registration time as a decimal string; without a principal it is
			// null.
			return userPrincipal.getUserRegisteredTime() + "";
		}
		return null;
	}

	private static void generateAndSetCSRFToken(HttpRequestDefinition request, String clientIdName, String ticket,
			String salt) {

		String serverName = request.getServerName();
		String csrfToken;
		// Only tokens for a valid ticket enter the cache; anonymous UUID tokens are never mapped,
		// so a later login finds them unmapped and issues a session token.
		if (WAFCommonUtil.isValid(ticket)) {
			csrfToken = generateAuthCSRFToken(serverName, ticket, salt);
			addAuthCSRFTokenToMap(csrfToken, ticket, serverName);
		} else {
			csrfToken = generateUnauthCSRFToken();
		}
		setCsrfCookie(request, clientIdName, csrfToken);
	}

	private static void regenerateAndSetCSRFToken(HttpRequestDefinition request, String clientIdName,
			String cookieValue, String ticket, String salt) {
		String serverName = request.getServerName();
		String csrfToken;

		csrfToken = generateAuthCSRFToken(serverName, ticket, salt);

		// The old cookie's entry is removed before the new one is stored, so the stale token no
		// longer resolves to the ticket.
		removeAuthCSRFTokenFromMap(cookieValue, serverName);

		csrfToken = generateAuthCSRFToken(serverName, ticket, salt);
		addAuthCSRFTokenToMap(csrfToken, ticket, serverName);

		setCsrfCookie(request, clientIdName, csrfToken);
	}

	private static String generateAuthCSRFToken(String serverName, String ticket, String salt) {
		// For ticket "t1" on host "h" the hashed input is "t1:h", binding the token to both
		// session and host.
		String password = ticket + ":" + serverName;
		return HashUtil.getHash(password, salt, HashUtil.HashType.SHA512);
	}

	private static String generateUnauthCSRFToken() {
		return UUID.randomUUID().toString();
	}

	private static void setCsrfCookie(HttpRequestDefinition request, String clientIdName, String csrfToken) {
		HttpResponseDefinition response = request.getResponse();
		HttpSetCookie cookie = new HttpSetCookie(clientIdName, csrfToken);
		// Path "/" makes the browser send the cookie on every path of the host.
		cookie.setPath("/");
		response.addHeader(SET_COOKIE, cookie.generateCookie());
	}

	private static void addAuthCSRFTokenToMap(String csrfToken, String ticket, String serverName) {
		CSRF_TOKEN_TO_TICKET_MAP.put(serverName + "-" + csrfToken, ticket);
	}

	private static void removeAuthCSRFTokenFromMap(String csrfToken, String serverName) {
		String key = serverName + "-" + csrfToken;
		if (CSRF_TOKEN_TO_TICKET_MAP.getIfPresent(key) != null) {
			CSRF_TOKEN_TO_TICKET_MAP.invalidate(key);
		}
	}

	private static String getTicketFromCSRFTokenMap(String csrfParamValue, String serverName) {
		return CSRF_TOKEN_TO_TICKET_MAP.getIfPresent(serverName + "-" + csrfParamValue);
	}

}
