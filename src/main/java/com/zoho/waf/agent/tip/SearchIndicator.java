/*
 * Looks an indicator string up in a loaded buffer and turns the matched bytes into
 * IndicatorDetails, with a separate membership test for IPv4 addresses against a bitmap.
 */
package com.zoho.waf.agent.tip;

import com.zoho.waf.util.IPUtil;

import java.util.List;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

public class SearchIndicator {
	public static IndicatorDetails search(BufferReader br, Indicators ind, String search) throws TIPAgentException {
		if (br != null) {
			List<Byte> types = searchIndicators(br, ind, search);
			// No match yields the shared empty details rather than null.
			if(types.isEmpty()) {
				return IndicatorDetails.EMPTY_INDICATOR_DETAILS;
			}
			// CERT indicators use only the second byte as the score, with a fixed MALICIOUS
			// category.
			if(ind.getIndicatorType().startsWith("CERT")) {
				return new IndicatorDetails(types.get(1), IndicatorCategory.MALICIOUS, "CERT-IN");
			}
			return new IndicatorDetails(types);
		}
		throw new TIPAgentException(TIPAgentException.TIPAgentErrorCode.FILE_NOT_INITIALISED.getMessage());
	}

	private static List<Byte> searchIndicators(BufferReader br, Indicators ind, String search) {
		byte[] bytes = ind.getIndicatorInBytes(search);
		return br.search(bytes);
	}
	
	public static boolean isIPv4Present(String search, Roaring64NavigableMap bm) {
		return bm.contains(IPUtil.ipToLong(search));
	}
}
