package com.zoho.waf.agent.tip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * 
 * This Enum contains list of indicators fed into tip agent.
 * 
 * This Enum carries the name, size and number of meta values associated
 * to the indicator.
 * 
 */
public enum Indicators {

	IPV4("IPV4", 4, 2), 
	IPV6("IPV6", 16, 2), 
	DOMAIN("DOMAIN", 16, 2), 
	URL("URL", 16, 2),
	
	/**
	 * TOR nodes
	 */
	TOR_IPV4("TOR_IPV4", 4, 0), 
	TOR_IPV6("TOR_IPV6", 16, 0),
	
	/**
	 * Crowd Strike
	 */
	CS_IPV4("CS_IPV4", 4, 1), // Crowd Strike
	CS_IPV6("CS_IPV6", 16,1), // Crowd Strike
	CS_DOMAIN("CS_DOMAIN", 16, 1), // Crowd Strike
	CS_URL("CS_URL", 16, 1), // Crowd Strike
	
	/**
	 * CERT-IN
	 */
	CERT_IN_IPV4("CERT_IN_IPV4", 8, 2), // CERT-IN
	CERT_IN_IPV6("CERT_IN_IPV6", 16, 2), // CERT-IN
	CERT_IN_DOMAIN("CERT_IN_DOMAIN", 16, 2), // CERT-IN
	CERT_IN_URL("CERT_IN_URL", 16, 2); // CERT-IN

	// Size of the indicator
	private final int size;

	// Indicator name
	private final String indicatorType;

	// Number of meta fed into agent along with indicator.
	private final int numberOfMeta;

	/**
	 * Construct an Enum with given name, size and number of meta value.
	 * 
	 * @param indicatorType
	 * @param size
	 * @param numberOfMeta
	 */
	private Indicators(String indicatorType, int size, int numberOfMeta) {
		this.indicatorType = indicatorType;
		this.size = size;
		this.numberOfMeta = numberOfMeta;
	}

	public int getIndicatorSize() {
		return size;
	}

	public String getIndicatorType() {
		return indicatorType;
	}

	/**
	 * Convert indicator name to byte array.
	 * 
	 * @param indicator
	 * @return
	 */
	public byte[] getIndicatorInBytes(String indicator) {
		switch (this) {
			case IPV4:
			case CS_IPV4:
				return TipAgentUtil.getIPv4AsByteArray(indicator);
			case CERT_IN_IPV4:
				return TipAgentUtil.getIPLongAsByteArray(indicator);
			case IPV6:
			case CS_IPV6:
			case TOR_IPV6:
			case CERT_IN_IPV6:
				return TipAgentUtil.getIPv6AsByteArray(indicator);
			case DOMAIN:
			case URL:
			case CS_DOMAIN:
			case CS_URL:
			case CERT_IN_DOMAIN:
			case CERT_IN_URL:
				return TipAgentUtil.getXXHashAsByteArray(indicator);
			default:
				return null;
		}
	}

	public byte[] getIndicatorInBytes(long indicator) {
		switch (this) {
		case CERT_IN_IPV6:
			return TipAgentUtil.getByteArrayFromLong(indicator);
		case CS_DOMAIN:
		case CS_URL:
		case CERT_IN_DOMAIN:
		case CERT_IN_URL:
		case CS_IPV6:
			return TipAgentUtil.getByteArrayFromLong(indicator);
		default:
			return null;
		}
	}

	/**
	 * Translate indicator type integer into byte based on bit position.
	 * 
	 * @param type
	 * @return
	 */
	public byte getIndicatorCategoryAsByte(List<Integer> type) {
		BitSet bit = new BitSet(8);
		for (Integer i : type) {
			bit.set(i);
		}
		byte[] bytes = bit.toByteArray();
		return bytes.length == 0 ? 0 : bytes[0];
	}

	/**
	 * Translate confidence score into byte.
	 * 
	 * @param confidenceScore
	 * @return
	 */
	public byte getConfScoreAsByte(int confidenceScore) {
		return (byte) confidenceScore;
	}

	/**
	 * Will return true if any meta information is associated with the indicator.
	 * 
	 * @return
	 */
	public boolean containsMeta() {
		if (numberOfMeta > 0) {
			return true;
		}
		return false;
	}

	public int getNumberOfMeta() {
		return numberOfMeta;
	}
	
	public static List<Indicators> getTIPIndicators() {
		return Arrays.asList(new Indicators[] {IPV4, IPV6, DOMAIN, URL, TOR_IPV4, TOR_IPV6});
	}
	
	public static List<Indicators> getCSIndicators() {
		return Arrays.asList(new Indicators[] {CS_IPV4, CS_IPV6, CS_DOMAIN, CS_URL});
	}
	
	public static List<Indicators> getCertInIndicators() {
		return Arrays.asList(new Indicators[] {CERT_IN_IPV4, CERT_IN_IPV6, CERT_IN_DOMAIN, CERT_IN_URL});
	}
	
	public static List<Indicators> getTIPAndCSIndicators() {
		List<Indicators> indicators = new ArrayList<>();
		indicators.addAll(getTIPIndicators());
		indicators.addAll(getCSIndicators());
		return indicators;
	}
}
