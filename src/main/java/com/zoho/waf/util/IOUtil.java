/*
 * Closes resources: close passes IOException on and skips null, while closeSilently hands over to
 * WAFCommonUtil.safeClose.
 */
package com.zoho.waf.util;

import java.io.Closeable;
import java.io.IOException;

public final class IOUtil
{
	private IOUtil()
	{
	}

	public static void close(Closeable closeable) throws IOException
	{
		if(closeable != null)
		{
			closeable.close();
		}
	}

	public static void closeSilently(Closeable closeable)
	{
		WAFCommonUtil.safeClose(closeable);
	}
}
