/*
 * Maps provider names to authorization providers in one static concurrent map shared across the
 * agent. Providers are registered with addAuthorizationProvider and looked up per rule with
 * getAuthorizationProvider, which never returns null.
 */
package com.zoho.waf.api.auth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The authorization providers by name. A rule that names no provider, or one that is not registered, gets the
 * container's.
 */
public class AuthorizationProviderRegistry {

	private static final Logger LOGGER = Logger.getLogger(AuthorizationProviderRegistry.class.getName());

	private static final AuthorizationProvider DEFAULT_PROVIDER = new ContainerAuthProvider();
	private static final Map<String, AuthorizationProvider> PROVIDERS = new ConcurrentHashMap<>();

	/**
	 * Keyed by the provider's own name, so registering a second provider with the same name
	 * replaces the first.
	 */
	public static void addAuthorizationProvider(AuthorizationProvider provider) {
		PROVIDERS.put(provider.getProviderName(), provider);
	}

	public static AuthorizationProvider getAuthorizationProvider(String name) {
		// A null name skips the map, since ConcurrentHashMap rejects null keys, and falls through
		// to the default.
		AuthorizationProvider provider = name != null ? PROVIDERS.get(name) : null;
		if (provider == null) {
			if (name != null) {
				// Only a named but unregistered provider is logged. The container provider itself
				// is not in the map, so asking for "container" by name also logs this before
				// returning it.
				LOGGER.log(Level.WARNING, "Authorization provider {0} is not registered, the container's is used", name);
			}
			return DEFAULT_PROVIDER;
		}
		return provider;
	}
}
