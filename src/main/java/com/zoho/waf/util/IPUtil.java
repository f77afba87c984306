package com.zoho.waf.util;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

import com.google.common.net.InetAddresses;

/**
 * IP address checks and conversions. Parsing never does a DNS look-up.
 */
public final class IPUtil
{
	private IPUtil()
	{
	}

	/** The address of an IP literal, or null when the value is not one; an IPv6 literal may come in brackets, as in a URL. */
	public static InetAddress parseAddress(String ip)
	{
		if(ip != null && ip.startsWith("[") && ip.endsWith("]"))
		{
			ip = ip.substring(1, ip.length() - 1);
		}
		if(ip == null || !InetAddresses.isInetAddress(ip))
		{
			return null;
		}
		return InetAddresses.forString(ip);
	}

	public static Inet4Address parseIPv4Address(String ip)
	{
		InetAddress address = parseAddress(ip);
		return address instanceof Inet4Address ? (Inet4Address) address : null;
	}

	public static boolean isValidIPv4(String ip)
	{
		return parseAddress(ip) instanceof Inet4Address;
	}

	public static boolean isValidIPv6(String ip)
	{
		return parseAddress(ip) instanceof Inet6Address;
	}

	public static boolean isValidIP(String ip)
	{
		return parseAddress(ip) != null;
	}

	public static boolean isPrivateIP(String ip)
	{
		return isPrivateIP(parseAddress(ip));
	}

	/** Site-local, loopback, link-local, any-local or IPv6 unique-local (fc00::/7). */
	public static boolean isPrivateIP(InetAddress address)
	{
		if(address == null)
		{
			return false;
		}
		return address.isSiteLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isAnyLocalAddress()
				|| (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc);
	}

	/** The IPv4 address as an unsigned number, or -1 when the value is not an IPv4 literal. */
	public static long ipToLong(String ip)
	{
		Inet4Address address = parseIPv4Address(ip);
		return address == null ? -1 : ipv4ToLong(address.getAddress());
	}

	public static long ipv4ToLong(byte[] address)
	{
		long value = 0;
		for(byte b : address)
		{
			value = (value << 8) | (b & 0xff);
		}
		return value;
	}

	public static BigInteger ipv6ToBigint(byte[] address)
	{
		return new BigInteger(1, address);
	}
}
