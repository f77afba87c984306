/*
 * Serves as the base for events that record the outcome of a call made during an attack. Each
 * event carries a SUCCESS or ERROR status and an optional error text. When the attack is an
 * HttpAPIAttack, it also carries that attack's request details. Subclasses supply their event type
 * to a constructor, and setHttpAPI and setHttpResponse then add the matched API and the response
 * status. getData writes only the fields that are set, and the DataFormat constructor reads the
 * same field names back.
 */
package com.zoho.waf.core.event;

import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.protection.attack.HttpAPIAttack;
import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.core.attack.AbstractAttack;
import com.zoho.waf.core.type.def.HttpResponseDefinition;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public abstract class CallEvent extends WAFOrgEvent
{
	public enum CALL_STATUS
	{
		SUCCESS,ERROR
	}
	
	/**
	 * Null only when rebuilt from a record that has no CALL_STATUS field; getData then leaves it
	 * out.
	 */
	private CALL_STATUS callStatus;
	/**
	 * Set only by the error-text constructor or read from a stored record.
	 */
	private String callError;
	
	/**
	 * Stays null unless the attack is an HttpAPIAttack or the stored record has PROTOCOL, so every
	 * use of it is null-checked.
	 */
	private APIDefinition.PROTOCOL protocol;
	private long appApiId=-1;
	private String path;
	private String actionParamName;
	private String actionParamValue;
	private String uri;
	private String method;
	private String remoteIP;
	private int status=-1;
	private String referrer;
	private String userAgent;
	
	/**
	 * Passing an error text always marks the call ERROR; the text is stored after the delegated
	 * constructor returns.
	 */
	public CallEvent(EVENT_TYPE eventType, String name, AbstractAttack attack, String error)
	{			
		this(eventType, name, attack, CALL_STATUS.ERROR);
		this.callError = error;
	}
	
	public CallEvent(EVENT_TYPE eventType,String name, AbstractAttack attack, CALL_STATUS commandExecutionStatus)
	{			
		super(eventType,name);
		
		// For any other attack type, and for null (instanceof is false for null), protocol and all
		// request fields stay null and getData leaves them out.
		if(attack instanceof HttpAPIAttack)
		{
			HttpAPIAttack httpAPIAttack = (HttpAPIAttack)attack;

			this.protocol = httpAPIAttack.getAPIProtocol();
			this.path = httpAPIAttack.getPath();
			this.method = httpAPIAttack.getMethod();
			this.uri = httpAPIAttack.getURI();
			this.remoteIP = httpAPIAttack.getRemoteIP();
			this.referrer = httpAPIAttack.getReferrer();
			this.userAgent = httpAPIAttack.getUserAgent();
		}
		// Stored as given, so a null status stays null and is not written by getData.
		this.callStatus = commandExecutionStatus;		
	}
	
	public CallEvent(DataFormat data)
	{
		super(data);
		
		// protocol is only written when the event came from an HTTP API attack
		String protocolAsString = data.getString(EventConstant.EventField.PROTOCOL.getName());
		// Guarded because non-HTTP events are stored without PROTOCOL; a present value must still
		// name a PROTOCOL constant, or valueOf throws IllegalArgumentException.
		if(protocolAsString != null)
		{
			this.protocol=APIDefinition.PROTOCOL.valueOf(protocolAsString);
		}
		this.appApiId = WAFCommonUtil.toLong(data.get(EventConstant.EventField.APP_API_ID.getName()));
		this.path = data.getString(EventConstant.EventField.PATH.getName());
		this.uri = data.getString(EventConstant.EventField.REQUEST_URI.getName());
		this.method = data.getString(EventConstant.EventField.METHOD.getName());
		this.remoteIP = data.getString(EventConstant.EventField.REMOTE_IP.getName());
		this.actionParamName = data.getString(EventConstant.EventField.ACTION_PARAM_NAME.getName());
		this.actionParamValue = data.getString(EventConstant.EventField.ACTION_PARAM_VALUE.getName());
		// status is only written when a response was recorded
		Object statusValue = data.get(EventConstant.EventField.STATUS.getName());
		// The stored value must be an Integer or the cast throws ClassCastException; when it is
		// absent, status stays -1.
		if(statusValue != null)
		{
			this.status = (Integer) statusValue;
		}
		this.referrer = data.getString(EventConstant.EventField.REFERER.getName());
		this.userAgent = data.getString(EventConstant.EventField.USER_AGENT.getName());
		
		String commandExecutionStatusAsString = data.getString(EventConstant.EventField.CALL_STATUS.getName());
		
		// A missing CALL_STATUS leaves callStatus null; a present value must be exactly "SUCCESS"
		// or "ERROR".
		if(commandExecutionStatusAsString != null)
		{
			this.callStatus = CALL_STATUS.valueOf(commandExecutionStatusAsString);			
		}		
		this.callError = data.getString(EventConstant.EventField.CALL_ERROR.getName());
	}
	
	public CALL_STATUS getCallStatus()
	{
		return this.callStatus;
	}
	
	public String getCallError()
	{
		return this.callError;
	}
	
	public APIDefinition.PROTOCOL getProtocol()
	{
		return this.protocol;
	}
	public long getAppApiId()
	{
		return this.appApiId;
	}
	public String getPath()
	{
		return this.path;
	}
	public String getActionParamName()
	{
		return this.actionParamName;
	}
	public String getActionParamValue()
	{
		return this.actionParamValue;
	}
	public String getURI()
	{
		return this.uri;
	}
	public String getMethod()
	{
		return this.method;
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
	
	/**
	 * A null argument is ignored, so appApiId stays -1 and the action parameter fields stay null.
	 */
	public void setHttpAPI(WAFAppHttpAPI httpAPI)
	{
		if(httpAPI != null)
		{
			this.appApiId = httpAPI.getAPIId();
			this.actionParamName = httpAPI.getActionParamName();
			this.actionParamValue = httpAPI.getActionParamValue();
		}
	}
	
	/**
	 * The response must not be null; its status replaces -1, so getData will then write STATUS.
	 */
	public void setHttpResponse(HttpResponseDefinition response)
	{
		this.status = response.getStatus();
	}
	
	@Override
	public void resolveAttackType()
	{		
	}

	/**
	 * Adds this event's fields after the superclass record, each only when set. For example, an
	 * ERROR call with text "timeout" and no HTTP attack adds just CALL_STATUS "ERROR" and
	 * CALL_ERROR "timeout".
	 */
	@Override
	public DataFormat getData(FormatFactory formatter)
	{
		DataFormat data = super.getData(formatter);
		
		if(this.getProtocol() != null)
		{
			data.put(EventConstant.EventField.PROTOCOL.getName(),this.getProtocol().name());
		}
		
		if(this.getAppApiId() != -1)
		{
			data.put(EventConstant.EventField.APP_API_ID.getName(),this.getAppApiId());
		}
		
		if(this.getPath() != null)
		{
			data.put(EventConstant.EventField.PATH.getName(),this.getPath());
		}
		
		if(this.getActionParamName() != null)
		{
			data.put(EventConstant.EventField.ACTION_PARAM_NAME.getName(),this.getActionParamName());
		}
		
		if(this.getActionParamValue() != null)
		{
			data.put(EventConstant.EventField.ACTION_PARAM_VALUE.getName(),this.getActionParamValue());
		}
		
		if(this.getURI() != null)
		{
			data.put(EventConstant.EventField.REQUEST_URI.getName(),this.getURI());
		}
		
		if(this.getMethod() != null)
		{
			data.put(EventConstant.EventField.METHOD.getName(),this.getMethod());
		}
		
		if(this.getRemoteIP() != null)
		{
			data.put(EventConstant.EventField.REMOTE_IP.getName(),this.getRemoteIP());
		}
		
		if(this.getReferrer() != null)
		{
			data.put(EventConstant.EventField.REFERER.getName(),this.getReferrer());
		}
		
		if(this.getUserAgent() != null)
		{
			data.put(EventConstant.EventField.USER_AGENT.getName(),this.getUserAgent());
		}
		
		if(this.getStatus() != -1)
		{
			data.put(EventConstant.EventField.STATUS.getName(),this.getStatus());
		}

		if(this.getCallStatus() != null)
		{
			data.put(EventConstant.EventField.CALL_STATUS.getName(),this.getCallStatus().name());
		}
		
		if(this.getCallError() != null)
		{
			data.put(EventConstant.EventField.CALL_ERROR.getName(),this.getCallError());
		}
		
		return data;
	}
}
