/*
 * Builds a form-urlencoded string by UTF-8 encoding each key and value and joining the pairs with
 * '&'.
 */
package com.zoho.waf.util;

import com.zoho.waf.util.constant.CommonConstant;

import java.net.URLEncoder;
import java.util.Map;
import java.util.stream.Collectors;

public final class HttpUtil
{
	private HttpUtil()
	{
	}

	/** The parameters as an application/x-www-form-urlencoded string: k1=v1&k2=v2. */
	public static String constructParams(Map<String, String> params)
	{
		// Pairs follow the map's iteration order, an empty map gives an empty string, and a null
		// value is sent as the text "null".
		return params.entrySet().stream()
				.map(entry -> URLEncoder.encode(entry.getKey(), CommonConstant.STD_CHARSET) + '=' + URLEncoder.encode(String.valueOf(entry.getValue()), CommonConstant.STD_CHARSET))
				.collect(Collectors.joining("&"));
	}
}
