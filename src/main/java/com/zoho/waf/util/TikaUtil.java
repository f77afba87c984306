/*
 * Holds one Tika instance, created at class load and shared by every caller.
 */
package com.zoho.waf.util;

import org.apache.tika.Tika;

public final class TikaUtil
{
	private static final Tika TIKA = new Tika();

	private TikaUtil()
	{
	}

	public static Tika getTikaInstance()
	{
		return TIKA;
	}
}
