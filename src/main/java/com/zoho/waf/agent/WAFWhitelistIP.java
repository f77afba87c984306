/*
 * Whitelist entry read from a DataFormat, with an id, an IP held as a long, a status and a
 * reference group id. -1 marks the IP or group id as absent: isReference is true only when a group
 * id is set. getData omits either field when it is -1, while always writing status and id.
 */
package com.zoho.waf.agent;

import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

public class WAFWhitelistIP implements DataFormattable {

	public static final String IP = "IP";

	public static final String STATUS = "STATUS";

	public static final String REFERENCE_GROUP_AUTO_ID = "REFERENCE_GROUP_AUTO_ID";

	public static final String WHITELIST_IP_ID = "WHITELIST_IP_ID";

	private long listId;
	private long ip;
	private long referenceGroupAutoId;
	private boolean status;

	public WAFWhitelistIP(DataFormat data) {
		this.listId = WAFCommonUtil.toLong(data.get(WHITELIST_IP_ID));
		this.ip = WAFCommonUtil.toLong(data.get(IP));
		this.status = WAFCommonUtil.toBoolean(data.get(STATUS));
		this.referenceGroupAutoId = WAFCommonUtil.toLong(data.get(REFERENCE_GROUP_AUTO_ID));
	}

	public long getIP() {
		return ip;
	}

	public long getReferenceGroupAutoId() {
		return referenceGroupAutoId;
	}

	public long getID() {
		return listId;
	}

	public boolean getStatus() {
		return status;
	}

	/**
	 * A referenceGroupAutoId of 5 makes this a reference entry; -1 does not.
	 */
	public boolean isReference() {
		return (referenceGroupAutoId != -1);
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		// Skipped at -1 so that an absent IP is left out of the output rather than written as -1.
		if (getIP() != -1) {
			data.put(WAFWhitelistIP.IP, getIP());
		}
		if (getReferenceGroupAutoId() != -1) {
			data.put(WAFWhitelistIP.REFERENCE_GROUP_AUTO_ID, getReferenceGroupAutoId());
		}
		data.put(WAFWhitelistIP.STATUS, getStatus());
		data.put(WAFWhitelistIP.WHITELIST_IP_ID, getID());
		return data;
	}
}
