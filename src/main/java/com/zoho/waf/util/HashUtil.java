/*
 * Computes MD5, SHA-256 or SHA-512 digests of strings, optionally salted, as lowercase hex, and
 * converts between bytes and hex.
 */
package com.zoho.waf.util;

import com.zoho.waf.util.constant.CommonConstant;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.google.common.io.BaseEncoding;

public final class HashUtil
{
	public enum HashType
	{
		/**
		 * Each constant holds the standard algorithm name that MessageDigest.getInstance expects.
		 */
		MD5("MD5"), SHA256("SHA-256"), SHA512("SHA-512");

		private final String algorithm;

		HashType(String algorithm)
		{
			this.algorithm = algorithm;
		}

		public String getAlgorithm()
		{
			return algorithm;
		}
	}

	private HashUtil()
	{
	}

	/** The lower-case hex digest of the value. */
	public static String getHash(String value, HashType type)
	{
		return getHash(value, null, type);
	}

	/** The lower-case hex digest of the salt followed by the value. */
	public static String getHash(String value, String salt, HashType type)
	{
		try
		{
			// A new digest on each call, because a MessageDigest keeps state between update and
			// digest.
			MessageDigest digest = MessageDigest.getInstance(type.getAlgorithm());
			if(salt != null)
			{
				// The salt's bytes go in first, so the result is the digest of the salt's bytes
				// followed by the value's bytes.
				digest.update(salt.getBytes(CommonConstant.STD_CHARSET));
			}
			return base16Encode(digest.digest(value.getBytes(CommonConstant.STD_CHARSET)));
		}
		catch(NoSuchAlgorithmException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	public static String base16Encode(byte[] bytes)
	{
		return BaseEncoding.base16().lowerCase().encode(bytes);
	}

	public static byte[] base16Decode(String value)
	{
		// The input is lower-cased with a fixed locale, so upper-case hex is accepted too. An odd
		// length or a non-hex character throws IllegalArgumentException.
		return BaseEncoding.base16().lowerCase().decode(value.toLowerCase(java.util.Locale.ENGLISH));
	}
}
