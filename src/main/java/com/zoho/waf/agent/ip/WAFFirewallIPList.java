/*
 * Builds one named firewall IP list from a DataFormat whose IP children each carry TYPE, IP and
 * STATUS fields. Each active entry is sorted into a black, white or grey 64-bit Roaring bitmap
 * according to its TYPE. getData writes back only the name.
 */
package com.zoho.waf.agent.ip;

import com.zoho.waf.agent.WAFFirewallIPType;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Collection;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

public class WAFFirewallIPList implements DataFormattable {

	public static final String NAME = "NAME";
	public static final String IP = "IP";
	public static final String IP_STATUS = "STATUS";
	public static final String IP_TYPE = "TYPE";

	private String name;
	private Roaring64NavigableMap blackListIPs;
	private Roaring64NavigableMap whiteListIPs;
	private Roaring64NavigableMap greyListIPs;

	public WAFFirewallIPList(DataFormat ipListData) {
		name = ipListData.getString(NAME);
		init(ipListData);
	}

	/**
	 * A null IP child collection leaves all three bitmaps null. A bitmap is created only when the
	 * first active entry of its type arrives, so a type with no active entries keeps a null
	 * bitmap.
	 */
	private void init(DataFormat ipListData) {
		Collection<DataFormat> ipList = ipListData.getAllChildAsFormat(IP);
		if(ipList != null) {
			for(DataFormat ipData : ipList) {
				// STATUS is checked before TYPE is read, so an inactive entry is skipped even if
				// its TYPE is not a valid constant.
				boolean status = WAFCommonUtil.toBoolean(true,ipData.get(IP_STATUS));
				if(status) {
					// TYPE must match a WAFFirewallIPType constant name exactly; otherwise valueOf
					// throws and construction aborts.
					WAFFirewallIPType ipType = WAFFirewallIPType.valueOf(ipData.getString(IP_TYPE));
					long ip = WAFCommonUtil.toLong(ipData.get(IP));
					switch(ipType) {
						case BLACK_LIST : 
							if(blackListIPs == null) {
								blackListIPs = new Roaring64NavigableMap();
							}
							blackListIPs.add(ip);
							break;
						case WHITE_LIST : 
							if(whiteListIPs == null) {
								whiteListIPs = new Roaring64NavigableMap();
							}
							whiteListIPs.add(ip);
							break;
						case GREY_LIST : 
							if(greyListIPs == null) {
								greyListIPs = new Roaring64NavigableMap();
							}
							greyListIPs.add(ip);
							break;
						default :
					}
				}
			}
		}
	}

	public String getName() {
		return name;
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
	 * Only NAME is serialized; the IP bitmaps are not included in the returned data.
	 */
	@Override
	public DataFormat getData(FormatFactory format) {
		DataFormat data = format.newInstance();
		data.put(NAME, name);
		return data;
	}

}
