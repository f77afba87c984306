/*
 * Base record for a threat actor read from a DataFormat. The constructor copies type, status,
 * expiry time, id and action, and getData writes the same five keys back, so a record can be
 * rebuilt from its own output. Subclasses add their fields by calling both super versions.
 */
package com.zoho.waf.agent;

import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

public abstract class WAFThreatActor implements DataFormattable {

	public static final String THREAT_TYPE = "THREAT_TYPE";

	public static final String STATUS = "STATUS";

	public static final String ACTION = "ACTION";

	public static final String SOURCE = "SOURCE";

	public static final String EXPIRY_TIME = "EXPIRY_TIME";

	public static final String REASON = "REASON";

	public static final String THREAT_ID = "THREAT_ID";

	private long threatId;

	private String threatType;

	private boolean status;

	private long expiryTime;

	private String action;

	public WAFThreatActor(DataFormat data) {
		this.threatType = data.getString(THREAT_TYPE);
		// Raw values go through WAFCommonUtil converters, so these fields accept whatever input
		// types those converters handle.
		this.status = WAFCommonUtil.toBoolean(data.get(STATUS));
		this.expiryTime = WAFCommonUtil.toLong(data.get(EXPIRY_TIME));
		this.threatId = WAFCommonUtil.toLong(data.get(THREAT_ID));
		this.action = data.getString(ACTION);
	}

	public long getThreatId() {
		return threatId;
	}

	public String getThreatType() {
		return threatType;
	}

	public boolean getStatus() {
		return status;
	}

	public long getExpiryTime() {
		return expiryTime;
	}

	public String getAction() {
		return action;
	}

	/**
	 * All five keys are written unconditionally, whatever values the constructor produced for
	 * them.
	 */
	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		data.put(WAFThreatActor.THREAT_TYPE, getThreatType());
		data.put(WAFThreatActor.STATUS, getStatus());
		data.put(WAFThreatActor.EXPIRY_TIME, getExpiryTime());
		data.put(WAFThreatActor.ACTION, getAction());
		data.put(WAFThreatActor.THREAT_ID, getThreatId());
		return data;
	}
}
