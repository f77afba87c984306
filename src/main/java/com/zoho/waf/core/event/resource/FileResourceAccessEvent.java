/*
 * Records a file resource access by its path on top of the common resource-access fields. There
 * are three ways to build it: with a status, with an error message (which makes the superclass
 * mark it ERROR), or from a DataFormat. getData adds the path under the file path key.
 */
package com.zoho.waf.core.event.resource;

import com.zoho.waf.agent.resource.AppResource.RESOURCE_TYPE;
import com.zoho.waf.core.attack.AbstractAttack;
import com.zoho.waf.core.event.EventConstant.EventField;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class FileResourceAccessEvent extends ResourceAccessEvent {

	public FileResourceAccessEvent(String name, AbstractAttack attack, String path, RESOURCE_ACCESS_STATUS resourceAccessStatus) {
		super(name, attack, RESOURCE_TYPE.FILE, resourceAccessStatus);
		this.path = path;
	}
	
	/**
	 * Error variant; the third argument is stored as the file path.
	 */
	public FileResourceAccessEvent(String name, AbstractAttack attack, String dbQuery, String errorMessage) {
		super(name, attack, RESOURCE_TYPE.FILE, errorMessage);
		this.path = dbQuery;
	}

	public FileResourceAccessEvent(DataFormat data) {
		super(data);
		this.path = data.getString(EventField.FILE_PATH.getName());
	}
	
	public String getFilePath() {
		return this.path;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		// Written even when the path is null.
		data.put(EventField.FILE_PATH.getName(), getFilePath());
		return data;
	}
	
	private String path;

}
