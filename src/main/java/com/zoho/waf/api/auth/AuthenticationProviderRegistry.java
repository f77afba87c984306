/*
 * Maps provider names to authentication providers in one static concurrent map shared across the
 * agent. Providers are registered with addAuthenticationProvider and looked up per rule with
 * getAuthenticationProvider, which never returns null.
 */
package com.zoho.waf.api.auth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The authentication providers by name. A rule that names no provider, or one that is not registered, gets the
 * container's.
 */
public class AuthenticationProviderRegistry {

	private static final Logger LOGGER = Logger.getLogger(AuthenticationProviderRegistry.class.getName());

	private static final AuthenticationProvider DEFAULT_PROVIDER = new ContainerAuthProvider();
	private static final Map<String, AuthenticationProvider> PROVIDERS = new ConcurrentHashMap<>();

	/**
	 * Keyed by the provider's own name, so registering a second provider with the same name
	 * replaces the first.
	 */
	public static void addAuthenticationProvider(AuthenticationProvider provider) {
		PROVIDERS.put(provider.getProviderName(), provider);
	}

	public static AuthenticationProvider getAuthenticationProvider(String name) {
		// A null name skips the map, since ConcurrentHashMap rejects null keys, and falls through
		// to the default.
		AuthenticationProvider provider = name != null ? PROVIDERS.get(name) : null;
		if (provider == null) {
			if (name != null) {
				// Only a named but unregistered provider is logged. The container provider itself
				// is not in the map, so asking for "container" by name also logs this before
				// returning it.
				LOGGER.log(Level.WARNING, "Authentication provider {0} is not registered, the container's is used", name);
			}
			return DEFAULT_PROVIDER;
		}
		return provider;
	}
}
