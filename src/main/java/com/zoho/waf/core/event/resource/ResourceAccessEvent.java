/*
 * Base for events about an application touching a resource such as an API, a database or a file.
 * Both fresh constructors give the event type API_RESOURCE_ACCESS. They copy HTTP request context
 * only from an HttpAPIAttack and record the resource type and access status. After construction,
 * setHttpAPI and setHttpResponse fill in the API id, action parameter and response status. getData
 * writes each field only when it is set, and the DataFormat constructor reads the same keys back,
 * restoring -1 for an absent API id or status.
 */
package com.zoho.waf.core.event.resource;

import com.zoho.waf.agent.resource.AppResource.RESOURCE_TYPE;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.protection.attack.HttpAPIAttack;
import com.zoho.waf.api.type.APIDefinition.PROTOCOL;
import com.zoho.waf.core.attack.AbstractAttack;
import com.zoho.waf.core.event.EventConstant.EventField;
import com.zoho.waf.core.event.WAFOrgEvent;
import com.zoho.waf.core.type.def.HttpResponseDefinition;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

/**
 * Resource Access Events - http, file, db etc.
 *
 */
public abstract class ResourceAccessEvent extends WAFOrgEvent {

	public enum RESOURCE_ACCESS_STATUS{
		SUCCESS,
		ERROR
	}

	/**
	 * Delegates with status ERROR, then records the error message, so an error message always
	 * implies the ERROR status.
	 */
	protected ResourceAccessEvent(String name, AbstractAttack attack, RESOURCE_TYPE resourceType, String resourceAccessError) {
		this(name, attack, resourceType, RESOURCE_ACCESS_STATUS.ERROR);
		this.resourceAccessError = resourceAccessError;
	}

	/**
	 * Resource Access Event
	 *
	 * @param name Event name
	 * @param attack Attack Object
	 * @param resourceType Resource type, e.g. API, DB or FILE
	 * @param resourceAccessStatus Resource access status
	 */
	protected ResourceAccessEvent(String name, AbstractAttack attack, RESOURCE_TYPE resourceType, RESOURCE_ACCESS_STATUS resourceAccessStatus) {
		// The event type is the same for every resource type; the resource type field is what
		// tells API, DB and FILE apart.
		super(EVENT_TYPE.API_RESOURCE_ACCESS, name);
		// Any other attack type, or null, leaves protocol, path, method, URI, remote IP, referrer
		// and user agent null, and getData then omits them.
		if (attack instanceof HttpAPIAttack) {
			HttpAPIAttack httpAPIAttack = (HttpAPIAttack)attack;
			this.protocol = httpAPIAttack.getAPIProtocol();
			this.path = httpAPIAttack.getPath();
			this.method = httpAPIAttack.getMethod();
			this.uri = httpAPIAttack.getURI();
			this.remoteIP = httpAPIAttack.getRemoteIP();
			this.referrer = httpAPIAttack.getReferrer();
			this.userAgent = httpAPIAttack.getUserAgent();
		}
		this.resourceType = resourceType;
		this.resourceAccessStatus = resourceAccessStatus;
	}

	public ResourceAccessEvent(DataFormat data) {
		super(data);
		// The resource-type entry must be present and name a RESOURCE_TYPE constant, since
		// Enum.valueOf throws on null or unknown names.
		this.resourceType = RESOURCE_TYPE.valueOf(data.getString(EventField.RESOURCE_TYPE.getName()));
		String protocolAsString = data.getString(EventField.PROTOCOL.getName());
		if(protocolAsString != null) {
			this.protocol = PROTOCOL.valueOf(protocolAsString);
		}
		// WAFCommonUtil.toLong converts the stored value, which may not be a Long, into the API
		// id.
		this.appApiId = WAFCommonUtil.toLong(data.get(EventField.APP_API_ID.getName()));
		this.path = data.getString(EventField.PATH.getName());
		this.uri = data.getString(EventField.REQUEST_URI.getName());
		this.method = data.getString(EventField.METHOD.getName());
		this.remoteIP = data.getString(EventField.REMOTE_IP.getName());
		this.actionParamName = data.getString(EventField.ACTION_PARAM_NAME.getName());
		this.actionParamValue = data.getString(EventField.ACTION_PARAM_VALUE.getName());
		Object status = data.get(EventField.STATUS.getName());
		// The status must be stored as an Integer. When it is absent it becomes -1, mirroring
		// getData, which skips -1.
		this.status = status != null ? (Integer) status : -1;
		this.referrer =  data.getString(EventField.REFERER.getName());
		this.userAgent = data.getString(EventField.USER_AGENT.getName());
		String resourceTypeAsString = (String) data.getString(EventField.RESOURCE_TYPE.getName());
		if(resourceTypeAsString != null) {
			this.resourceType = RESOURCE_TYPE.valueOf(resourceTypeAsString);
		}
		String resourceAccessStatusAsString = (String) data.getString(EventField.RESOURCE_ACCESS_STATUS.getName());
		if(resourceAccessStatusAsString != null) {
			this.resourceAccessStatus = RESOURCE_ACCESS_STATUS.valueOf(resourceAccessStatusAsString);
		}
		this.resourceAccessError = data.getString(EventField.RESOURCE_ACCESS_ERROR.getName());
	}
	
	public RESOURCE_TYPE getResourceType() {
		return this.resourceType;
	}
	
	public RESOURCE_ACCESS_STATUS getResourceAccessStatus() {
		return this.resourceAccessStatus;
	}
	
	public String getResourceAccessError() {
		return this.resourceAccessError;
	}
	
	public PROTOCOL getProtocol() {
		return this.protocol;
	}

	public long getAppApiId() {
		return this.appApiId;
	}

	public String getPath() {
		return this.path;
	}

	public String getActionParamName() {
		return this.actionParamName;
	}

	public String getActionParamValue() {
		return this.actionParamValue;
	}

	public String getURI() {
		return this.uri;
	}

	public String getMethod() {
		return this.method;
	}

	public String getRemoteIP() {
		return this.remoteIP;
	}

	public String getReferrer() {
		return this.referrer;
	}

	public String getUserAgent() {
		return this.userAgent;
	}
	
	public int getStatus() {
		return this.status;
	}

	/**
	 * A null API leaves the id, which is -1 by default, and both action parameter fields
	 * unchanged.
	 */
	public void setHttpAPI(WAFAppHttpAPI httpAPI) {
		if (httpAPI != null) {
			this.appApiId = httpAPI.getAPIId();
			this.actionParamName = httpAPI.getActionParamName();
			this.actionParamValue = httpAPI.getActionParamValue();
		}
	}

	/**
	 * The response must be non-null; only its status code is kept.
	 */
	public void setHttpResponse(HttpResponseDefinition response) {
		this.status = response.getStatus();
	}

	@Override
	public void resolveAttackType() {
		//NOP;
	}
	
	@Override
	public DataFormat getData(FormatFactory formatter) {
		// Starts from the common fields written by WAFOrgEvent, then adds each resource field only
		// when it is non-null or not -1.
		DataFormat data = super.getData(formatter);
		if (getProtocol() != null) {
			data.put(EventField.PROTOCOL.getName(), getProtocol().name());
		}
		if (getAppApiId() != -1) {
			data.put(EventField.APP_API_ID.getName(), getAppApiId());
		}
		if (getPath() != null) {
			data.put(EventField.PATH.getName(), getPath());
		}
		if (getActionParamName() != null) {
			data.put(EventField.ACTION_PARAM_NAME.getName(), getActionParamName());
		}
		if (getActionParamValue() != null) {
			data.put(EventField.ACTION_PARAM_VALUE.getName(), getActionParamValue());
		}
		if (getURI() != null) {
			data.put(EventField.REQUEST_URI.getName(), getURI());
		}
		if (getMethod() != null) {
			data.put(EventField.METHOD.getName(), getMethod());
		}
		if (getRemoteIP() != null) {
			data.put(EventField.REMOTE_IP.getName(), getRemoteIP());
		}
		if (getReferrer() != null) {
			data.put(EventField.REFERER.getName(), getReferrer());
		}
		if (getUserAgent() != null) {
			data.put(EventField.USER_AGENT.getName(), getUserAgent());
		}
		if (getStatus() != -1) {
			data.put(EventField.STATUS.getName(), getStatus());
		}
		if(getResourceType() != null) {
			data.put(EventField.RESOURCE_TYPE.getName(), getResourceType().name());
		}
		if(getResourceAccessStatus() != null) {
			data.put(EventField.RESOURCE_ACCESS_STATUS.getName(), getResourceAccessStatus().name());
		}
		if(getResourceAccessError() != null) {
			data.put(EventField.RESOURCE_ACCESS_ERROR.getName(), getResourceAccessError());
		}
		return data;
	}
	
	private RESOURCE_TYPE resourceType;
	private RESOURCE_ACCESS_STATUS resourceAccessStatus;
	private String resourceAccessError;
	//Http
	private PROTOCOL protocol;
	/**
	 * -1 means no API id was set; getData omits it.
	 */
	private long appApiId = -1;
	private String path;
	private String actionParamName;
	private String actionParamValue;
	private String uri;
	private String method;
	private String remoteIP;
	/**
	 * -1 means no HTTP response status was recorded.
	 */
	private int status = -1;
	private String referrer;
	private String userAgent;
	
}
