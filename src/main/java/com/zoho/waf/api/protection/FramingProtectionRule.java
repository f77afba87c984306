/*
 * Holds the settings a framing validator uses to build a frame-ancestors policy: the cookie and
 * parameter names that carry allowed frame origins, a default policy value, a frame scope, and
 * whether the page's own origin is also allowed. Each setting is read from the rule data with a
 * built-in default, and getData writes them back under the same keys.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class FramingProtectionRule extends HttpAPIProtectionRule {

	private static final String ORIGIN_COOKIE_NAME = "ORIGIN_COOKIE_NAME";
	private static final String ORIGIN_PARAM_NAME = "ORIGIN_PARAM_NAME";
	private static final String DEFAULT_VALUE = "DEFAULT_VALUE";
	private static final String FRAME_SCOPE = "FRAME_SCOPE";
	private static final String SAME_ORIGIN = "SAME_ORIGIN";

	/**
	 * These initial values are the defaults, because the constructor passes each current value as
	 * the fallback when its key is missing from the data.
	 */
	private String originCookieName = "_zxor";
	private String originParamName = "frame_origin";
	private String defaultValue = "none";
	private String frameScope = "/";
	private boolean sameOrigin = true;

	public FramingProtectionRule(WAFApp wafInfo, DataFormat object) throws RuleException, APIException {
		super(wafInfo, object);
		this.originCookieName = object.getString(ORIGIN_COOKIE_NAME, originCookieName);
		this.originParamName = object.getString(ORIGIN_PARAM_NAME, originParamName);
		this.defaultValue = object.getString(DEFAULT_VALUE, defaultValue);
		this.frameScope = object.getString(FRAME_SCOPE, frameScope);
		this.sameOrigin = WAFCommonUtil.toBoolean(sameOrigin, object.get(SAME_ORIGIN));
	}

	@Override
	public void update(DataFormat object) throws RuleException, APIException {
		super.update(object);
		// update falls back to the literal defaults rather than the current values, so a key
		// dropped from the new data resets that setting instead of keeping the previous one.
		this.originCookieName = object.getString(ORIGIN_COOKIE_NAME, "_zxor");
		this.originParamName = object.getString(ORIGIN_PARAM_NAME, "frame_origin");
		this.defaultValue = object.getString(DEFAULT_VALUE, "none");
		this.frameScope = object.getString(FRAME_SCOPE, "/");
		this.sameOrigin = WAFCommonUtil.toBoolean(true, object.get(SAME_ORIGIN));
	}

	public String getOriginCookieName() {
		return originCookieName;
	}

	public String getOriginParamName() {
		return originParamName;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getFrameScope() {
		return frameScope;
	}

	public boolean isSameOrigin() {
		return sameOrigin;
	}

	@Override
	public DataFormat getData(FormatFactory factory) {
		DataFormat dataFormat = super.getData(factory);
		dataFormat.put(ORIGIN_COOKIE_NAME, getOriginCookieName());
		dataFormat.put(ORIGIN_PARAM_NAME, getOriginParamName());
		dataFormat.put(DEFAULT_VALUE, getDefaultValue());
		dataFormat.put(FRAME_SCOPE, getFrameScope());
		// SAME_ORIGIN is written only when false; because reading defaults to true, leaving it out
		// still restores the same value.
		if (!isSameOrigin()) {
			dataFormat.put(SAME_ORIGIN, isSameOrigin());
		}
		return dataFormat;
	}

}
