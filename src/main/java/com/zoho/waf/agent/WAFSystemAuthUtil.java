/*
 * Produces time-stamped RSA signatures that identify this service, either in a plain form or in an
 * inter-DC form prefixed with the current DC location. Private keys are read as base16 PKCS#8
 * text, parsed on first use and cached in static fields. The system key is looked up in
 * SASConfigUtil, then the default WAF properties file, then security-privatekey.xml in the app
 * conf directory, while the DC key has only a SASConfigUtil source. Each signature covers the
 * current millisecond time, prefixed by optional data, signed with MD5withRSA and encoded in
 * base16.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.internal.util.SASConfigUtil;
import com.zoho.waf.util.AccountsImplUtil;
import com.zoho.waf.util.ConfigLocationUtil;
import com.zoho.waf.util.HashUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public final class WAFSystemAuthUtil {

	private static final Logger LOGGER = Logger.getLogger(WAFSystemAuthUtil.class.getName());

	private static KeyFactory keyFactory = null;

	/**
	 * Cached once a key is found; a missing key leaves it null, so the lookup runs again on the
	 * next call.
	 */
	private static PrivateKey systemAuthKey;

	private static PrivateKey dcAuthKey;

	/**
	 * Signs with the system key for the app of the shared WAFAgentProxy instance, passing no extra
	 * data.
	 */
	public static String getSignature() throws WAFAgentException {
		return sign("", WAFAgentProxy.getInstance(), false);
	}

	public static String getSignature(WAFAgentProxy agentProxy) throws WAFAgentException {
		return sign("", agentProxy, false);
	}

	public static String getDCSignature() throws WAFAgentException {
		return sign("", WAFAgentProxy.getInstance(), true);
	}

	private static String sign(String data, WAFAgentProxy agentProxy, boolean isDC) throws WAFAgentException {
		// Both key kinds end in the same SYSTEM_AUTH_KEY_NOT_CONFIGURED error when absent.
		PrivateKey privateKey = isDC ? getDCAuthKey() : getSystemAuthKey();
		if (privateKey == null) {
			LOGGER.log(Level.WARNING, "System auth key not configured");
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.SYSTEM_AUTH_KEY_NOT_CONFIGURED);
		}
		String serviceName = agentProxy.getWAFApp().getName();
		return sign(data, serviceName, privateKey, isDC);
	}

	/**
	 * Uses the given key directly, bypassing the cached keys and the proxy lookup.
	 */
	static String getSignature(String serviceName, PrivateKey privateKey) throws WAFAgentException {
		return sign("", serviceName, privateKey, false);
	}

	private static String sign(String data, String serviceName, PrivateKey privateKey, boolean isDC) throws WAFAgentException {

		// Read once so the time that is signed is exactly the time placed in the returned string.
		final String currentTimeStr = String.valueOf(System.currentTimeMillis());
		final String signStr;

		// Data that passes WAFCommonUtil.isValid is prefixed to the time: data "abc" at time 12345
		// signs "abc12345"; otherwise only "12345" is signed.
		if (WAFCommonUtil.isValid(data)) {
			signStr = data + currentTimeStr;
		} else {
			signStr = currentTimeStr;
		}
		final String sStr;

		try {
			Signature rsa = Signature.getInstance("MD5withRSA");

			rsa.initSign(privateKey);

			// Uses the platform default charset; the timestamp digits give the same bytes in any
			// ASCII-compatible charset.
			byte[] bytes = signStr.getBytes();
			rsa.update(bytes);

			byte[] realSig = rsa.sign();

			sStr = HashUtil.base16Encode(realSig);
		}
		catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
			LOGGER.log(Level.WARNING, "System auth signature generation failed. Exception {0}", e.getMessage());
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.SYSTEM_AUTH_GENERATION_FAILED, e);
		}
		// With service "svc", time 12345 and signature "ab12", the plain form is "svc-12345-ab12"
		// and the DC form at location "loc" is "loc.svc-12345-ab12"; the DC form never includes
		// data.
		if (!isDC) {
			return getISCSignatureHash(serviceName, data, currentTimeStr, sStr);
		}
		return getCurrentDCLocation() + "." + serviceName + "-" + currentTimeStr + "-" + sStr;
	}

	/**
	 * Joins the parts with hyphens, placing data between service name and time only when it passes
	 * isValid; nothing is hashed here.
	 */
	private static String getISCSignatureHash(String serviceName, String data, String currentTimeStr, String sStr) {
		if (WAFCommonUtil.isValid(data)) {
			return serviceName + "-" + data + "-" + currentTimeStr + "-" + sStr;
		}
		return serviceName + "-" + currentTimeStr + "-" + sStr;
	}

	public static String getServicePublicKey(String serviceName) {
		String publicKey = AccountsImplUtil.getServicePublicKey(serviceName);
		return publicKey;
	}

	/**
	 * Creates the RSA factory on the first call and returns the cached one afterwards.
	 */
	public static KeyFactory getKeyFactory() throws Exception {
		if (keyFactory == null) {
			keyFactory = KeyFactory.getInstance("RSA");
		}
		return keyFactory;
	}

	private static PrivateKey getSystemAuthKey() throws WAFAgentException {
		if (systemAuthKey == null) {
			systemAuthKey = getSystemAuthPrivateKey();
		}
		return systemAuthKey;
	}

	private static PrivateKey getDCAuthKey() throws WAFAgentException {
		if (dcAuthKey == null) {
			dcAuthKey = getDCPrivateKey();
		}
		return dcAuthKey;
	}

	private static PrivateKey getSystemAuthPrivateKey() throws WAFAgentException {
		String privateKeyValue = getSystemAuthPrivateKeyAsString();

		if (privateKeyValue != null) {
			return getPrivateKeyInstance(privateKeyValue);
		}
		return null;
	}

	/**
	 * Returns the first key found, in this order: a SASConfigUtil value that passes isValid, then
	 * the waf.agent.secret.key property of the default WAF properties file if it is present at
	 * all, then the XML file. Returns null when none of these exists.
	 */
	private static String getSystemAuthPrivateKeyAsString() throws WAFAgentException {
		String iscPrivateKey = (String) SASConfigUtil.getString("internalrequest.privatekey");

		if (WAFCommonUtil.isValid(iscPrivateKey)) {
			LOGGER.log(Level.FINE, "ISC private key loaded from SAS configuration");
			return iscPrivateKey;
		}

		File defaultWAFProperties = ConfigLocationUtil.getDefaultWAFPropertiesFile();

		if (defaultWAFProperties.exists()) {
			Properties props = WAFCommonUtil.convertFileAsProperties(defaultWAFProperties);
			String propertyValue = props.getProperty("waf.agent.secret.key");

			if (propertyValue != null) {
				LOGGER.log(Level.FINE, "ISC private key loaded from the {0}", defaultWAFProperties.getPath());
				return propertyValue;
			}
		}

		// Reads the value attribute of the first property element inside the first properties
		// element under the root; parse or read failures become
		// SYSTEM_AUTH_KEY_INITIALIZATION_FAILED.
		File file = new File(ConfigLocationUtil.getAppConfDir(), "security-privatekey.xml");

		if (file.exists()) {
			try {
				Document securityDoc = XMLUtil.parse(file);
				Element securityRootElement = securityDoc.getDocumentElement();
				Element propertiesElement = XMLUtil.getFirstChildElementByTagName(securityRootElement, "properties");
				Element propertyElement = XMLUtil.getFirstChildElementByTagName(propertiesElement, "property");

				String propertyValue = XMLUtil.getAttribute(propertyElement, "value");
				if (propertyValue == null) {
					return null;
				}
				LOGGER.log(Level.FINE, "ISC private key loaded from security-privatekey.xml \"{0}\"", file);
				return propertyValue;
			}
			catch (SAXException | IOException e) {
				LOGGER.log(Level.SEVERE, "Failed to load SystemAuth Private Key from file: {0}", file);
				throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.SYSTEM_AUTH_KEY_INITIALIZATION_FAILED, e);
			}
		}
		return null;
	}

	/**
	 * Null input gives null; any decode or key-spec error is wrapped as
	 * SYSTEM_AUTH_KEY_INITIALIZATION_FAILED.
	 */
	static PrivateKey getPrivateKeyInstance(String privateKeyStr) throws WAFAgentException {
		try {
			if (privateKeyStr == null) {
				return null;
			}
			byte[] privateKeyBytes = HashUtil.base16Decode(privateKeyStr);
			return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
		}
		catch (Exception se) {
			LOGGER.log(Level.SEVERE, "Exception Initializing PriVateKey: {0}", new Object[] { se });
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.SYSTEM_AUTH_KEY_INITIALIZATION_FAILED, se);
		}
	}

	private static PrivateKey getDCPrivateKey() throws WAFAgentException {
		String dcPrivatekey = (String) SASConfigUtil.getString("interdc.privatekey");

		if (WAFCommonUtil.isValid(dcPrivatekey)) {
			LOGGER.log(Level.FINE, "Inter DC private key loaded from SAS configuration");
			return getPrivateKeyInstance(dcPrivatekey);
		}
		return null;
	}

	/**
	 * Returns null when SASConfigUtil holds no valid location.
	 */
	private static String getCurrentDCLocation() {
		String currentDCLocation = (String) SASConfigUtil.getString("current.dc.location");

		if (WAFCommonUtil.isValid(currentDCLocation)) {
			LOGGER.log(Level.FINE, "DC location loaded from SAS configuration");
			return currentDCLocation;
		}
		return null;
	}
}
