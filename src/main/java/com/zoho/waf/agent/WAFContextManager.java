package com.zoho.waf.agent;

/**
 * Provides the ability to enable any of the {@link WAFContext} implementation as needed.
 *
 */
public class WAFContextManager
{
	private static WAFContext context;

	/**
	 * Returns the shared {@link WAFContext}, creating a thread-local one on first use.
	 *
	 * @return {@link WAFContext}
	 */
	public static WAFContext getInstance()
	{
		// Created on the first call and returned again on every later call.
		if(context == null)
		{
			context = new ThreadLocalContext();
		}
		return context;
	}
}
