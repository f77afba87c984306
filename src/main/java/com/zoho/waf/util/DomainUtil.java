package com.zoho.waf.util;

import java.util.Locale;

import com.google.common.net.InternetDomainName;

public final class DomainUtil
{
	private static final String[] INTERNAL_SUFFIXES = { "localhost", ".localhost", ".local", ".localdomain", ".internal", ".intranet", ".lan", ".home.arpa" };

	private DomainUtil()
	{
	}

	/** Whether the host is a syntactically valid fully qualified domain name under a public suffix. */
	public static boolean isFQDN(String host)
	{
		if(host == null || !InternetDomainName.isValid(host))
		{
			return false;
		}
		InternetDomainName name = InternetDomainName.from(host);
		return name.hasPublicSuffix() && !name.isPublicSuffix();
	}

	/** Whether the host names this machine or a private network: localhost, an internal suffix, a private IP or a bare name. */
	public static boolean isInternal(String host)
	{
		if(host == null)
		{
			return false;
		}
		String name = host.toLowerCase(Locale.ENGLISH);
		if(name.startsWith("[") && name.endsWith("]"))
		{
			name = name.substring(1, name.length() - 1);
		}
		if(name.endsWith("."))
		{
			name = name.substring(0, name.length() - 1);
		}
		if(IPUtil.isValidIP(name))
		{
			return IPUtil.isPrivateIP(name);
		}
		for(String suffix : INTERNAL_SUFFIXES)
		{
			if(name.equals(suffix) || name.endsWith(suffix))
			{
				return true;
			}
		}
		return name.indexOf('.') == -1;
	}
}
