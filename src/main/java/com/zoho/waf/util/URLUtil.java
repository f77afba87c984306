package com.zoho.waf.util;

import java.net.URI;
import java.net.URISyntaxException;

public final class URLUtil
{
	private URLUtil()
	{
	}

	/** Whether the value is an absolute http or https URL with a host. */
	public static boolean isValid(String url)
	{
		if(url == null)
		{
			return false;
		}
		try
		{
			URI uri = new URI(url);
			return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null;
		}
		catch(URISyntaxException ex)
		{
			return false;
		}
	}
}
