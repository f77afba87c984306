/*
 * Defines which COMPONENT names are allowed in three contexts: POLICY, HTTPPOLICY (the POLICY set
 * plus headers, params and requests) and REQUEST (parts of a request). getComponent turns a name
 * into a COMPONENT only if it is in that constant's set, and returns null otherwise.
 */
package com.zoho.waf.old.rule;

import java.util.Arrays;
import java.util.List;

public enum CONFIG
{
	POLICY(Arrays.asList(new COMPONENT[]
	{ COMPONENT.configurationmapping, COMPONENT.configurations, COMPONENT.policies, COMPONENT.http, COMPONENT.regexps, COMPONENT.jsonobject, COMPONENT.jsonarray, COMPONENT.html, COMPONENT.csv, COMPONENT.css, COMPONENT.attribute })), HTTPPOLICY(Arrays.asList(new COMPONENT[]
	{ COMPONENT.configurationmapping, COMPONENT.configurations, COMPONENT.policies, COMPONENT.http, COMPONENT.regexps, COMPONENT.jsonobject, COMPONENT.jsonarray, COMPONENT.html, COMPONENT.csv, COMPONENT.css, COMPONENT.attribute, COMPONENT.headers, COMPONENT.params,COMPONENT.requests })), REQUEST(Arrays.asList(new COMPONENT[]
	{ COMPONENT.remoteip, COMPONENT.param, COMPONENT.header, COMPONENT.file, COMPONENT.body, COMPONENT.response, COMPONENT.uri, COMPONENT.path, COMPONENT.method, COMPONENT.querystring, COMPONENT.server, COMPONENT.port }));


	List<COMPONENT> components;

	private CONFIG(List<COMPONENT> componentList)
	{
		this.components = componentList;
	}

	public COMPONENT getComponent(final String componentName)
	{
		try
		{

			// An unknown name makes valueOf throw IllegalArgumentException, which is caught below
			// so null is returned; a null name throws NullPointerException, which is not caught.
			// For example, "header" gives header under REQUEST but null under POLICY.
			final COMPONENT component = COMPONENT.valueOf(componentName);
			return this.components.contains(component) ? component : null;
		}
		catch (final IllegalArgumentException e)
		{
		}
		return null;
	}
}
