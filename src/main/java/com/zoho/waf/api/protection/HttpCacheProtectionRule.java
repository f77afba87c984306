package com.zoho.waf.api.protection;

import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.concurrent.TimeUnit;

public class HttpCacheProtectionRule extends HttpAPIProtectionRule {

	private static final String ENABLE_PRAGMA = "ENABLE_PRAGMA";
	private static final String EXPIRES_VALUE = "EXPIRES_VALUE";
	private static final String CACHE_CONTROL_VALUE = "CACHE_CONTROL_VALUE";
	private static final String CACHE_CONTROL_DEFAULT_VALUE = "private,no-cache,no-store,max-age=0,must-revalidate";

	private boolean enablePragmaHeader ; 
	private long expiresValue = 0; 
	private String cacheControlValue = CACHE_CONTROL_DEFAULT_VALUE; 

	public HttpCacheProtectionRule(WAFApp app, DataFormat dataFormat) throws RuleException, APIException {
		super(app, dataFormat);
		// toBoolean is given true along with the raw value, which matches getData storing
		// ENABLE_PRAGMA only when it is false.
		this.enablePragmaHeader = WAFCommonUtil.toBoolean(true, dataFormat.get(ENABLE_PRAGMA));
		if(dataFormat.getString(CACHE_CONTROL_VALUE) != null) {
			this.cacheControlValue = dataFormat.getString(CACHE_CONTROL_VALUE);
		}
		// A result of -1 from toLong is taken as no value, which leaves expiresValue at 0.
		if(WAFCommonUtil.toLong(dataFormat.get(EXPIRES_VALUE)) != -1) {
			this.expiresValue = WAFCommonUtil.toLong(dataFormat.get(EXPIRES_VALUE));
		}
		if(cacheControlValue == null) {
			if(expiresValue == 0) {			
				this.cacheControlValue = CACHE_CONTROL_DEFAULT_VALUE; 
			}
			else {
				long expiresValueAsSeconds = TimeUnit.MILLISECONDS.toSeconds(expiresValue);
				this.cacheControlValue = "private,no-cache,no-store,max-age=" + expiresValueAsSeconds + ",must-revalidate"; //No I18N
			}
		}
	}
	
	@Override
	public void update(DataFormat data) throws RuleException, APIException {
		super.update(data);
		this.enablePragmaHeader = WAFCommonUtil.toBoolean(true, data.get(ENABLE_PRAGMA));
		// Unlike the constructor, a missing CACHE_CONTROL_VALUE sets null here so that the
		// derivation below runs, and a missing EXPIRES_VALUE resets the offset to 0.
		if(data.getString(CACHE_CONTROL_VALUE) != null) {
			this.cacheControlValue = data.getString(CACHE_CONTROL_VALUE);
		}
		else {
			this.cacheControlValue = null;
		}
		
		if(WAFCommonUtil.toLong(data.get(EXPIRES_VALUE)) != -1) {
			this.expiresValue = WAFCommonUtil.toLong(data.get(EXPIRES_VALUE));
		}
		else {
			this.expiresValue = 0;
		}
		
		// When no explicit value is given, the header is built from the offset in whole seconds.
		// EXPIRES_VALUE 60000 gives max-age=60, 1500 truncates to max-age=1, and an offset of 0
		// uses the default string.
		if(cacheControlValue == null) {
			if(expiresValue == 0) {			
				this.cacheControlValue = CACHE_CONTROL_DEFAULT_VALUE; 
			}
			else {
				long expiresValueAsSeconds = TimeUnit.MILLISECONDS.toSeconds(expiresValue);
				this.cacheControlValue = "private,no-cache,no-store,max-age=" + expiresValueAsSeconds + ",must-revalidate"; //No I18N
			}
		}
	}
	
	public boolean enablePragmaHeader() {
		return this.enablePragmaHeader;
	}
	
	public long getExpiresValue()	{
		return this.expiresValue;
	}
	
	public String getCacheControlValue() {
		return this.cacheControlValue;
	}
	
	public String getCacheControlDefaultValue() {
		return CACHE_CONTROL_DEFAULT_VALUE ;
	}
	
	@Override
	public DataFormat getData(FormatFactory formatter){
		DataFormat dataFormat = super.getData(formatter);
		if(!enablePragmaHeader()) {
			dataFormat.put(ENABLE_PRAGMA, enablePragmaHeader());
		}
		// A derived value such as max-age=60 differs from the default, so it is written back as
		// CACHE_CONTROL_VALUE along with EXPIRES_VALUE.
		if(!getCacheControlValue().equals(CACHE_CONTROL_DEFAULT_VALUE)) {
			dataFormat.put(CACHE_CONTROL_VALUE,getCacheControlValue());
		}
		if(getExpiresValue() != 0) {
			dataFormat.put(EXPIRES_VALUE, getExpiresValue());
		}
		return dataFormat;
	}
	
}
