package com.zoho.waf.util;

import com.zoho.waf.util.error.GeneralException;

import java.io.IOException;
import java.util.Map;

/**
 * A ready-made {@link com.zoho.waf.agent.call.HttpCall}: the request is sent when it is constructed, the getters read the response.
 */
public class HttpCall extends com.zoho.waf.agent.call.HttpCall
{
	public HttpCall(String url, String method) throws IOException
	{
		this(url, method, null, null);
	}

	public HttpCall(String url, String method, Map<String, String> params, Object body) throws IOException
	{
		super(url, HttpMethod.valueOf(StringUtil.toUpperCase(method)));
		setBodyParams(params);
		setBody(body);
		try
		{
			call();
		}
		catch(GeneralException ex)
		{
			throw new IOException(ex.getMessage(), ex);
		}
	}
}
