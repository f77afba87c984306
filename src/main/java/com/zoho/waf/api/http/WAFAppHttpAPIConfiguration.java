/*
 * Keeps the HTTP APIs of an app in a nested index: config path, then HTTP method, then a Guava
 * table keyed by action parameter name and value. addAPI rejects duplicates and files each API
 * under its config path. Path patterns are also recorded in patternMapping, and APIs with path
 * parameters are registered with the PathResourceConfiguration. getAPI(Object) resolves an
 * incoming request by trying an exact path, then path-resource resolution, then the patterns in
 * registration order, and finally picks the API by action parameter. When nothing matches and API
 * discovery is enabled, learn drops the APIs on paths that discovery reports as wrong and adds the
 * newly learned ones.
 */
package com.zoho.waf.api.http;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.WAFAppAPIConfiguration;
import com.zoho.waf.api.error.APIErrorCode;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.pathparam.APIDiscoveryException;
import com.zoho.waf.api.pathparam.APILearnResult;
import com.zoho.waf.api.pathparam.PathResourceConfiguration;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

@SuppressWarnings("unchecked")
public class WAFAppHttpAPIConfiguration extends WAFAppAPIConfiguration {

	private static final Logger LOGGER = Logger.getLogger(WAFAppHttpAPIConfiguration.class.getName());

	/**
	 * Null until the first addAPI creates it; both lookup methods return null while it is null.
	 */
	protected Map<String, Map<String, Table<String, String, WAFAppHttpAPI>>> apiMapping;
	
	/**
	 * Insertion order matters: getFromPattern returns the first pattern that matches, so earlier
	 * registrations win when patterns overlap.
	 */
	protected Map<String, Pattern> patternMapping = new LinkedHashMap<>();

	private PathResourceConfiguration pathResourceConfiguration = null;

	public WAFAppHttpAPIConfiguration(WAFAgentProxy agentProxy) {
		super(agentProxy);
		pathResourceConfiguration = new PathResourceConfiguration(agentProxy);
	}

	@Override
	public void addAPI(WAFAppAPI api) throws APIException {
		addAPI((WAFAppHttpAPI) api);
	}

	/**
	 * The base class registration runs first, then the duplicate check against the exact path,
	 * method and action parameter key, and then the API is filed into the mapping.
	 */
	public void addAPI(WAFAppHttpAPI api) throws APIException {
		super.addAPI(api);
		WAFAppHttpAPI existingAPI = getAPI(api);
		if (existingAPI != null) {
			LOGGER.log(Level.WARNING,
					"App API: {0} with path: {1} and method: {2} already Initialized by App API: {3} so Duplicate API Initialization is not allowed",
					new Object[] { api.getName(), api.getPath(), api.getMethod(), existingAPI.getName() });
			throw new APIException(APIErrorCode.DUPLICATE_APP_API);
		}
		String configPath = getConfigPath(api);
		String configMethod = api.getMethod();
		String actionParamName = api.getActionParamName();
		String actionParamValue = api.getActionParamValue();
		if (apiMapping == null) {
			apiMapping = new LinkedHashMap<String, Map<String, Table<String, String, WAFAppHttpAPI>>>();
		}
		// A new path map is not stored here. The add overload below puts it into apiMapping, and
		// the method table is filled afterwards through the same reference.
		Map<String, Table<String, String, WAFAppHttpAPI>> pathMap = (Map<String, Table<String, String, WAFAppHttpAPI>>) apiMapping.get(configPath);
		if (pathMap == null) {
			pathMap = new HashMap<String, Table<String, String, WAFAppHttpAPI>>();
		}
		// An API without a path parameter map goes through the pattern overload, where a null
		// pattern stores only the key. An API with one is registered with the path resource
		// configuration; a discovery failure there becomes INVALID_PATH_PARAM, and an empty map
		// skips that registration.
		if (api.getPathParamMap() == null) {
			add(configPath, api.getPathPattern(), pathMap);
		}
		else {
			add(configPath, api, pathMap);
		}
		Table<String, String, WAFAppHttpAPI> methodTable = (Table<String, String, WAFAppHttpAPI>) pathMap.get(configMethod);
		if (methodTable == null) {
			methodTable = HashBasedTable.create();
			pathMap.put(configMethod, methodTable);
		}
		// The table row is the action parameter name and the column is its value. APIs without an
		// action parameter are looked up under the placeholder key for both.
		methodTable.put(actionParamName, actionParamValue, api);
	}

	/** The key of an API in the mapping: its path, or the resolved pattern of a path pattern */
	private static String getConfigPath(WAFAppHttpAPI api) {
		return api.isPathPattern() ? api.getPathPattern().pattern() : api.getPath();
	}

	/**
	 * Replaces any path map already stored under the key and returns the replaced one.
	 */
	public Map<String, Table<String, String, WAFAppHttpAPI>> add(String key, Map<String, Table<String, String, WAFAppHttpAPI>> value) {
		return apiMapping.put(key, value);
	}

	public Map<String, Table<String, String, WAFAppHttpAPI>> add(String key, Pattern pattern, Map<String, Table<String, String, WAFAppHttpAPI>> value) {
		if(pattern != null) {
			patternMapping.put(key, pattern);
		}
		return add(key, value);
	}

	public Map<String, Table<String, String, WAFAppHttpAPI>> add(String key, WAFAppHttpAPI api, Map<String, Table<String, String, WAFAppHttpAPI>> value) throws APIException {
		if (api.getPathParamMap() != null && api.getPathParamMap().size() > 0) {
			try {
				pathResourceConfiguration.addPathParamResource(api);
			}
			catch (APIDiscoveryException e) {
				LOGGER.log(Level.SEVERE, "API add failed for path {0} and method {1} due to exception {2}", new Object[] { api.getPath(), api.getMethod(), e.getMessage() });
				throw new APIException(APIErrorCode.INVALID_PATH_PARAM,e);
			}
		}
		return add(key, value);
	}

	@Override
	public void removeAPI(WAFAppAPI api) {
		super.removeAPI(api);
		removeAPI((WAFAppHttpAPI) api);
	}

	/**
	 * Removal prunes upward: an emptied method table is dropped, and an emptied path loses both
	 * its mapping and its pattern, so getFromPattern cannot route to a path that has no APIs left.
	 */
	public void removeAPI(WAFAppHttpAPI api) {
		String inputPath = getConfigPath(api);
		String inputMethod = api.getMethod();
		String opParamName = api.getActionParamName();
		String opParamValue = api.getActionParamValue();
		Map<String, Table<String, String, WAFAppHttpAPI>> pathMap = (Map<String, Table<String, String, WAFAppHttpAPI>>) apiMapping.get(inputPath);
		if (pathMap != null) {
			Table<String, String, WAFAppHttpAPI> methodMap = pathMap.get(inputMethod);
			if (methodMap != null) {
				methodMap.remove(opParamName, opParamValue);
				if (methodMap.isEmpty()) {
					pathMap.remove(inputMethod);
				}
			}
			if (pathMap.isEmpty()) {
				apiMapping.remove(inputPath);
				patternMapping.remove(inputPath);
			}
		}
	}

	@Override
	public WAFAppAPI getAPI(WAFAppAPI api) {
		return getAPI((WAFAppHttpAPI) api);
	}

	/**
	 * Exact lookup by config path, method and action parameter. If exactly one of the action
	 * parameter name and value is null, no branch matches and the result is null.
	 */
	public WAFAppHttpAPI getAPI(WAFAppHttpAPI api) {
		if (this.apiMapping == null) {
			return null;
		}
		String inputPath = getConfigPath(api);
		String inputMethod = api.getMethod();
		String opParamName = api.getActionParamName();
		String opParamValue = api.getActionParamValue();
		Map<String, Table<String, String, WAFAppHttpAPI>> pathMap = (Map<String, Table<String, String, WAFAppHttpAPI>>) apiMapping.get(inputPath);
		if (pathMap != null) {
			Table<String, String, WAFAppHttpAPI> methodMap = pathMap.get(inputMethod);
			if (methodMap != null && !methodMap.isEmpty()) {
				if (opParamName != null && opParamValue != null) {
					return methodMap.get(opParamName, opParamValue);
				}
				else if (opParamName == null && opParamValue == null) {
					// APIs without an action param are stored under a fixed placeholder key
					return methodMap.get("__Z_WAF_ACTION_PARAM__", "__Z_WAF_ACTION_PARAM__");
				}
			}
		}
		return null;
	}

	@Override
	public WAFAppAPI getAPI(Object key) throws APIException {
		if (key instanceof HttpAPIDefinition) {
			HttpAPIDefinition apiDefinition = (HttpAPIDefinition) key;
			String inputPath = apiDefinition.getPath();
			String inputMethod = apiDefinition.getMethod();
			if (apiMapping != null) {
				Map<String, Table<String, String, WAFAppHttpAPI>> pathMap = get(inputPath, inputMethod);
				if (pathMap != null) {
					Table<String, String, WAFAppHttpAPI> methodMap = pathMap.get(inputMethod);
					if (methodMap != null && !methodMap.isEmpty()) {
						for (String actionParam : methodMap.rowKeySet()) {
							String actionParamValue = apiDefinition.getParameter(actionParam);
							if (actionParamValue != null && !actionParam.equals("__Z_WAF_ACTION_PARAM__")) {
								WAFAppAPI api = methodMap.get(actionParam, actionParamValue);
								if (api != null) {
									apiDefinition.addValidatedParam(actionParam);
									return api;
								}
							}
						}
						WAFAppAPI api = methodMap.get("__Z_WAF_ACTION_PARAM__", "__Z_WAF_ACTION_PARAM__");
						if (api != null) {
							return api;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * The path is resolved in a fixed order: exact key, then the path resource configuration for
	 * paths with parameters, then a scan of the registered patterns. The first non-null result
	 * wins.
	 */
	public Map<String, Table<String, String, WAFAppHttpAPI>> get(String key, String method) throws APIException {
		if (this.apiMapping == null) {
			return null;
		}
		Map<String, Table<String, String, WAFAppHttpAPI>>  value = this.apiMapping.get(key);

		if (value == null) {
			value = getfromPathSegment(key, method);
			if (value == null) {
				value = getFromPattern(key);
				if (value == null) {
					return null;
				}
			}
		}

		return value;
	}

	private Map<String, Table<String, String, WAFAppHttpAPI>> getFromPattern(String key) {
		for (Map.Entry<String, Pattern> entry : patternMapping.entrySet()) {
			// matches() requires the whole path to fit the pattern; a pattern that only fits part
			// of the path does not select it.
			if (entry.getValue().matcher(key).matches()) {
				return apiMapping.get(entry.getKey());
			}
		}
		return null;
	}

	/**
	 * The leading slash is stripped so "/users/5" is resolved as "users/5". The path resource
	 * configuration maps it to the config path key used in apiMapping.
	 */
	private Map<String, Table<String, String, WAFAppHttpAPI>> getfromPathSegment(String key, String method) throws APIException {
		String normalisedKey = key;
		if (key.startsWith("/")) {
			normalisedKey = key.substring(1, key.length());
		}
		List<String> inputPathSegments = StringUtil.splitToList("/", normalisedKey);
		int inputSegments = inputPathSegments.size();
		String path = pathResourceConfiguration.getPath(normalisedKey, method);
		if (path != null) {
			return apiMapping.get(path);
		}
		return null;
	}

	@Override
	public void handleAPINotFound(HttpAPIDefinition apiDefinition) throws APIException, APIValidationException {
		// With discovery disabled, an unknown request fails with API_NOT_FOUND; with it enabled,
		// learn runs and the method returns without throwing for a discovery failure.
		if (getWAFAgent().isApiDiscoveryEnabled()) {
			learn(apiDefinition);
		}
		else {
			throw new APIValidationException(APIValidationErrorCode.API_NOT_FOUND);
		}
	}

	/**
	 * Wrong paths are removed before learned APIs are added, so a learned API that replaces one on
	 * a wrong path passes the duplicate check. A discovery failure is logged and swallowed, while
	 * an APIException from addAPI propagates.
	 */
	public void learn(HttpAPIDefinition apiDefinition) throws APIException {
		try {
			APILearnResult apiLearnResult = pathResourceConfiguration.learn(apiDefinition);
			if (apiLearnResult != null) {
				Map<String, Table<String, String, WAFAppHttpAPI>> methodMap;
				String learnMethod = apiLearnResult.getLearnMethod();
				if (apiLearnResult.getWrongPath() != null) {
					for (String wrongConfigPath : apiLearnResult.getWrongPath()) {
						methodMap = apiMapping.get(wrongConfigPath);
						if (methodMap != null) {
							// Both the method map and the table values are copied because
							// removeAPI removes entries from these same collections while the loop
							// runs.
							for (Map.Entry<String, Table<String, String, WAFAppHttpAPI>> methodMapEntry : new HashMap<>(methodMap).entrySet()) {
								Collection<WAFAppHttpAPI> apisToBeRemoved = new ArrayList<>(methodMapEntry.getValue().values());
								for (WAFAppHttpAPI apiToBeRemoved : apisToBeRemoved) {
									removeAPI((WAFAppAPI) apiToBeRemoved);
								}
							}
						}
					}
				}
				if (apiLearnResult.getLearnedAPIs() != null) {
					for (Map.Entry<String, WAFAppHttpAPI> apiEntry : apiLearnResult.getLearnedAPIs().entrySet()) {
						WAFAppHttpAPI appHttpApi = apiEntry.getValue();
						// A learned API that is already registered under the same path, method and
						// action parameter is skipped with a warning instead of making addAPI
						// throw.
						WAFAppHttpAPI existingAPI = getAPI(appHttpApi);
						if (existingAPI == null) {
							addAPI(appHttpApi);
						}
						else {
							LOGGER.log(Level.WARNING, "App API: {0} with path: {1} and method: {2} already initialized, so duplicate API  is dicarded during learn", new Object[] { appHttpApi.getName(), appHttpApi.getPath(), appHttpApi.getMethod() });
						}
					}
				}
			}
		}
		catch (APIDiscoveryException e) {
			LOGGER.log(Level.SEVERE, "API Discovery failed with exception", e);
		}
	}
}
