/*
 * Holds an app firewall's black, white and grey IP sets as 64-bit Roaring bitmaps, built by
 * toRoaringBitMap from DataFormat entries with STATUS and IP fields. The DataFormat constructor
 * fills each set from the child collection named after the matching WAFFirewallIPType, and update
 * replaces one set wholesale.
 */
package com.zoho.waf.agent.ip;

import com.zoho.waf.agent.WAFFirewallIPType;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;

import java.util.Collection;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

public class WAFAppFirewallIPList {
	
	private Roaring64NavigableMap blackListIPs;
	private Roaring64NavigableMap whiteListIPs;
	private Roaring64NavigableMap greyListIPs;
	
	public WAFAppFirewallIPList() {
		
	}
	
	/**
	 * A set whose child collection fails WAFCommonUtil.isValid stays null, and all three stay null
	 * under the no-argument constructor, so the getters can return null.
	 */
	public WAFAppFirewallIPList(DataFormat data) {
		Collection<DataFormat> blackListIPDataCollection = data.getAllChildAsFormat(WAFFirewallIPType.BLACK_LIST.name());
		if(WAFCommonUtil.isValid(blackListIPDataCollection)) {
			blackListIPs = toRoaringBitMap(blackListIPDataCollection);
		}
		Collection<DataFormat> whiteListIPDataCollection = data.getAllChildAsFormat(WAFFirewallIPType.WHITE_LIST.name());
		if(WAFCommonUtil.isValid(whiteListIPDataCollection)) {
			whiteListIPs = toRoaringBitMap(whiteListIPDataCollection);
		}
		Collection<DataFormat> greyListIPDataCollection = data.getAllChildAsFormat(WAFFirewallIPType.GREY_LIST.name());
		if(WAFCommonUtil.isValid(greyListIPDataCollection)) {
			greyListIPs = toRoaringBitMap(greyListIPDataCollection);
		}
	}
	
	/**
	 * Adds only the entries for which WAFCommonUtil.toBoolean(true, STATUS) yields true. Returns
	 * null rather than an empty bitmap when no entry is added, for example when both of two
	 * entries are inactive.
	 */
	private Roaring64NavigableMap toRoaringBitMap(Collection<DataFormat> ipDataCollection) {
		Roaring64NavigableMap ips = null;
		for(DataFormat ipData : ipDataCollection) {
			boolean status = WAFCommonUtil.toBoolean(true,ipData.get("STATUS"));
			if(status) {
				final long ip = WAFCommonUtil.toLong(ipData.get("IP"));
				if(ips == null) {
					ips = new Roaring64NavigableMap();
				}
				ips.add(ip);
			}
		}
		return ips;
	}
	
	public Roaring64NavigableMap getBlackListIPs() {
		return blackListIPs;
	}

	public Roaring64NavigableMap getWhiteListIPs() {
		return whiteListIPs;
	}

	public Roaring64NavigableMap getGreyListIPs() {
		return greyListIPs;
	}
	
	/**
	 * Rebuilds the chosen set from scratch, discarding its old IPs. A collection with no active
	 * entry sets that set to null.
	 */
	public void update(WAFFirewallIPType firewallIPType, Collection<DataFormat> firewallIPListDataCollection) {
		switch(firewallIPType) {
			case BLACK_LIST : 
				blackListIPs = toRoaringBitMap(firewallIPListDataCollection);
				break;
			case WHITE_LIST : 
				whiteListIPs = toRoaringBitMap(firewallIPListDataCollection);
				break;
			case GREY_LIST : 
				greyListIPs = toRoaringBitMap(firewallIPListDataCollection);
				break;
			default :
		}
	}
	
}
