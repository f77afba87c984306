package com.zoho.waf.agent.resource;

/**
 * An API, of this app or another, that an API of the app called.
 */
public abstract class AppAPIResource extends AppResource {

	@Override
	public RESOURCE_TYPE getResourceType() {
		return RESOURCE_TYPE.API;
	}
}
