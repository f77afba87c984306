/*
 * One IP entry of a group, read from a DataFormat by four keys and written back by getData under
 * the same keys, with the address held as a long.
 */
package com.zoho.waf.agent;

import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class WAFIP 
{
	public static final String IP = "IP";
	public static final String IP_STATUS = "STATUS";
	
	public static final String IP_AUTO_ID = "IP_AUTO_ID";
	public static final String IP_GROUP_AUTO_ID = "IP_GROUP_AUTO_ID";
	private long ip;
	/**
	 * Only entries with a true status go into the group's lookup bitmap in WAFIPGroup.add.
	 */
	private boolean status;
	private String type; // TYPE YET TO BE IMPLEMENTED
	/**
	 * Used as the key in the group's map, so two entries with one id replace each other.
	 */
	private long id;
	private long groupID;
	
	public WAFIP(DataFormat data)
	{
		this.ip = WAFCommonUtil.toLong(data.get(IP));
		this.status = WAFCommonUtil.toBoolean(data.get(IP_STATUS));
		this.id = WAFCommonUtil.toLong(data.get(IP_AUTO_ID));
		this.groupID = WAFCommonUtil.toLong(data.get(IP_GROUP_AUTO_ID));
	}
	
	public boolean getStatus()
	{
		return status;
	}
	
	public long getIP()
	{
		return ip;
	}
	
	public long getGroupID()
	{
		return groupID;
	}
	
	public long getID()
	{
		return id;
	}
	
	public DataFormat getData(FormatFactory formatter)
	 {
		 DataFormat data = formatter.newInstance();
		 data.put(IP, ip);
		 data.put(IP_GROUP_AUTO_ID, getGroupID());
		 data.put(IP_STATUS, getStatus());
		 data.put(IP_AUTO_ID, id);
		 return data;
	 }
}
