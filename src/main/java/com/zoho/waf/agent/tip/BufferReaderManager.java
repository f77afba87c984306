/*
 * Holds a static loaded copy of each threat-indicator file and lets each be reloaded at run time.
 * Most indicator types are served as a BufferReader over a mapped .bin file; the Tor and CS IPv4
 * sets are instead deserialized into 64-bit Roaring bitmaps. Each setter builds the new reader or
 * bitmap completely and only then replaces the static field while holding that indicator's own
 * lock, so a failed load leaves the previous copy in place. Getters read the fields without
 * locking and return null until the matching setter has succeeded.
 */
package com.zoho.waf.agent.tip;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

public class BufferReaderManager {
	private static BufferReader ipv4Reader, certInIpv4Reader, ipv6Reader, csIPv6Reader, certInIPv6Reader, domainReader,
			csDomainReader, certInDomainReader, urlReader, csUrlReader, certInUrlReader, torIPv6Reader;
	private static Roaring64NavigableMap torIPv4BitMap, csIPv4BitMap;
	/**
	 * One lock per indicator, so reloads of the same indicator run one at a time while different
	 * indicators can reload in parallel.
	 */
	private static final ReentrantLock IPV4_LOCK = new ReentrantLock(),
			IPV6_LOCK = new ReentrantLock(),
			DOMAIN_LOCK = new ReentrantLock(),
			URL_LOCK = new ReentrantLock(),
			CS_IPV4_LOCK = new ReentrantLock(),
			CS_IPV6_LOCK = new ReentrantLock(),
			CS_DOMAIN_LOCK = new ReentrantLock(),
			CS_URL_LOCK = new ReentrantLock(),
			CERT_IN_IPV4_LOCK = new ReentrantLock(),
			CERT_IN_IPV6_LOCK = new ReentrantLock(),
			CERT_IN_DOMAIN_LOCK = new ReentrantLock(),
			CERT_IN_URL_LOCK = new ReentrantLock(),
			TOR_IPV4_LOCK = new ReentrantLock(),
			TOR_IPV6_LOCK = new ReentrantLock();
	/**
	 * Read once when the class initializes; getFile appends the indicator type and .bin with no
	 * separator added, so any separator must be part of this path.
	 */
	private static final String FOLDER_PATH = TIPAgentManager.getDirectoryPath();

	/**
	 * TOR_IPV4 and CS_IPV4, which are held as bitmaps, and any other unlisted indicator reach
	 * default and get null.
	 */
	public static BufferReader getBufferReader(Indicators ind) {
		switch (ind) {
			case CS_DOMAIN:
				return csDomainReader;
			case CS_IPV6:
				return csIPv6Reader;
			case CS_URL:
				return csUrlReader;
			case CERT_IN_IPV4:
				return certInIpv4Reader;
			case CERT_IN_DOMAIN:
				return certInDomainReader;
			case CERT_IN_IPV6:
				return certInIPv6Reader;
			case CERT_IN_URL:
				return certInUrlReader;
			case DOMAIN:
				return domainReader;
			case IPV4:
				return ipv4Reader;
			case IPV6:
				return ipv6Reader;
			case URL:
				return urlReader;
			case TOR_IPV6:
				return torIPv6Reader;
			default:
				return null;
		}
	}

	public static Roaring64NavigableMap getTorIPv4BitMap() {
		return torIPv4BitMap;
	}

	public static Roaring64NavigableMap getCsIPv4BitMap() {
		return csIPv4BitMap;
	}

	/**
	 * A missing file raises INDICATOR_NOT_READY, built from the error code's message text rather
	 * than the code itself.
	 */
	private static File getFile(Indicators indicators) throws TIPAgentException {
		File file = new File(FOLDER_PATH + indicators.getIndicatorType() + ".bin");
		if (!file.exists()) {
			throw new TIPAgentException(TIPAgentException.TIPAgentErrorCode.INDICATOR_NOT_READY.getMessage());
		}
		return file;
	}

	private static BufferReader getReader(Indicators indicators) throws IOException, TIPAgentException {
		File file = getFile(indicators);
		// The record width is the indicator's size plus its meta count, so the file must be laid
		// out with exactly that many bytes per record.
		return new BufferReader(file, indicators.getIndicatorSize(), indicators.getNumberOfMeta());
	}

	public static void setIPv4() throws IOException, TIPAgentException {
		IPV4_LOCK.lock();
		try {
			// If getReader throws, the assignment is skipped and the earlier reader stays in the
			// field; the lock is released in finally either way.
			ipv4Reader = getReader(Indicators.IPV4);
		} finally {
			IPV4_LOCK.unlock();
		}
	}

	public static void setCertInIPv4() throws IOException, TIPAgentException {
		CERT_IN_IPV4_LOCK.lock();
		try {
			certInIpv4Reader = getReader(Indicators.CERT_IN_IPV4);
		} finally {
			CERT_IN_IPV4_LOCK.unlock();
		}
	}

	public static void setIPv6() throws IOException, TIPAgentException {
		IPV6_LOCK.lock();
		try {
			ipv6Reader = getReader(Indicators.IPV6);
		} finally {
			IPV6_LOCK.unlock();
		}
	}

	public static void setCsIPv6() throws IOException, TIPAgentException {
		CS_IPV6_LOCK.lock();
		try {
			csIPv6Reader = getReader(Indicators.CS_IPV6);
		} finally {
			CS_IPV6_LOCK.unlock();
		}
	}

	public static void setCertInIPv6() throws IOException, TIPAgentException {
		CERT_IN_IPV6_LOCK.lock();
		try {
			certInIPv6Reader = getReader(Indicators.CERT_IN_IPV6);
		} finally {
			CERT_IN_IPV6_LOCK.unlock();
		}
	}

	public static void setDomain() throws IOException, TIPAgentException {
		DOMAIN_LOCK.lock();
		try {
			domainReader = getReader(Indicators.DOMAIN);
		} finally {
			DOMAIN_LOCK.unlock();
		}
	}

	public static void setCsDomain() throws IOException, TIPAgentException {
		CS_DOMAIN_LOCK.lock();
		try {
			csDomainReader = getReader(Indicators.CS_DOMAIN);
		} finally {
			CS_DOMAIN_LOCK.unlock();
		}
	}

	public static void setCertInDomain() throws IOException, TIPAgentException {
		CERT_IN_DOMAIN_LOCK.lock();
		try {
			certInDomainReader = getReader(Indicators.CERT_IN_DOMAIN);
		} finally {
			CERT_IN_DOMAIN_LOCK.unlock();
		}
	}

	public static void setUrl() throws IOException, TIPAgentException {
		URL_LOCK.lock();
		try {
			urlReader = getReader(Indicators.URL);
		} finally {
			URL_LOCK.unlock();
		}
	}

	public static void setCsUrl() throws IOException, TIPAgentException {
		CS_URL_LOCK.lock();
		try {
			csUrlReader = getReader(Indicators.CS_URL);
		} finally {
			CS_URL_LOCK.unlock();
		}
	}

	public static void setCertInUrl() throws IOException, TIPAgentException {
		CERT_IN_URL_LOCK.lock();
		try {
			certInUrlReader = getReader(Indicators.CERT_IN_URL);
		} finally {
			CERT_IN_URL_LOCK.unlock();
		}
	}

	public static void setTorIPv6() throws IOException, TIPAgentException {
		TOR_IPV6_LOCK.lock();
		try {
			torIPv6Reader = getReader(Indicators.TOR_IPV6);
		} finally {
			TOR_IPV6_LOCK.unlock();
		}
	}

	public static void setTorIPv4() throws IOException, TIPAgentException {
		TOR_IPV4_LOCK.lock();
		try {
			File torIPFile = getFile(Indicators.TOR_IPV4);
			Roaring64NavigableMap bitMap = new Roaring64NavigableMap();
			// Deserializes into a local map first; the static field is set only after the whole
			// stream has been read and closed.
			try (DataInputStream in = new DataInputStream(new FileInputStream(torIPFile))) {
				bitMap.deserialize(in);
			}
			torIPv4BitMap = bitMap;
		} finally {
			TOR_IPV4_LOCK.unlock();
		}
	}

	public static void setCsIPv4() throws IOException, TIPAgentException {
		CS_IPV4_LOCK.lock();
		try {
			File csIPv4File = getFile(Indicators.CS_IPV4);
			Roaring64NavigableMap bitMap = new Roaring64NavigableMap();
			// Same load-then-assign order as setTorIPv4.
			try (DataInputStream in = new DataInputStream(new FileInputStream(csIPv4File))) {
				bitMap.deserialize(in);
			}
			csIPv4BitMap = bitMap;
		} finally {
			CS_IPV4_LOCK.unlock();
		}
	}
}
