package com.zoho.waf.agent.resource;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

/**
 * A resource that an API of the app touched: another HTTP API, a database table or a file on disk.
 * Resources are compared by what they name, so that repeated accesses to one resource are collected together.
 */
public abstract class AppResource implements DataFormattable {

	public enum RESOURCE_TYPE {
		API,
		DB,
		FILE
	}

	protected static final String RESOURCE_TYPE_KEY = "RESOURCE_TYPE";

	public abstract RESOURCE_TYPE getResourceType();

	public static AppResource getInstance(DataFormat data) {
		switch (RESOURCE_TYPE.valueOf(data.getString(RESOURCE_TYPE_KEY))) {
			case API:
				return new AppHttpAPIResource(data);
			case DB:
				return new DBResource(data);
			default:
				return new DiskFileResource(data);
		}
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		data.put(RESOURCE_TYPE_KEY, getResourceType().name());
		return data;
	}
}
