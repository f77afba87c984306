/*
 * Holds the RequestMappingHandlerMapping that Spring injects through the constructor;
 * getHandlerMethods returns that mapping object, so callers call its own getHandlerMethods to
 * reach the route-to-handler table.
 */
package com.zoho.waf.plugin.spring;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Configuration
public class SpringRequestHandlerMapping 
{
	private RequestMappingHandlerMapping handlerMapping;

	@Autowired
	public SpringRequestHandlerMapping(RequestMappingHandlerMapping handlerMapping)
	{
		this.handlerMapping = handlerMapping;
	}
	
	public RequestMappingHandlerMapping getHandlerMethods()
	{
		return handlerMapping;
	}
}
