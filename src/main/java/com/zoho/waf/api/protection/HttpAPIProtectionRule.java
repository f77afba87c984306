/*
 * Holds one API protection rule built from a DataFormat config. Its TYPE string picks an
 * API_PROTECTION_TYPE, and its PARAM, QUERY_PARAM, BODY_PARAM, REQ_HEADER and COOKIE children
 * become name-or-pattern maps of parameter, header and cookie rules. The constructor and
 * update(DataFormat) both run initHeaders, initParameters and initCookies on the same data, but
 * update first replaces every map so no entry from the previous config survives. Lookup methods
 * resolve a request item's rule by name, and query and body lookups fall back to the common PARAM
 * map. getData writes the config back under the same keys, and getInstance maps each type to the
 * subclass that is built for it.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIErrorCode;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.http.WAFAppHttpAPICookie;
import com.zoho.waf.api.http.WAFAppHttpAPIParam;
import com.zoho.waf.api.http.WAFAppHttpAPIRequestHeader;
import com.zoho.waf.api.protection.attack.HttpAPIAttackProtection;
import com.zoho.waf.api.protection.attack.pathtraversal.PathTraversalProtection;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.MapUtil;
import com.zoho.waf.util.StringOrPatternKeyMap;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * The subclasses shown call this constructor and update first, then read their own keys from the
 * same data and extend getData with them.
 */
public class HttpAPIProtectionRule extends Rule implements DataFormattable {

	private static final Logger LOGGER = Logger.getLogger(HttpAPIProtectionRule.class.getName());
	
	public static final String RESOURCE_NAME = "HttpAPIProtectionRule";
	
	public static final String PARAM = "PARAM"; // No I18n
	public static final String TYPE = "TYPE"; // No I18n
	public static final String QUERY_PARAM = "QUERY_PARAM"; // No I18n
	public static final String BODY_PARAM = "BODY_PARAM"; // No I18n
	public static final String REQ_HEADER = "REQ_HEADER"; // No I18n
	public static final String COOKIE = "COOKIE";// No I18n
	public static final String PATH_PARAM = "PATH_PARAM";// No I18n
	
	/**
	 * A constant is matched from the TYPE value after upper-casing, so a TYPE of xss_protection
	 * selects XSS_PROTECTION; resourceName is a separate name carried by each constant.
	 */
	public enum API_PROTECTION_TYPE {
		
		AUTHENTICATION ("AuthenticationRule"),
		AUTHORIZATION ("AuthorizationRule"),
		CAPTCHA_PROTECTION ("CaptchaProtectionRule"),
		CORS_PROTECTION ("CORSAPIProtectionRule"),
		CSRF_PROTECTION ("CSRFProtectionRule"),
		METHOD_PROTECTION ("HttpMethodProtectionRule"),
		FRAMING_PROTECTION ("FramingProtectionRule"),		
		HTTP_CACHE_PROTECTION ("HttpCacheProtectionRule"),
		HSTS_PROTECTION ("HSTSAPIProtectionRule"),
		MATRIX_PARAM_PROTECTION ("MatrixParamProtectionRule"),
		REMOTE_IP_PROTECTION ("RemoteIPProtectionRule"),
		
		/**
		 * Of the types from here on, all but PATH_TRAVERSAL_PROTECTION are built by getInstance as
		 * one shared HttpAPIAttackProtection class.
		 */
		SQL_INJECTION_PROTECTION ("SQLInjectionProtection"), 
		PATH_TRAVERSAL_PROTECTION ("PathTraversalProtectionRule"),
		SSRF_PROTECTION ("SSRFProtection"),
		XSS_PROTECTION ("XSSProtection"), 
		OS_COMMAND_INJECTION_PROTECTION ("CommandInjectionProtection"),
		CODE_INJECTION_PROTECTION ("CodeInjectionProtection");

		
		private String resourceName;

		API_PROTECTION_TYPE (String name) {
			this.resourceName = name;
		}
		
		public String getResourceName() {
			return this.resourceName;
		}
	}
	
	private WAFApp app;
	private String type;
	private API_PROTECTION_TYPE protectionType;
	
	/**
	 * Common parameter rules from PARAM children, used as the fallback for both query and body
	 * lookups; getParameterRule checks it for null because it stays null after construction when
	 * no PARAM child exists.
	 */
	private StringOrPatternKeyMap<String, WAFAppHttpAPIParam> apiProtectionParams;
	/**
	 * Query-only and body-only parameter rules stay null unless QUERY_PARAM or BODY_PARAM children
	 * are present, and their getters hand that null back as is.
	 */
	private StringOrPatternKeyMap<String, WAFAppHttpAPIParam> apiProtectionQueryParams;
	private StringOrPatternKeyMap<String, WAFAppHttpAPIParam> apiProtectionBodyParams;
	/**
	 * Header and cookie maps are created eagerly, so their lookups and the isEmpty checks in
	 * getData need no null test.
	 */
	private StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> apiProtectionReqHeaders = new StringOrPatternKeyMap<>();
	private StringOrPatternKeyMap<String, WAFAppHttpAPICookie> apiProtectionCookies = new StringOrPatternKeyMap<>();
	
	public HttpAPIProtectionRule(WAFApp app, DataFormat data) throws RuleException, APIException {
		// Rule is given the agent rule engine manager and the raw data. app must be assigned
		// before the init calls, because every header, parameter and cookie rule is built with it.
		super(WAFAgentRuleEngineManager.getInstance(), null, data); //initialize Rule superclass config
		this.app = app;
		this.type = data.getString(TYPE);
		// valueOf throws IllegalArgumentException when the upper-cased TYPE names no constant, so
		// construction stops before any map is filled.
		this.protectionType = API_PROTECTION_TYPE.valueOf(this.type.toUpperCase());		
		initHeaders(data);
		initParameters(data);
		initCookies(data);		
	}
	
	public void update(DataFormat data) throws RuleException, APIException {
		// Each map is replaced rather than cleared, so a map handed out earlier by a getter keeps
		// its old entries while this rule moves to the new ones. The query and body maps go back
		// to null and are rebuilt only if the new data has those children.
		apiProtectionParams = new StringOrPatternKeyMap<String, WAFAppHttpAPIParam>();
		apiProtectionQueryParams = null;
		apiProtectionBodyParams = null;
		apiProtectionReqHeaders = new StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader>();
		apiProtectionCookies = new StringOrPatternKeyMap<String, WAFAppHttpAPICookie>();
		
		initHeaders(data);
		initParameters(data);
		initCookies(data);
	}

	private void initCookies(DataFormat data) throws RuleException, APIException {
		// A missing COOKIE child leaves the map as it is. Each cookie is registered under both its
		// name and its name pattern, so a lookup by the request's cookie name can match either.
		if(data.getAllChildAsFormat(COOKIE) != null) {
			Collection<DataFormat> cookies = data.getAllChildAsFormat(COOKIE);
			for(DataFormat cookieData : cookies) {
				WAFAppHttpAPICookie cookie = new WAFAppHttpAPICookie(app, cookieData);
				apiProtectionCookies.put(cookie.getName(), cookie.getNamePattern(), cookie);
			}
		}
	}

	private void initParameters(DataFormat data) throws RuleException, APIException {
		// Each of the three blocks builds its map only when its child list exists. A config with
		// QUERY_PARAM but no PARAM therefore leaves apiProtectionParams at its prior value.
		if(data.getAllChildAsFormat(PARAM) != null) {
			apiProtectionParams = new StringOrPatternKeyMap<String, WAFAppHttpAPIParam>();
			Collection<DataFormat> parameters = data.getAllChildAsFormat(PARAM);
			for(DataFormat paramData : parameters) {
				WAFAppHttpAPIParam param = new WAFAppHttpAPIParam(app, paramData);
				apiProtectionParams.put(param.getName(), param.getNamePattern(), param);
			}
		}
		
		if(data.getAllChildAsFormat(QUERY_PARAM) != null) {
			apiProtectionQueryParams = new StringOrPatternKeyMap<String, WAFAppHttpAPIParam>();
			Collection<DataFormat> parameters = data.getAllChildAsFormat(QUERY_PARAM);
			for(DataFormat paramData : parameters) {
				WAFAppHttpAPIParam param = new WAFAppHttpAPIParam(app, paramData);
				apiProtectionQueryParams.put(param.getName(), param.getNamePattern(), param);
			}
		}
		
		if(data.getAllChildAsFormat(BODY_PARAM) != null) {
			apiProtectionBodyParams = new StringOrPatternKeyMap<String, WAFAppHttpAPIParam>();
			Collection<DataFormat> parameters = data.getAllChildAsFormat(BODY_PARAM);
			for(DataFormat paramData : parameters) {
				WAFAppHttpAPIParam param = new WAFAppHttpAPIParam(app, paramData);
				apiProtectionBodyParams.put(param.getName(), param.getNamePattern(), param);
			}
		}
	}

	private void initHeaders(DataFormat data) throws RuleException, APIException {
		if(data.getAllChildAsFormat(REQ_HEADER) != null) {
			Collection<DataFormat> headers = data.getAllChildAsFormat(REQ_HEADER);
			for(DataFormat headerData : headers) {
				WAFAppHttpAPIRequestHeader header = new WAFAppHttpAPIRequestHeader(app, headerData);
				// The check runs on the built header's name before it is stored, and it ignores
				// letter case, so Content-Length is refused as well; the SEVERE log is followed by
				// INVALID_HEADER_RULE.
				if(header.getName().equalsIgnoreCase("content-length")) {
                    LOGGER.log(Level.SEVERE, "content-length header shouldn't be configured in protection rule");
                    throw new APIException(APIErrorCode.INVALID_HEADER_RULE);
                }
				apiProtectionReqHeaders.put(header.getName(), header.getNamePattern(), header);
			}
		}
	}

	/**
	 * Both Rule hooks are no-ops here; configuration changes go through update(DataFormat)
	 * instead.
	 */
	@Override
	public void create() {
	}

	@Override
	public void update(Object input) {
	}
	
	/**
	 * Looks in the query-only map first and falls back to the common PARAM map. For example, with
	 * id defined only under PARAM, a query lookup of id returns the PARAM rule; it returns null if
	 * neither map holds the name.
	 */
	public WAFAppHttpAPIParam getQueryOrCommonParameterRule(String name) {
		WAFAppHttpAPIParam param = null;
		if(apiProtectionQueryParams !=null) {
			param = apiProtectionQueryParams.get(name);
		}
		if(param == null) {
			param = getParameterRule(name);
		}
		return param;
	}
	
	/**
	 * Uses the same order, body first and then common, so a body-specific rule for a name takes
	 * precedence over a PARAM rule of the same name.
	 */
	public WAFAppHttpAPIParam getBodyOrCommonParameterRule(String name) {
		WAFAppHttpAPIParam param = getBodyParameterRule(name);
		if(param==null) {
			param = getParameterRule(name);
		}
		return param;
	}
	
	public WAFAppHttpAPIParam getBodyParameterRule(String name) {
		if(apiProtectionBodyParams != null) {
			return apiProtectionBodyParams.get(name);
		}
		return null;
	}
	
	private WAFAppHttpAPIParam getParameterRule(String name) {
		if(apiProtectionParams !=null) {
			return apiProtectionParams.get(name);
		}
		return null;
	}
	
	public WAFAppHttpAPIRequestHeader getProtectionHeader(String name) {
		return apiProtectionReqHeaders.get(name);
	}
	
	public WAFAppHttpAPICookie getProtectionCookie(String name) {
		return apiProtectionCookies.get(name);
	}
	
	public StringOrPatternKeyMap<String, WAFAppHttpAPIParam> getProtectionParameters() {
		return apiProtectionParams;
	}
	
	public StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> getProtectionHeaders() {
		return apiProtectionReqHeaders;
	}
	
	public StringOrPatternKeyMap<String, WAFAppHttpAPICookie> getProtectionCookies() {
		return apiProtectionCookies;
	}
	
	public StringOrPatternKeyMap<String, WAFAppHttpAPIParam> getProtectionQueryParameters() {
		return apiProtectionQueryParams;
	}
	
	public StringOrPatternKeyMap<String, WAFAppHttpAPIParam> getProtectionBodyParameters() {
		return apiProtectionBodyParams;
	}
	
	public String getType() {
		return type;
	}
		
	public API_PROTECTION_TYPE getProtectionType() {
		return this.protectionType;
	}
	
	@Override
	public DataFormat getData (FormatFactory formatter) {
		// Starts from Rule's output and adds TYPE plus one child list for each non-empty map, with
		// every item serialized by the same formatter. A round trip therefore keeps only the lists
		// that had entries.
		DataFormat dataFormat = super.getData(formatter);
		
		dataFormat.put(TYPE, type);
		
		// The parameter maps go through MapUtil.isNotEmpty because they can be null, while the
		// header and cookie maps are always set and are checked with isEmpty directly.
		if(MapUtil.isNotEmpty(apiProtectionParams)) {
			dataFormat.putChildViaFormat(PARAM, getProtectionParameters().values().stream()
										.map(res -> res.getData(formatter))
										.collect(Collectors.toList()));		
		}
		if(MapUtil.isNotEmpty(apiProtectionQueryParams)) {
			dataFormat.putChildViaFormat(QUERY_PARAM, apiProtectionQueryParams.values().stream()
																	  .map(res -> res.getData(formatter))
																	  .collect(Collectors.toList()));
			
		}
		if(MapUtil.isNotEmpty(apiProtectionBodyParams)) {
			dataFormat.putChildViaFormat(BODY_PARAM, apiProtectionBodyParams.values().stream()
																	  .map(res -> res.getData(formatter))
																	  .collect(Collectors.toList()));
		}
		if(!apiProtectionReqHeaders.isEmpty()) {
			dataFormat.putChildViaFormat(REQ_HEADER, getProtectionHeaders().values().stream()
										.map(res -> res.getData(formatter)).collect(Collectors.toList()));
		}
		if(!apiProtectionCookies.isEmpty()) {
			dataFormat.putChildViaFormat(COOKIE, getProtectionCookies().values().stream()
										.map(res -> res.getData(formatter)).collect(Collectors.toList()));
		}
		
		return dataFormat;
	}
	
	/**
	 * Resolves the constant from TYPE here, so an unknown type fails before any subclass
	 * constructor runs; that constructor then reads TYPE again through the base constructor.
	 */
	public static HttpAPIProtectionRule getInstance(WAFApp app, DataFormat dataFormat) throws RuleException, APIException {
		API_PROTECTION_TYPE type = API_PROTECTION_TYPE.valueOf(StringUtil.toUpperCase(dataFormat.getString(TYPE)));
		return getInstance(app, type, dataFormat);
	}
	
	public static HttpAPIProtectionRule getInstance(WAFApp app, API_PROTECTION_TYPE type, DataFormat dataFormat) throws RuleException, APIException {
		// The cases list all 17 constants, so the default branch that returns null is reached only
		// by a constant added to the enum without a case here.
		switch (type) {
			case AUTHENTICATION : return new AuthenticationRule(app, dataFormat);
			case AUTHORIZATION : return new AuthorizationRule(app, dataFormat);
			case CAPTCHA_PROTECTION : return new CaptchaProtectionRule(app, dataFormat);
			case CSRF_PROTECTION : return new CSRFProtectionRule(app, dataFormat);
			case CORS_PROTECTION : return new CORSAPIProtectionRule(app, dataFormat);
			case METHOD_PROTECTION : return new HttpMethodProtectionRule(app, dataFormat);
			case FRAMING_PROTECTION : return new FramingProtectionRule(app, dataFormat);
			case HSTS_PROTECTION : return new HSTSAPIProtectionRule(app, dataFormat);
			case HTTP_CACHE_PROTECTION : return new HttpCacheProtectionRule(app, dataFormat);
			case MATRIX_PARAM_PROTECTION : return new MatrixParamAPIProtectionRule(app, dataFormat);
			case REMOTE_IP_PROTECTION : return new RemoteIPProtectionRule(app, dataFormat);
			case SQL_INJECTION_PROTECTION :
			case SSRF_PROTECTION :
			case XSS_PROTECTION :
			case OS_COMMAND_INJECTION_PROTECTION :
			case CODE_INJECTION_PROTECTION :
				return new HttpAPIAttackProtection(app, dataFormat);
			case PATH_TRAVERSAL_PROTECTION :
				return new PathTraversalProtection(app, dataFormat);
			default: return null;
		}
	}
}
