/*
 * Converts indicator strings, hex file hashes, IPv4 and IPv6 addresses and longs into byte arrays,
 * and fetches and extracts indicator files over HTTP GET and zip.
 */
package com.zoho.waf.agent.tip;

import com.google.common.io.BaseEncoding;
import com.zoho.security.validator.zip.ZSecZipSanitizer;
import com.zoho.security.validator.zip.ZipSanitizerRule;
import com.zoho.waf.util.HttpCall;
import com.zoho.waf.util.IPUtil;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

import net.openhft.hashing.LongTupleHashFunction;

public class TipAgentUtil {
	private static final Logger LOGGER = Logger.getLogger(TipAgentUtil.class.getName());
	private static final String REQUEST_METHOD = "GET";

	public static byte[] getXXHashAsByteArray(String identifier) {
		if (identifier == null) {
			return null;
		}
		// xx128 returns two longs, and index 1 is written first as the high half, giving a 16-byte
		// big-endian value.
		long[] hashOutputs = LongTupleHashFunction.xx128().hashBytes(identifier.getBytes());
		long msb = hashOutputs[1];
		long lsb = hashOutputs[0];
		ByteBuffer byteBuffer = ByteBuffer.allocate(16);
		byteBuffer.putLong(msb);
		byteBuffer.putLong(lsb);
		return byteBuffer.array();
	}

	public static byte[] getFileHashAsByteArray(String identifier) {
		// Upper-casing lets lowercase hex decode with Guava's base16, so "0aff" becomes the bytes
		// 0x0A and 0xFF; odd-length or non-hex input throws IllegalArgumentException.
		return BaseEncoding.base16().decode(identifier.toUpperCase());
	}

	public static byte[] getIPv4AsByteArray(String ipv4) {
		return IPUtil.parseIPv4Address(ipv4).getAddress();
	}

	public static byte[] getIPLongAsByteArray(String ipv4) {
		long value = IPUtil.ipToLong(ipv4);
		ByteBuffer buffer = ByteBuffer.allocate(8);
		// The long is written big-endian into 8 bytes.
		buffer.putLong(value);
		return buffer.array();
	}

	public static byte[] getIPv6AsByteArray(String ipv6) {
		return IPUtil.parseAddress(ipv6).getAddress();
	}

	static InputStream getResponseStream(String url) throws Exception {
		HttpCall httpCall = new HttpCall(url, REQUEST_METHOD);
		// Any status other than 200 is reported as CONNECTION_REFUSED.
		if (httpCall.getResponseCode() == HttpURLConnection.HTTP_OK) {
			return httpCall.getResponseStream();
		} else {
			throw new TIPAgentException(TIPAgentException.TIPAgentErrorCode.CONNECTION_REFUSED.getMessage());
		}
	}

	static void unzip(File zipFile, String destDir) {
		File destDirectory = new File(destDir);
		if (!destDirectory.exists()) {
			// mkdirs also creates any missing parent directories before extraction.
			destDirectory.mkdirs();
		}
		ZSecZipSanitizer.extract(new ZipSanitizerRule(), zipFile, destDirectory);
	}

	public static byte[] getByteArrayFromLong(long value) {
		byte[] byteArray = new byte[Long.BYTES];
		for (int i = 0; i < Long.BYTES; i++) {
			// Little-endian, the reverse of getIPLongAsByteArray: a value of 1 gives byte 0 = 1
			// and the other seven bytes 0.
			byteArray[i] = (byte) (value >> i * Byte.SIZE);
		}
		return byteArray;
	}
}
