/*
 * A named group of IP entries with two views. ipMap holds every entry keyed by its id, inactive
 * ones included, and ips is a Roaring bitmap of active addresses that contains() searches. Entries
 * arrive through the constructor, add, update or remove. update and remove rebuild the bitmap from
 * ipMap through init(). getData serialises ipMap, so inactive entries persist.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.core.type.IP;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

public class WAFIPGroup implements DataFormattable
{
	private static final Logger LOGGER = Logger.getLogger(WAFIPGroup.class.getName());
	
	public static final String IP_GROUP_ID = "IP_GROUP_ID";
	public static final String NAME = "NAME";
	public static final String IP_LIST = "IP_LIST";
	
	
	/**
	 * Null until the first add; getIPData then returns null, which getData checks.
	 */
	private Map<Long, WAFIP> ipMap;
	private String name;
	private long ipGroupID;
	
	/**
	 * Null until an active entry is added; contains() treats null as no match.
	 */
	private Roaring64NavigableMap ips;

	public WAFIPGroup(DataFormat data)
	{
		this.ipGroupID = WAFCommonUtil.toLong(data.get(IP_GROUP_ID));
		this.name = data.getString(NAME);
		
		Collection<DataFormat> ipList = data.getAllChildAsFormat(IP_LIST);
		init(ipList);
	}
	
	private void init(Collection<DataFormat> ipList)
	{
		if(ipList != null)
		{
			for(DataFormat ipData : ipList)
			{
				WAFIP ip = new WAFIP(ipData);
				add(ip);
			}
		}
	}
	
	/**
	 * Nulls both views and re-adds each stored entry, so removed or now-inactive entries leave the
	 * bitmap. For example, entry 1 (active, address A) and entry 2 (inactive) leave only A in the
	 * bitmap.
	 */
	private void init()
	{
		if(ipMap != null)
		{
			Map<Long, WAFIP> storedIPMap = ipMap;
			ipMap = null;
			ips = null;
			for(Map.Entry<Long, WAFIP> ipData : storedIPMap.entrySet()) 
			{

				WAFIP ip = ipData.getValue();
				add(ip);
			}
		}
	}
	
	public void add(WAFIP ip)
	{
		if(ipMap == null)
		{
			ipMap = new HashMap<Long, WAFIP>();
		}
		// A repeated id replaces the stored entry, but an address already in the bitmap stays
		// until init() rebuilds it.
		ipMap.put(ip.getID(), ip);
		if(ip.getStatus())
		{
			addToMap(ip);
		}
	}
	
	private void addToMap(WAFIP ip)
	{
		if(ips == null)
		{
			ips = new Roaring64NavigableMap();
		}
		
		// The bitmap is a set, so two active entries with one address count once here.
		ips.add(new long[] {ip.getIP()});
	}
	
	public void update(DataFormat data) //Same as init method.So, use init method alone
	{
		this.name = data.getString(NAME);
		
		Collection<DataFormat> ipList = data.getAllChildAsFormat(IP_LIST);
		
		// Merges the new list into ipMap by id, then init() rebuilds the bitmap so entries
		// switched to inactive drop out; entries absent from the new list stay.
		init(ipList);
		init();
	}
	
	public void remove(WAFIP ip) throws WAFAgentException
	{
		if(ipMap == null)
		{
			LOGGER.log(Level.SEVERE, "App ip group is null {0}", new Object[] {name});
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_IP_CONFIG_DELETE_FAILED);
		}
		WAFIP storedIP = ipMap.get(ip.getID());
		if(storedIP == null)
		{
			LOGGER.log(Level.SEVERE, "App ip group {0} doesnot contain an entry for the ip : {1}", new Object[] {name, ip.getID()});
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_IP_CONFIG_DELETE_FAILED);
		}
		ipMap.remove(ip.getID());
		init();
	}
	
	public boolean contains(IP ipAsObj)
	{
		String ipAsStr = (String) ipAsObj.getValue();
		long ipAsLong = ipAsObj.getIPv4AsLong();

		if(ips != null && ips.contains(ipAsLong))
		{
			return true;
		}
		return false;
	}
	
	public long getIPGroupID()
	{
		return ipGroupID;
	}
	
	public String getName()
	{
		return name;
	}
	
	public Map<Long, WAFIP> getIPData()
	{
		return ipMap;
	}
	
	@Override
	public DataFormat getData(FormatFactory formatter)
	 {
		 DataFormat data = formatter.newInstance();
		 data.put(IP_GROUP_ID, getIPGroupID());
		 data.put(NAME, getName());
		 if(getIPData() != null)
		 {
			 Collection<DataFormat> ipData = new ArrayList<DataFormat>();
			 for(Map.Entry<Long, WAFIP> ipEntry : getIPData().entrySet())
			 {
				 WAFIP ip = ipEntry.getValue();
				 ipData.add(ip.getData(formatter));
			 }
			 data.putChildViaFormat(IP_LIST, ipData);
		 }
		 return data;
	 }

}
