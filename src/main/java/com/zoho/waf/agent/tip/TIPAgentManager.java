/*
 * Tracks which indicator kinds have been loaded, loads each kind's data through
 * BufferReaderManager, and keeps one fetch task scheduled on a single-thread scheduler. The dev,
 * CS and Cert-In flags are read later, so they must be set before initialLoad. initialLoad loads
 * the base indicators and starts the fetcher, then adds any optional groups, and each added group
 * restarts the fetcher. Lookups go through getBufferReader, or through getIndicatorBitMap for the
 * TOR and CS IPv4 kinds. All state is static and shared, and only the fetcher start and stop
 * methods are synchronized.
 */
package com.zoho.waf.agent.tip;

import com.zoho.waf.agent.WAFAgentScheduler;
import com.zoho.waf.agent.error.WAFAgentException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

public class TIPAgentManager {

	private static final Logger LOGGER = Logger.getLogger(TIPAgentManager.class.getName());
	private static final String DATA_FETCHER_TASK_NAME = "tipAgent";
	private static final WAFAgentScheduler AGENT_SCHEDULER = new WAFAgentScheduler(1);
	private static final Set<Indicators> LOADED_INDICATORS = new HashSet<>();
	/**
	 * Built with the same task name that stopFetcher uses, plus six hours expressed as 21,600,000
	 * ms.
	 */
	private static final TIPAgentDataFetcher TIP_AGENT_DATA_FETCHER = new TIPAgentDataFetcher(DATA_FETCHER_TASK_NAME, TimeUnit.HOURS.toMillis(6));
	/**
	 * Set and cleared only inside the synchronized start and stop methods, so a second
	 * startFetcher call does not schedule the task twice.
	 */
	private static boolean isDataFetcherScheduled = false;

	private static boolean isDev = false;
	private static boolean isCSDataIncluded = false;
	private static boolean isCertInIncluded = false;

	public static String getDirectoryPath() {
		return TIPAgentConstants.TIP_AGENT_DEFAULT_DIRECTORY_PATH;
	}

	public static String getDomain() {
		// Reads the flag on each call, so setDevURL affects only calls made after it.
		return isDev() ? "https://tip-dev.example" : "https://tip.example";
	}

	public static void setIsCSDataIncluded() {
		isCSDataIncluded = true;
	}

	public static void setIsCertInDataIncluded() {
		isCertInIncluded = true;
	}

	static void setDevURL() {
		isDev = true;
	}

	public static boolean isDev() {
		return isDev;
	}
	
	public static Set<Indicators> getLoadedIndicators() {
		return LOADED_INDICATORS;
	}

	/**
	 * The base group goes first because its overload starts the fetcher, and the later
	 * addIndicators calls depend on that to restart it.
	 */
	static void initialLoad() throws TIPAgentException, WAFAgentException {
		initialLoad(Indicators.getTIPIndicators().toArray(new Indicators[0]));
		if (isCSDataIncluded) {
			addIndicators(Indicators.getCSIndicators().toArray(new Indicators[0]));
		}

		if (isCertInIncluded) {
			addIndicators(Indicators.getCertInIndicators().toArray(new Indicators[0]));
		}
	}
	
	static void initialLoad(Indicators[] inds) throws WAFAgentException {
		for(Indicators ind : inds) {
			LOADED_INDICATORS.add(ind);
			try {
				// A failed load is logged and skipped so the remaining kinds still load, but the
				// kind stays in LOADED_INDICATORS.
				setBufferReader(ind);
			} catch (TIPAgentException e) {
				LOGGER.log(Level.INFO, "Exception while Initialising {0} File, Message : {1} ", new Object[] { ind, e });
			}
		}
		startFetcher();
	}

	private static void addIndicators(Indicators[] inds) throws TIPAgentException, WAFAgentException {
		for (Indicators ind : inds) {
			LOADED_INDICATORS.add(ind);
			try {
				setBufferReader(ind);
			} catch (TIPAgentException e) {
				LOGGER.log(Level.INFO, "Exception while Initialising {0} File, Message : {1} ", new Object[] { ind, e });
			}
		}
		// Restarts the fetcher once for the whole batch rather than once per indicator.
		reScheduleFetcher();
	}

	/**
	 * Unlike the batch methods, a load failure here reaches the caller, after the kind has been
	 * recorded and the fetcher restarted.
	 */
	public static void addIndicator(Indicators ind) throws TIPAgentException, WAFAgentException {
		LOADED_INDICATORS.add(ind);
		reScheduleFetcher();
		setBufferReader(ind);
	}

	/**
	 * An IOException from a setter is logged and swallowed, while a TIPAgentException is passed
	 * on. A kind with no branch here is only logged.
	 */
	public static void setBufferReader(Indicators ind) throws TIPAgentException {
		try {
			if (ind == Indicators.IPV4) {
				BufferReaderManager.setIPv4();
			} else if (ind == Indicators.CS_IPV4) {
				BufferReaderManager.setCsIPv4();
			} else if (ind == Indicators.CERT_IN_IPV4) {
				BufferReaderManager.setCertInIPv4();
			} else if (ind == Indicators.IPV6) {
				BufferReaderManager.setIPv6();
			} else if (ind == Indicators.CS_IPV6) {
				BufferReaderManager.setCsIPv6();
			} else if (ind == Indicators.CERT_IN_IPV6) {
				BufferReaderManager.setCertInIPv6();
			} else if (ind == Indicators.DOMAIN) {
				BufferReaderManager.setDomain();
			} else if (ind == Indicators.CS_DOMAIN) {
				BufferReaderManager.setCsDomain();
			} else if (ind == Indicators.CERT_IN_DOMAIN) {
				BufferReaderManager.setCertInDomain();
			} else if (ind == Indicators.URL) {
				BufferReaderManager.setUrl();
			} else if (ind == Indicators.CS_URL) {
				BufferReaderManager.setCsUrl();
			} else if (ind == Indicators.CERT_IN_URL) {
				BufferReaderManager.setCertInUrl();
			} else if (ind == Indicators.TOR_IPV6) {
				BufferReaderManager.setTorIPv6();
			} else if (ind == Indicators.TOR_IPV4) {
				BufferReaderManager.setTorIPv4();
			} else {
				LOGGER.log(Level.SEVERE, "Invalid Inidcator Type : {0} ", new Object[] { ind });
			}
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Exception occured while initialising file : {0}, Message : {1} ", new Object[] { ind.getIndicatorType(), e });
		}
	}

	public static BufferReader getBufferReader(Indicators ind) {
		return BufferReaderManager.getBufferReader(ind);
	}
	
	/**
	 * Only TOR_IPV4 and CS_IPV4 have bitmaps, and every other kind returns null.
	 */
	public static Roaring64NavigableMap getIndicatorBitMap(Indicators ind) {
		switch(ind) {
			case TOR_IPV4:
				return BufferReaderManager.getTorIPv4BitMap();
			case CS_IPV4:
				return BufferReaderManager.getCsIPv4BitMap();
			default:
				break;
		}
		return null;
	}
	
	/**
	 * For example, TOR_IPV4 counts as loaded once its bitmap exists, while DOMAIN needs a buffer
	 * reader.
	 */
	public static boolean isIndicatorInitialised(Indicators ind) {
		switch(ind) {
			case TOR_IPV4:
			case CS_IPV4:
				return getIndicatorBitMap(ind) != null;
			default:
				return getBufferReader(ind) != null;
		}
	}

	private static synchronized void startFetcher() throws WAFAgentException {
		if (!isDataFetcherScheduled) {
			LOGGER.log(Level.INFO, "Initialised TIPAgent Data Fetcher ");
			AGENT_SCHEDULER.scheduleTask(TIP_AGENT_DATA_FETCHER);
			isDataFetcherScheduled = true;
		}
	}

	private static synchronized void stopFetcher() throws WAFAgentException {
		AGENT_SCHEDULER.stopTask(DATA_FETCHER_TASK_NAME);
		isDataFetcherScheduled = false;
	}

	static void reScheduleFetcher() throws WAFAgentException {
		// Stopping clears the flag, so the following startFetcher always schedules the task again.
		stopFetcher();
		startFetcher();
	}
}
