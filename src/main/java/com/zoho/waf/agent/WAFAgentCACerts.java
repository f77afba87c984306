/*
 * Identifies the JVM's cacerts trust store by the SHA-256 of its bytes. The checksum is either
 * computed from the file under java.home or read back from stored data. Two instances are equal
 * exactly when their checksums match, and the version is always null.
 */
package com.zoho.waf.agent;

import com.zoho.waf.util.format.DataFormat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The trust store of the JVM the agent runs in (its cacerts file), by checksum, reported to the WAF server when it
 * changes.
 */
public class WAFAgentCACerts implements WAFPackage {

	private static final Logger LOGGER = Logger.getLogger(WAFAgentCACerts.class.getName());

	static final String CA_CERTS = "CACerts";

	private final String checksum;

	/**
	 * Reads the whole file into memory and hex-encodes the 32-byte digest as 64 lowercase
	 * characters. If the file can't be read or SHA-256 is unavailable, it only logs a warning and
	 * leaves the checksum null.
	 */
	WAFAgentCACerts() {
		File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
		String sha256 = null;
		try {
			sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(cacerts.toPath())));
		} catch (IOException | NoSuchAlgorithmException e) {
			LOGGER.log(Level.WARNING, "Trust store {0} could not be read: {1}", new Object[] { cacerts, e.getMessage() });
		}
		this.checksum = sha256;
	}

	/**
	 * Rebuilds an instance from the value under CHECKSUM, without reading the file.
	 */
	public WAFAgentCACerts(DataFormat data) {
		this.checksum = data.getString(CHECKSUM);
	}

	@Override
	public String getName() {
		return CA_CERTS;
	}

	@Override
	public String getVersion() {
		return null;
	}

	@Override
	public String getChecksum() {
		return checksum;
	}

	/**
	 * Two instances that both failed to read the file are equal, because Objects.equals treats two
	 * nulls as equal.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof WAFAgentCACerts && Objects.equals(checksum, ((WAFAgentCACerts) o).checksum);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(checksum);
	}
}
