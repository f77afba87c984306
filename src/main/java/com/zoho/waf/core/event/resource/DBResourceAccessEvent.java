/*
 * Records a database resource access, carrying the query text and, for failed accesses, a database
 * error code. The status-based constructor leaves the error code null. The error constructor
 * passes the message to the superclass, which marks the access as ERROR, and keeps the code here.
 * getData adds the query and, when present, the error code, and the DataFormat constructor reads
 * both back.
 */
package com.zoho.waf.core.event.resource;

import com.zoho.waf.agent.resource.AppResource.RESOURCE_TYPE;
import com.zoho.waf.core.attack.AbstractAttack;
import com.zoho.waf.core.event.EventConstant.EventField;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class DBResourceAccessEvent extends ResourceAccessEvent {

	public DBResourceAccessEvent(String name, AbstractAttack attack, String dbQuery, RESOURCE_ACCESS_STATUS resourceAccessStatus) {
		super(name, attack, RESOURCE_TYPE.DB, resourceAccessStatus);
		this.dbQuery = dbQuery;
	}
	
	/**
	 * The error message goes to the superclass as the resource access error, while the code is
	 * kept in this class.
	 */
	public DBResourceAccessEvent(String name, AbstractAttack attack, String dbQuery, String dbErrorCode,String dbErrorMessage) {
		super(name, attack, RESOURCE_TYPE.DB, dbErrorMessage);
		this.dbQuery = dbQuery;
		this.dbErrorCode = dbErrorCode;
	}

	public DBResourceAccessEvent(DataFormat data) {
		super(data);
		this.dbQuery = data.getString(EventField.DB_QUERY.getName());
		this.dbErrorCode = data.getString(EventField.DB_ERROR_CODE.getName());
	}
	
	public String getDBQuery() {
		return this.dbQuery;
	}

	public String getDBErrorCode() {
		return this.dbErrorCode;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		data.put(EventField.DB_QUERY.getName(), getDBQuery());
		// The query is always written. The error code is written only when set, which keeps
		// successful accesses free of an empty error entry.
		if(getDBErrorCode() != null) {
			data.put(EventField.DB_ERROR_CODE.getName(), getDBErrorCode());
		}
		return data;
	}

	private String dbQuery;
	private String dbErrorCode;
}
