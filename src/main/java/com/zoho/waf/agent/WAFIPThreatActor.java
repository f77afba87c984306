/*
 * An IP threat actor that either names one address or points at an IP group by id. It adds those
 * two keys to the fields its base class reads and writes.
 */
package com.zoho.waf.agent;

import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class WAFIPThreatActor extends WAFThreatActor
{
	public static final String IP = "IP";
	public static final String REFERENCE_GROUP_AUTO_ID = "REFERENCE_GROUP_AUTO_ID";
	
	public static final String THREAT_ACTOR_AUTO_ID = "THREAT_ACTOR_AUTO_ID";
	
	private long ip;	
	private long referenceGroupAutoId;
	
	public WAFIPThreatActor(DataFormat data)
	{
		super(data);
		
		this.ip = WAFCommonUtil.toLong(data.get(IP));
		this.referenceGroupAutoId = WAFCommonUtil.toLong(data.get(REFERENCE_GROUP_AUTO_ID));
	}
	
	public long getIP()
	{
		return ip;
	}
	
	public long getReferenceGroupAutoId()
	{
		return referenceGroupAutoId;
	}
	
	/**
	 * -1 marks no group, so any other id, 0 included, makes this a reference.
	 */
	public boolean isReference()
	{
		return referenceGroupAutoId != -1;
	}
	
	@Override
	public DataFormat getData(FormatFactory formatter)
	 {
		 DataFormat data = super.getData(formatter);
		 // Fields equal to -1 are left out of the output.
		 if(getIP() != -1)
		 {
			 data.put(IP, getIP());
		 }
		 if(getReferenceGroupAutoId() != -1)
		 {	
			 data.put(REFERENCE_GROUP_AUTO_ID, getReferenceGroupAutoId());
		 }
		 return data;
	 }
	
}
