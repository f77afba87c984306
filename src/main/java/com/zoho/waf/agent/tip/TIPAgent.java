/*
 * Answers threat-indicator lookups for IPs, domains and URLs against locally held indicator data.
 * It always queries the main source and, when the matching flag is on, the CS and CERT_IN sources
 * as well. One of the init methods must run first so TIPAgentManager performs its initial load;
 * includeCrowdStrike and includeCertIn set static flags that every later search reads. The
 * single-result methods keep the one IndicatorDetails with the highest confidence score, while the
 * *InAgent methods return one entry per matching source. All lookups go through search or
 * searchBitMap, which have the manager add an indicator that is not yet loaded before
 * SearchIndicator does the match.
 */
package com.zoho.waf.agent.tip;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.tip.TIPAgentException.TIPAgentErrorCode;
import com.zoho.waf.util.IPUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

public class TIPAgent {
	
	/**
	 * Set once by init; it holds no state of its own, and creating it is what triggers the
	 * manager's initial load.
	 */
	private static TIPAgent tipAgent;
	
	/**
	 * Set by includeCrowdStrike and never cleared here; while true, every search also consults the
	 * matching CS_* indicator.
	 */
	private static boolean includeCSData = false;
	
	/**
	 * Set by includeCertIn and never cleared here; while true, every search also consults the
	 * matching CERT_IN_* indicator.
	 */
	private static boolean includeCertInData = false;
	
	private static final Logger LOGGER = Logger.getLogger(TIPAgent.class.getName());
	
	/**
	 * Initial capacity of the per-source result lists: one slot each for the main, CS and CERT_IN
	 * sources.
	 */
	private static final int TOTAL_REPORTING_SOURCES = 3;
	
	/**
	 * The synchronized null check loads data only once, even across concurrent callers; any later
	 * call, including one with different indicators, does nothing.
	 */
	public synchronized static void init() throws TIPAgentException, WAFAgentException {
		if(tipAgent == null) {
			tipAgent = new TIPAgent();
		}
	}
	
	/**
	 * The manager's dev URL is set before init, so it is already in place when the initial load
	 * runs.
	 */
	public static void initForDev() throws TIPAgentException, WAFAgentException{
		TIPAgentManager.setDevURL();
		init();
	}
	
	/**
	 * Same once-only rule as init(), but the manager loads only the given indicators.
	 */
	public synchronized static void init(final Indicators... ind) throws TIPAgentException, WAFAgentException {
		if(tipAgent == null) {
			tipAgent = new TIPAgent(ind);
		}
	}
	
	public synchronized static void initForDev(final Indicators... ind) throws TIPAgentException, WAFAgentException{
		TIPAgentManager.setDevURL();
		init(ind);
	}
	
	public static void includeCrowdStrike() {
		includeCSData = true;
		TIPAgentManager.setIsCSDataIncluded();
	}
	
	public static void includeCertIn() {
		includeCertInData = true;
		TIPAgentManager.setIsCertInDataIncluded();
	}
	
	/**
	 * If initialLoad throws, the exception leaves init before tipAgent is assigned, so a later
	 * init call tries the load again.
	 */
	private TIPAgent(final Indicators ind[ ]) throws TIPAgentException, WAFAgentException{
		TIPAgentManager.initialLoad(ind);
	}
	
	private TIPAgent() throws TIPAgentException, WAFAgentException{
		TIPAgentManager.initialLoad();
	}
	
	/**
	 * Returns one entry per source that matched, so an IP unknown to every source yields an empty
	 * list. A private IPv4 address is the exception: it returns a one-element list holding
	 * EMPTY_INDICATOR_DETAILS without any lookup. Input that is neither IPv4 nor IPv6 throws
	 * INVALID_IP_ADDRESS.
	 */
	public static List<IndicatorDetails> searchIPInAgent(final String search) throws TIPAgentException, WAFAgentException {
		if(IPUtil.isValidIPv4(search)) {
			if(IPUtil.isPrivateIP(search)) {
				return Collections.singletonList(IndicatorDetails.EMPTY_INDICATOR_DETAILS);
			} 
			return searchIPv4InAgent(search);
		} else if (IPUtil.isValidIPv6(search)) {
			return searchIPv6InAgent(search);
		} else {
			throw new TIPAgentException(TIPAgentErrorCode.INVALID_IP_ADDRESS.getMessage());
		}
	}
	
	/**
	 * A miss is detected by identity against the EMPTY_INDICATOR_DETAILS constant, so search must
	 * return that exact instance for no match. Unlike searchIPv4, this method does not catch
	 * data-not-ready errors; they reach the caller.
	 */
	private static List<IndicatorDetails> searchIPv4InAgent(final String search) throws TIPAgentException, WAFAgentException {
		List<IndicatorDetails> inDetailsList = new ArrayList<>(TOTAL_REPORTING_SOURCES);
		
		IndicatorDetails inDetails = search(search, Indicators.IPV4);
		if(inDetails != IndicatorDetails.EMPTY_INDICATOR_DETAILS) {
			inDetailsList.add(inDetails);
		}
		
		if(includeCSData) {
			// The CS IPv4 data is a bitmap, so it only gives membership and no record or score; a
			// hit adds the shared CS_INDICATOR_DETAILS constant.
			if(searchBitMap(search, Indicators.CS_IPV4)) {
				inDetailsList.add(IndicatorDetails.CS_INDICATOR_DETAILS);
			}
		}
		
		if(includeCertInData) {
			inDetails = search(search, Indicators.CERT_IN_IPV4);
			if(inDetails != IndicatorDetails.EMPTY_INDICATOR_DETAILS) {
				inDetailsList.add(inDetails);
			}
		}
		
		return inDetailsList;
	}
	
	/**
	 * Unlike IPv4, the CS IPv6 data is searched through the binary reader, yet a hit still adds
	 * CS_INDICATOR_DETAILS rather than the record found.
	 */
	private static List<IndicatorDetails> searchIPv6InAgent(final String search) throws TIPAgentException, WAFAgentException {
		List<IndicatorDetails> inDetailsList = new ArrayList<>(TOTAL_REPORTING_SOURCES);
		
		IndicatorDetails inDetails = search(search, Indicators.IPV6);
		if(inDetails != IndicatorDetails.EMPTY_INDICATOR_DETAILS) {
			inDetailsList.add(inDetails);
		}
		
		if(includeCSData) {
			inDetails = search(search, Indicators.CS_IPV6);
			if(inDetails != IndicatorDetails.EMPTY_INDICATOR_DETAILS) {
				inDetailsList.add(IndicatorDetails.CS_INDICATOR_DETAILS);
			}
		}
		
		if(includeCertInData) {
			inDetails = search(search, Indicators.CERT_IN_IPV6);
			if(inDetails != IndicatorDetails.EMPTY_INDICATOR_DETAILS) {
				inDetailsList.add(inDetails);
			}
		}
		
		return inDetailsList;
	}

	/**
	 * Same three-source collection for domains; a CS hit is again reported as the
	 * CS_INDICATOR_DETAILS constant.
	 */
	public static List<IndicatorDetails> searchDomainInAgent(final String search) throws TIPAgentException, WAFAgentException {
		List<IndicatorDetails> inDetailsList = new ArrayList<>(TOTAL_REPORTING_SOURCES);
		
		IndicatorDetails inDetails = search(search, Indicators.DOMAIN);
		if(inDetails != IndicatorDetails.EMPTY_INDICATOR_DETAILS) {
			inDetailsList.add(inDetails);
		}
		
		if(includeCSData) {
			inDetails = search(search, Indicators.CS_DOMAIN);
			if(inDetails != IndicatorDetails.EMPTY_INDICATOR_DETAILS) {
				inDetailsList.add(IndicatorDetails.CS_INDICATOR_DETAILS);
			}
		}
		
		if(includeCertInData) {
			inDetails = search(search, Indicators.CERT_IN_DOMAIN);
			if(inDetails != IndicatorDetails.EMPTY_INDICATOR_DETAILS) {
				inDetailsList.add(inDetails);
			}
		}
		
		return inDetailsList;
	}
	
	public static List<IndicatorDetails> searchUrlInAgent(final String search) throws TIPAgentException, WAFAgentException {
		List<IndicatorDetails> inDetailsList = new ArrayList<>(TOTAL_REPORTING_SOURCES);
		
		IndicatorDetails inDetails = search(search, Indicators.URL);
		if(inDetails != IndicatorDetails.EMPTY_INDICATOR_DETAILS) {
			inDetailsList.add(inDetails);
		}
		
		if(includeCSData) {
			inDetails = search(search, Indicators.CS_URL);
			if(inDetails != IndicatorDetails.EMPTY_INDICATOR_DETAILS) {
				inDetailsList.add(IndicatorDetails.CS_INDICATOR_DETAILS);
			}
		}
		
		if(includeCertInData) {
			inDetails = search(search, Indicators.CERT_IN_URL);
			if(inDetails != IndicatorDetails.EMPTY_INDICATOR_DETAILS) {
				inDetailsList.add(inDetails);
			}
		}
		return inDetailsList;
	}
	
	public static boolean isIndicatorInitialized(Indicators ind) {
		return TIPAgentManager.isIndicatorInitialised(ind);
	}
	
	/**
	 * Returns the single highest-scoring record across the enabled sources. A private IPv4 address
	 * returns EMPTY_INDICATOR_DETAILS without a lookup; invalid input throws INVALID_IP_ADDRESS.
	 */
	public static IndicatorDetails searchIP(final String search) throws TIPAgentException, WAFAgentException {
		if(IPUtil.isValidIPv4(search)) {
			if(IPUtil.isPrivateIP(search)) {
				return IndicatorDetails.EMPTY_INDICATOR_DETAILS;
			}
			return searchIPv4(search);
		} else if(IPUtil.isValidIPv6(search)) {
			return searchIPv6(search);
		} else {
			throw new TIPAgentException(TIPAgentErrorCode.INVALID_IP_ADDRESS.getMessage());
		}
		
	}
	/**
	 * The indicator argument only chooses which combined search runs; that search queries every
	 * enabled source. So a category can match through a source other than the named one. For
	 * example, with CS enabled and indicator DOMAIN, a CS record that beats the main record is the
	 * one whose categories are checked. Returns false if the indicator is not initialised, or if
	 * it falls to the default case, as the CERT_IN kinds do.
	 */
	public static boolean isIndicatorPresentForCategory(final String indicatorValue,final IndicatorCategory type,final Indicators indicator) throws TIPAgentException, WAFAgentException {
		if(! (isIndicatorInitialized(indicator))) {
			return false;
		}
		IndicatorDetails detail = null;
		switch(indicator) {
			case IPV4 :
			case TOR_IPV4 :
			case CS_IPV4 :
			case IPV6 :
			case TOR_IPV6 :
			case CS_IPV6 :
				// All IP kinds, TOR ones included, go through searchIP, so TOR_IPV4 is answered
				// from IPV4 and the optional sources, not the Tor bitmap. An invalid address
				// throws here rather than returning false.
				detail = searchIP(indicatorValue);
				break;
			
			case DOMAIN :
			case CS_DOMAIN :
				detail = searchDomain(indicatorValue);
				break;
				
			case URL :
			case CS_URL :
				detail = searchUrl(indicatorValue);
				break;
				
			default :
				return false;
		}
		if(detail != null ){
			List<IndicatorCategory> category = detail.getIndicatorCategories();
			if(category != null ) {
				return category.contains(type) ;
			}
		}
		return false;
	}
	/**
	 * CS runs before CERT_IN, and each step replaces the current best only when it scores higher,
	 * so CERT_IN competes against whatever CS left.
	 */
	private static IndicatorDetails searchIPv4(final String search) throws TIPAgentException, WAFAgentException {
			
			IndicatorDetails inDetails = searchIPv4InTIP(search);
			
			if(includeCSData) {
				inDetails = searchIPv4InCS(search, inDetails);
			}
			
			if(includeCertInData) {
				inDetails = searchIPv4InCertIn(search, inDetails);
			}
			
			return inDetails;
	}
	
	private static IndicatorDetails searchIPv4InTIP(final String search) throws TIPAgentException, WAFAgentException {
		return search(search, Indicators.IPV4);
	}
	
	/**
	 * Because bitmap hits have no score, a CS hit replaces the main result unless that result
	 * already scores 90 or more. For example, main 75 plus a CS hit gives CS_INDICATOR_DETAILS,
	 * while main 95 is kept. Missing or not-ready CS data leaves the main result in place; any
	 * other TIPAgentException propagates.
	 */
	private static IndicatorDetails searchIPv4InCS(final String search, IndicatorDetails inDetails) throws WAFAgentException, TIPAgentException {
		try {
			if(searchBitMap(search, Indicators.CS_IPV4)) {
				if(inDetails.getConfidenceScore() >= 90) {
					/**Already IndicatorInfo is present**/
				} else {
					inDetails = IndicatorDetails.CS_INDICATOR_DETAILS;
				}
			} 
		} catch(TIPAgentException e) {
			// The exception carries no code field, so the error kind is matched by substring of
			// its message; changing an enum message text changes which errors are swallowed here.
			if(e.getMessage().contains(TIPAgentErrorCode.FILE_NOT_INITIALISED.getMessage()) ||
			   e.getMessage().contains(TIPAgentErrorCode.INDICATOR_NOT_READY.getMessage())) {
				// TIP Agent data fetch is moderated //
			} else {
				throw e;
			}
		}
		return inDetails;
	}
	
	/**
	 * Equal scores keep the earlier result: main 80 against CERT_IN 80 stays with main, and only
	 * CERT_IN 81 or more replaces it.
	 */
	private static IndicatorDetails searchIPv4InCertIn(final String search, IndicatorDetails inDetails) throws WAFAgentException, TIPAgentException {
		try {
			IndicatorDetails certInDetails = search(search, Indicators.CERT_IN_IPV4);
			
			if(inDetails.getConfidenceScore() >= certInDetails.getConfidenceScore()) {
				/**Already inDetails is more than certInDetails**/
			} else {
				inDetails = certInDetails;
			}
		} catch(TIPAgentException e) {
			if(e.getMessage().contains(TIPAgentErrorCode.FILE_NOT_INITIALISED.getMessage()) ||
			   e.getMessage().contains(TIPAgentErrorCode.INDICATOR_NOT_READY.getMessage())) {
				// TIP Agent data fetch is moderated //
			} else {
				throw e;
			}
		}
		return inDetails;
	}
	
	/**
	 * Same order and replacement rule as searchIPv4, except that CS here is searched through the
	 * binary reader.
	 */
	private static IndicatorDetails searchIPv6(final String search) throws TIPAgentException, WAFAgentException {
		IndicatorDetails inDetails = searchIPv6InTIP(search);
		
		if(includeCSData) {
			inDetails = searchIPv6InCS(search, inDetails);
		}
		
		if(includeCertInData) {
			inDetails = searchIPv6InCertIn(search, inDetails);
		}
		
		return inDetails;
	}
	
	private static IndicatorDetails searchIPv6InTIP(final String search) throws WAFAgentException, TIPAgentException {
		return search(search, Indicators.IPV6);
	}
	
	/**
	 * The comparison uses the matched CS record's score, but on a win the method returns the
	 * CS_INDICATOR_DETAILS constant, so callers see that constant's fields and categories rather
	 * than the record's.
	 */
	private static IndicatorDetails searchIPv6InCS(final String search, IndicatorDetails inDetails) throws WAFAgentException, TIPAgentException {
		try {
			IndicatorDetails csInDetails = search(search, Indicators.CS_IPV6);
			if(inDetails.getConfidenceScore() >= csInDetails.getConfidenceScore()) {
				/**Already inDetails is more than csInDetails**/
			} else {
				inDetails = IndicatorDetails.CS_INDICATOR_DETAILS;
			}
		} catch(TIPAgentException e) {
			if(e.getMessage().contains(TIPAgentErrorCode.FILE_NOT_INITIALISED.getMessage()) ||
			   e.getMessage().contains(TIPAgentErrorCode.INDICATOR_NOT_READY.getMessage())) {
				// TIP Agent data fetch is moderated //
			} else {
					throw e;
			}
		}
		return inDetails;
	}
	
	private static IndicatorDetails searchIPv6InCertIn(final String search, IndicatorDetails inDetails) throws WAFAgentException, TIPAgentException {
		try {
			IndicatorDetails certInDetails = search(search, Indicators.CERT_IN_IPV6);
			
			if(inDetails.getConfidenceScore() >= certInDetails.getConfidenceScore()) {
				/**Already inDetails is more than certInDetails**/
			} else {
				inDetails = certInDetails;
			}
		} catch (TIPAgentException e) {
			if(e.getMessage().contains(TIPAgentErrorCode.FILE_NOT_INITIALISED.getMessage()) ||
			   e.getMessage().contains(TIPAgentErrorCode.INDICATOR_NOT_READY.getMessage())) {
				// TIP Agent data fetch is moderated //
			} else {
					throw e;
			}
		}
		return inDetails;
	}

	/**
	 * Chains main, then CS, then CERT_IN, with each step replacing the current best only on a
	 * strictly higher score; not-ready optional data is skipped.
	 */
	public static IndicatorDetails searchDomain(final String search) throws TIPAgentException, WAFAgentException {
		IndicatorDetails inDetails = searchDomainInTIP(search);
		
		if(includeCSData) {
			inDetails = searchDomainInCS(search, inDetails);
		}
		
		if(includeCertInData) {
			inDetails = searchDomainInCertIn(search, inDetails);
		}
		
		return inDetails;
	}
	
	private static IndicatorDetails searchDomainInTIP(final String search) throws TIPAgentException, WAFAgentException {
		return search(search, Indicators.DOMAIN);
	}
	
	private static IndicatorDetails searchDomainInCS(final String search, IndicatorDetails inDetails) throws WAFAgentException, TIPAgentException {
		try {
			IndicatorDetails csInDetails = search(search, Indicators.CS_DOMAIN);
			if(inDetails.getConfidenceScore() >= csInDetails.getConfidenceScore()) {
				/**Already inDetails is more than csInDetails**/
			} else {
				inDetails = IndicatorDetails.CS_INDICATOR_DETAILS;
			}
		} catch(TIPAgentException e) {
			if(e.getMessage().contains(TIPAgentErrorCode.FILE_NOT_INITIALISED.getMessage()) ||
			   e.getMessage().contains(TIPAgentErrorCode.INDICATOR_NOT_READY.getMessage())) {
				// TIP Agent data fetch is moderated //
			} else {
					throw e;
			}
		}
		return inDetails;
	}
	
	private static IndicatorDetails searchDomainInCertIn(final String search, IndicatorDetails inDetails) throws WAFAgentException, TIPAgentException {
		try {
			IndicatorDetails certInDetails = search(search, Indicators.CERT_IN_DOMAIN);
			if(inDetails.getConfidenceScore() >= certInDetails.getConfidenceScore()) {
				/**Already inDetails is more than certInDetails**/
			} else {
				inDetails = certInDetails;
			}
		} catch (TIPAgentException e) {
			if(e.getMessage().contains(TIPAgentErrorCode.FILE_NOT_INITIALISED.getMessage()) ||
			   e.getMessage().contains(TIPAgentErrorCode.INDICATOR_NOT_READY.getMessage())) {
				// TIP Agent data fetch is moderated //
			} else {
					throw e;
			}
		}
		return inDetails;
	}

	/**
	 * Same best-score chain as searchDomain, using the URL indicators.
	 */
	public static IndicatorDetails searchUrl(final String search) throws TIPAgentException, WAFAgentException {
		IndicatorDetails inDetails = searchUrlInTIP(search);
		
		if(includeCSData) {
			inDetails = searchUrlInCS(search, inDetails);
		}
		
		if(includeCertInData) {
			inDetails = searchUrlInCertIn(search, inDetails);
		}
		
		return inDetails;
	}
	
	private static IndicatorDetails searchUrlInTIP(final String search) throws TIPAgentException, WAFAgentException {
		return search(search, Indicators.URL);
	}
	
	private static IndicatorDetails searchUrlInCS(final String search, IndicatorDetails inDetails) throws WAFAgentException, TIPAgentException {
		try {
			IndicatorDetails csInDetails = search(search, Indicators.CS_URL);
			if(inDetails.getConfidenceScore() >= csInDetails.getConfidenceScore()) {
				/**Already inDetails is more than csInDetails**/
			} else {
				inDetails = IndicatorDetails.CS_INDICATOR_DETAILS;
			}
		} catch(TIPAgentException e) {
			if(e.getMessage().contains(TIPAgentErrorCode.FILE_NOT_INITIALISED.getMessage()) ||
			   e.getMessage().contains(TIPAgentErrorCode.INDICATOR_NOT_READY.getMessage())) {
				// TIP Agent data fetch is moderated //
			} else {
					throw e;
			}
		}
		return inDetails;
	}
	
	private static IndicatorDetails searchUrlInCertIn(final String search, IndicatorDetails inDetails) throws WAFAgentException, TIPAgentException {
		try {
			IndicatorDetails certInDetails = search(search, Indicators.CERT_IN_URL);
			if(inDetails.getConfidenceScore() >= certInDetails.getConfidenceScore()) {
				/**Already inDetails is more than certInDetails**/
			} else {
				inDetails = certInDetails;
			}
		} catch (TIPAgentException e) {
			if(e.getMessage().contains(TIPAgentErrorCode.FILE_NOT_INITIALISED.getMessage()) ||
			   e.getMessage().contains(TIPAgentErrorCode.INDICATOR_NOT_READY.getMessage())) {
				// TIP Agent data fetch is moderated //
			} else {
					throw e;
			}
		}
		return inDetails;
	}
	
	/**
	 * Returns true only if the address is in the Tor data, and is not affected by the CS or
	 * CERT_IN flags. A private IPv4 address gives false, and invalid input throws
	 * INVALID_IP_ADDRESS.
	 */
	public static boolean searchTorIP(final String search) throws TIPAgentException, WAFAgentException {
		if(IPUtil.isValidIPv4(search)) {
			if(IPUtil.isPrivateIP(search)) {
				return false;
			}
			return searchTorIPv4(search);
		} else if(IPUtil.isValidIPv6(search)) {
			return searchTorIPv6(search);
		} else {
			throw new TIPAgentException(TIPAgentErrorCode.INVALID_IP_ADDRESS.getMessage());
		}
		
	}
	
	/**
	 * IPv4 Tor data is held as a bitmap, while IPv6 Tor data goes through the binary reader.
	 */
	private static boolean searchTorIPv4(final String search) throws WAFAgentException, TIPAgentException {
		return searchBitMap(search, Indicators.TOR_IPV4);
	}
	
	private static boolean searchTorIPv6(final String search) throws TIPAgentException, WAFAgentException {
		return isIndicatorPresent(search, Indicators.TOR_IPV6);
	}
	
	/**
	 * Loads on demand: when the manager has no reader for the indicator, it is added and the
	 * reader is fetched again. SearchIndicator then gets whatever that second fetch returns.
	 */
	private static IndicatorDetails search(final String search, final Indicators ind) throws TIPAgentException, WAFAgentException {
		BufferReader br = TIPAgentManager.getBufferReader(ind);
		if(br == null) {
			TIPAgentManager.addIndicator(ind);
			br = TIPAgentManager.getBufferReader(ind);
		}
		return SearchIndicator.search(br, ind, search);
	}
	
	private static boolean isIndicatorPresent(final String search, final Indicators ind) throws TIPAgentException, WAFAgentException {
		// True for any result other than the exact EMPTY_INDICATOR_DETAILS instance.
		return search(search, ind) == IndicatorDetails.EMPTY_INDICATOR_DETAILS ? false : true;
	}
	
	/**
	 * Same on-demand loading as search but for bitmap-backed indicators; the membership test is
	 * always the IPv4 one, so it is only called with IPv4 indicator kinds.
	 */
	private static boolean searchBitMap(final String search, final Indicators ind) throws TIPAgentException, WAFAgentException {
		Roaring64NavigableMap br = TIPAgentManager.getIndicatorBitMap(ind);
		if(br == null) {
			TIPAgentManager.addIndicator(ind);
			br = TIPAgentManager.getIndicatorBitMap(ind);
		}
		return SearchIndicator.isIPv4Present(search, br);
	}
	
}
