/*
 * Holds the HTTP method settings for an API: a fixed list of standard methods, extra custom
 * methods, whether TRACE is allowed, whether method override is allowed, and a set of override
 * methods. Custom and override methods arrive as comma-separated strings. They are split into the
 * list and set that the getters return, and the raw strings are kept for getData. The constructor
 * and update read the same keys after the shared rule setup, and update also resets any setting
 * its data omits.
 */
package com.zoho.waf.api.protection;

import com.google.common.base.Splitter;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.HttpMethod;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HttpMethodProtectionRule extends HttpAPIProtectionRule {

	private static final String CUSTOM_METHODS = "CUSTOM_METHODS";
	private static final String ALLOW_TRACE = "ALLOW_TRACE";
	private static final String ALLOW_XHTTP_METHOD_OVERRIDE  = "ALLOW_XHTTP_METHOD_OVERRIDE";
	private static final String HTTP_OVERRIDE_METHODS = "HTTP_OVERRIDE_METHODS";
	
	/**
	 * Filled once by the static block with GET, POST, PUT, DELETE, HEAD and OPTIONS; the getter
	 * returns this shared list itself.
	 */
	private static final List<String> DEFAULT_ALLOWED_METHODS = new ArrayList<>();
	/**
	 * customMethodsStr is the raw value kept for getData, and customMethods is its split form,
	 * which stays null when the key is absent.
	 */
	private String customMethodsStr ;
	private List<String> customMethods; 
	private boolean allowTrace = false;
	private boolean allowHttpMethodOverride = false;
	/**
	 * Starts as PUT, PATCH and DELETE; a configured HTTP_OVERRIDE_METHODS replaces the whole set
	 * rather than adding to it.
	 */
	private Set<String> httpOverrideMethods = new HashSet<>(Arrays.asList("PUT","PATCH","DELETE"));
	private String overrideMethods;
	
	static {
		DEFAULT_ALLOWED_METHODS.add(HttpMethod.GET.name());
		DEFAULT_ALLOWED_METHODS.add(HttpMethod.POST.name());
		DEFAULT_ALLOWED_METHODS.add(HttpMethod.PUT.name());
		DEFAULT_ALLOWED_METHODS.add(HttpMethod.DELETE.name());
		DEFAULT_ALLOWED_METHODS.add(HttpMethod.HEAD.name());
		DEFAULT_ALLOWED_METHODS.add(HttpMethod.OPTIONS.name());
	}
	
	public HttpMethodProtectionRule(WAFApp app,  DataFormat data) throws RuleException, APIException {
		super(app, data);
		this.customMethodsStr = data.getString(CUSTOM_METHODS);
		if(customMethodsStr != null) {
			// String.split does not trim, so PATCH, PURGE yields PATCH and a second entry with a
			// leading space. Arrays.asList gives a fixed-size list backed by the split array.
			this.customMethods = Arrays.asList(customMethodsStr.split(",")); // No I18N
		}
		// getData writes these two flags only when they are true, so false is their stored
		// default.
		this.allowTrace = WAFCommonUtil.toBoolean(data.get(ALLOW_TRACE));
		this.allowHttpMethodOverride = WAFCommonUtil.toBoolean(data.get(ALLOW_XHTTP_METHOD_OVERRIDE));
		this.overrideMethods = data.getString(HTTP_OVERRIDE_METHODS);
		if(overrideMethods != null) {
			this.httpOverrideMethods = new HashSet<String>();
			List<String> list = Splitter.on(',').splitToList(overrideMethods);
			  for(String method : list) {
				  this.httpOverrideMethods.add(method);
			  }
		}
		else {
			// Storing the default string keeps overrideMethods non-null, so getData always writes
			// HTTP_OVERRIDE_METHODS, even for an unconfigured rule.
			this.overrideMethods = "PUT,PATCH,DELETE";
		}
	}
	
	@Override
	public void update(DataFormat data) throws RuleException, APIException {
		super.update(data);
		this.customMethodsStr = data.getString(CUSTOM_METHODS);
		if(customMethodsStr != null) {
			this.customMethods = Arrays.asList(customMethodsStr.split(",")); // No I18N
		}
		else {
			// Clearing the list here stops a custom list that was removed from the new data from
			// surviving the update.
			this.customMethods = null;
		}
		this.allowTrace = WAFCommonUtil.toBoolean(data.get(ALLOW_TRACE));
		this.allowHttpMethodOverride = WAFCommonUtil.toBoolean(data.get(ALLOW_XHTTP_METHOD_OVERRIDE));
		this.overrideMethods = data.getString(HTTP_OVERRIDE_METHODS);
		if(overrideMethods == null) {
			this.overrideMethods = "PUT,PATCH,DELETE";
		}
		// Splitter keeps empty pieces by default, so PUT,,DELETE gives a set holding PUT, DELETE
		// and an empty string; the set also drops duplicate names.
		this.httpOverrideMethods = new HashSet<String>(Splitter.on(',').splitToList(overrideMethods));
	}

	public List<String> getDefaultAllowedMethods() {
		return DEFAULT_ALLOWED_METHODS;
	}
	
	public List<String> getCustomMethods() {
		// a rule that names no custom method allows none
		return customMethods != null ? customMethods : Collections.emptyList();
	}
	
	public boolean isAllowTrace() {
		return allowTrace;
	}
	
	public boolean isAllowHttpMethodOverride() {
		return allowHttpMethodOverride;
	}
	
	public Set<String> getHttpOverrideMethods() {
		return httpOverrideMethods;
	}
	
	@Override
	public DataFormat getData(FormatFactory formatter){
		DataFormat dataFormat = super.getData(formatter);
		if(customMethodsStr != null) {
			dataFormat.put(CUSTOM_METHODS, customMethodsStr);
		}
		if(isAllowTrace()) {
			dataFormat.put(ALLOW_TRACE, isAllowTrace());
		}
		if(isAllowHttpMethodOverride()) {
			dataFormat.put(ALLOW_XHTTP_METHOD_OVERRIDE, isAllowHttpMethodOverride());
		}
		if(overrideMethods != null) {
			dataFormat.put(HTTP_OVERRIDE_METHODS, overrideMethods);
		}
		return dataFormat;
	}
}
