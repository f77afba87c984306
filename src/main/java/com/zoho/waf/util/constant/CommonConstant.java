/*
 * Fixes UTF-8 as the charset the utilities use for encoding, as in HttpUtil.
 */
package com.zoho.waf.util.constant;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class CommonConstant
{
	public static final Charset STD_CHARSET = StandardCharsets.UTF_8;

	private CommonConstant()
	{
	}
}
