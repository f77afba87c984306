/*
 * Threat actor tied to one user id, stored under USER_ID; getData leaves USER_ID out when the id
 * is -1, so -1 acts as the no-user value.
 */
package com.zoho.waf.agent;

import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class WAFUserThreatActor extends WAFThreatActor {

	public static final String USER = "USER_ID";

	public static final String TO_USER = "TO_USER_ID";

	private long user;

	public WAFUserThreatActor(DataFormat data) {
		super(data);
		this.user = WAFCommonUtil.toLong(data.get(USER));
	}

	public long getUser() {
		return user;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		if (getUser() != -1) {
			data.put(WAFUserThreatActor.USER, getUser());
		}
		return data;
	}
}
