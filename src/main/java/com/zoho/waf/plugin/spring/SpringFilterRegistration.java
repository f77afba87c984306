/*
 * Registers WAFFilter as a bean-managed filter for every URL path, with order Integer.MIN_VALUE so
 * Spring places it before filters with any higher order value.
 */
package com.zoho.waf.plugin.spring;

import com.zoho.waf.plugin.servlet.WAFFilter;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;

public class SpringFilterRegistration 
{
	@Bean
	public FilterRegistrationBean<WAFFilter> myWAFBean() 
	{
	    FilterRegistrationBean<WAFFilter> registration = new FilterRegistrationBean<>();
	    registration.setFilter(new WAFFilter());
	    registration.addUrlPatterns("/*");
	    registration.setOrder(Integer.MIN_VALUE);
	    return registration;
	}
}
