/*
 * Gives access to the current user's ZUID and a service's public key through the IAM library,
 * falling back to -1 or null when that library is not on the classpath.
 */
package com.zoho.waf.util;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class AccountsImplUtil
{
	private static final Logger LOGGER = Logger.getLogger(AccountsImplUtil.class.getName());
	private static boolean isIAMSupported=false;
	
	static
	{
		try {
			// Catching Throwable also covers NoClassDefFoundError, so a missing or broken IAM
			// library only logs a warning and leaves the flag false.
			Class.forName("com.adventnet.iam.IAMUtil");
			isIAMSupported = true;
		}
		catch(Throwable t)
		{
			LOGGER.log(Level.WARNING,"IAM not supported. Exception: {0}",t.getMessage());
		}
	}
	
	public static String getCurrentUserZUIDAsString()
	{
		long zuid = getCurrentUserZUID();
		if(zuid!=-1)
		{
			return String.valueOf(zuid);
		}
		return null;
	}

	public static long getCurrentUserZUID()
	{
		if(isIAMSupported)
		{
			User user = IAMUtil.getCurrentUser();
			if(user!=null)
			{
				return user.getZUID();
			}
		}	
		return -1;
	}
	
	public static String getServicePublicKey(String serviceName)
	{
		if(isIAMSupported)
		{
			return IAMProxy.getInstance().getServiceAPI().getService(serviceName).getPublicKey();
		}
		return null;
	}
	
	public static boolean isIAMSupported()
	{
		return isIAMSupported;
	}
}
