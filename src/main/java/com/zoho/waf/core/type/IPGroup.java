/*
 * Builds a set of IPv4 addresses, held as 64-bit numbers in a Roaring64NavigableMap, from the
 * IP_LIST children of a DataFormat. It then answers membership checks for an IP.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.agent.WAFIP;
import com.zoho.waf.util.format.DataFormat;

import java.util.Collection;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

public class IPGroup {

	public static final String IP_LIST = "IP_LIST";

	private Roaring64NavigableMap ips;

	public IPGroup(DataFormat data) {
		Collection<DataFormat> ipList = data.getAllChildAsFormat(IP_LIST);
		 init(ipList);
	}
	     
	private void init(Collection<DataFormat> ipList) {

		if (ipList != null) {
			for (DataFormat ipData : ipList) {
				WAFIP ip = new WAFIP(ipData);
				add(ip);
			}
		}
	}



	public void add(WAFIP ip) {
		// Only entries whose status is true are put into the set.
		if (ip.getStatus()) {
			addToMap(ip);
		}
	}

	private void addToMap(WAFIP ip) {
		// The map is created on the first add. A group with no enabled entries keeps it null, and
		// contains then returns false.
		if (ips == null) {
			ips = new Roaring64NavigableMap(); 
		}
		ips.add(ip.getIP());
	}

	public boolean contains(IP ipAsObj) {
		// The lookup uses the numeric form from IP.getIPv4AsLong.
		long ipAsLong = ipAsObj.getIPv4AsLong();
		if (ips != null && ips.contains(ipAsLong)) {
			return true;
		}
		return false;
	}
}
