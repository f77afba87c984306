/*
 * Combines values into one hash code with Arrays.hashCode, where order matters and a null counts
 * as 0.
 */
package com.zoho.waf.util;

import java.util.Arrays;

public final class HashCodeUtil
{
	private HashCodeUtil()
	{
	}

	public static int hash(Object... values)
	{
		return Arrays.hashCode(values);
	}
}
