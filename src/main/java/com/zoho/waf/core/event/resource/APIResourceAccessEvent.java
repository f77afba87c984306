/*
 * Records an access to an API resource, keeping its URL alongside the common resource-access
 * fields. When built from a live HttpRequestDefinition the URL is passed through
 * WAFCommonUtil.getMaskedUrl before it is kept. When rebuilt from a DataFormat it is taken as
 * stored. getData adds the URL under the API URL key.
 */
package com.zoho.waf.core.event.resource;

import com.zoho.waf.agent.resource.AppResource.RESOURCE_TYPE;
import com.zoho.waf.core.attack.AbstractAttack;
import com.zoho.waf.core.event.EventConstant.EventField;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class APIResourceAccessEvent extends ResourceAccessEvent {

	public APIResourceAccessEvent(String name, AbstractAttack attack, HttpRequestDefinition apiResource, RESOURCE_ACCESS_STATUS resourceAccessStatus) {
		super(name, attack, RESOURCE_TYPE.API, resourceAccessStatus);
		this.url = WAFCommonUtil.getMaskedUrl(apiResource.getURL());
	}
	
	/**
	 * Error variant: the superclass sets the status to ERROR and keeps the error message.
	 */
	public APIResourceAccessEvent(String name, AbstractAttack attack, HttpRequestDefinition apiResource, String errorMessage) {
		super(name, attack, RESOURCE_TYPE.API, errorMessage);
		this.url = WAFCommonUtil.getMaskedUrl(apiResource.getURL());
	}

	public APIResourceAccessEvent(DataFormat data) {
		super(data);
		// Read as stored, without masking it a second time.
		this.url = data.getString(EventField.API_URL.getName());
	}
	
	public String getAPIResourceURL() {
		return this.url;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		// Written even when null, unlike most optional fields in the superclass.
		data.put(EventField.API_URL.getName(), getAPIResourceURL());
		return data;
	}

	private String url;
}
