/*
 * Carries one HTTP request as an event and converts it to and from DataFormat under EventField
 * keys. The DataFormat constructor reads the URI, method, remote IP, parameter and header arrays,
 * status, referrer and user agent. getData writes back each of these that is set. Unset values
 * stay null, or -1 for status, and are left out of the output.
 */
package com.zoho.waf.core.event;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;
import com.zoho.waf.util.json.JSONFactory;

import java.io.IOException;

import org.json.JSONArray;

public class WAFHttpRequestEvent extends WAFOrgEvent 
{
	private static final String EVENT_NAME = "HTTP_REQUEST_EVENT";
	protected String uri;
	protected String method;
	protected JSONArray params=null;
	protected JSONArray requestHeaderMap=null;
	protected JSONArray responseHeaderMap=null;
	protected String remoteIP;
	protected String referrer;
	protected String userAgent;
	protected int status = -1;
	
	/**
	 * Fixes the type to HTTP_REQUEST and the name to HTTP_REQUEST_EVENT; subclasses use the
	 * protected constructor to supply their own.
	 */
	public WAFHttpRequestEvent() 
	{
		super(EVENT_TYPE.HTTP_REQUEST, EVENT_NAME);
	}
	
	protected WAFHttpRequestEvent(EVENT_TYPE type,String name)
	{
		super(type, name);
	}
	
	public WAFHttpRequestEvent(DataFormat data) throws IOException
	{
		super(data);
		// The URI is read from the REQUEST_URI key, not from PATH.
		this.uri = data.getString(EventConstant.EventField.REQUEST_URI.getName());
		this.method = data.getString(EventConstant.EventField.METHOD.getName());
		this.remoteIP = data.getString(EventConstant.EventField.REMOTE_IP.getName());
		this.params = getEventFieldAsJSONArray(data, EventConstant.EventField.PARAMS);
		this.requestHeaderMap = getEventFieldAsJSONArray(data, EventConstant.EventField.REQUEST_HEADERS);
		this.responseHeaderMap = getEventFieldAsJSONArray(data, EventConstant.EventField.RESPONSE_HEADERS);
		// status is left at -1 when the data carries none
		Object statusValue = data.get(EventConstant.EventField.STATUS.getName());
		if(statusValue != null)
		{
			// The stored value must already be an Integer; a Long or String here fails the cast
			// with ClassCastException.
			this.status = (Integer) statusValue;
		}
		this.referrer = data.getString(EventConstant.EventField.REFERER.getName());
		this.userAgent = data.getString(EventConstant.EventField.USER_AGENT.getName());
	}
	
	/**
	 * Accepts either form an array may arrive in: a JSONArray object is returned as is, otherwise
	 * the string value is parsed with JSONFactory's desJSONArray, which may throw IOException;
	 * with neither, the result is null.
	 */
	private JSONArray getEventFieldAsJSONArray(DataFormat data, EventConstant.EventField eventField) throws IOException
	{
		Object params = data.get(eventField.getName()) != null ? data.get(eventField.getName()) : null;
		if(params instanceof JSONArray) 
		{
			return (JSONArray) params;
		}
	
		String paramsAsString = data.getString(eventField.getName());
		if(paramsAsString != null) 
		{
			return JSONFactory.library().desJSONArray(paramsAsString);
		}
		return null;
	}
	
	public String getUri() 
	{
		return this.uri;
	}
	
	public String getMethod()
	{
		return this.method;
	}
	
	public JSONArray getParameters() 
	{
		return this.params;
	}

	public String getRemoteIP()
	{
		return this.remoteIP;
	}
	
	public String getReferrer()
	{
		return this.referrer;
	}
	
	public String getUserAgent()
	{
		return this.userAgent;
	}
	
	public int getStatus()
	{
		return this.status;
	}
	
	@Override
	public DataFormat getData(FormatFactory formatter) 
	{
		// Starts from the superclass's data and adds this class's fields on top.
		DataFormat ro = super.getData(formatter);
		
		if(this.uri!=null)
		{
			ro.put(EventConstant.EventField.REQUEST_URI.getName(),this.uri);
		}
		if(this.method!=null)
		{
			ro.put(EventConstant.EventField.METHOD.getName(),this.method);
		}
		
		if(this.params != null) 
		{
			ro.put(EventConstant.EventField.PARAMS.getName(), this.params);
		}
		
		if(this.requestHeaderMap != null) 
		{
			ro.put(EventConstant.EventField.REQUEST_HEADERS.getName(), this.requestHeaderMap);
		}
		
		if(this.responseHeaderMap != null) 
		{
			ro.put(EventConstant.EventField.RESPONSE_HEADERS.getName(), this.responseHeaderMap);
		}
		
		if(this.remoteIP != null)
		{
			ro.put(EventConstant.EventField.REMOTE_IP.getName(), this.remoteIP);
		}
		
		if(this.referrer != null) 
		{
			ro.put(EventConstant.EventField.REFERER.getName(), this.referrer);
		}
		
		if(this.userAgent != null) 
		{
			ro.put(EventConstant.EventField.USER_AGENT.getName(), this.userAgent);
		}
		
		// -1 marks an unset status, so a status of -1 is never written.
		if(this.status != -1) 
		{
			ro.put(EventConstant.EventField.STATUS.getName(), this.status);
		}
		
		return ro;
		
	}
	
    @Override
    public void resolveAttackType() 
    {
        
    }
}
