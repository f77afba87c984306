package com.zoho.waf.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import com.google.common.net.InternetDomainName;

public final class DomainUtil
{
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

	/** Whether the host resolves to an address of this machine or of a private network; an IP literal is not looked up. */
	public static boolean isInternal(String host) throws UnknownHostException
	{
		for(InetAddress address : InetAddress.getAllByName(host))
		{
			if(IPUtil.isPrivateIP(address))
			{
				return true;
			}
		}
		return false;
	}
}
