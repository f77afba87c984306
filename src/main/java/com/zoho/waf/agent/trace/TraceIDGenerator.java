/*
 * Builds trace IDs by hashing the agent IP, the current time and a random number with MD5. The
 * random source is created once per instance, and construction fails with WAFAgentException if it
 * cannot be created.
 */
package com.zoho.waf.agent.trace;

import com.zoho.waf.agent.WAFAgent;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.util.HashUtil;
import com.zoho.waf.util.IPUtil;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
* Generates trace IDs for the WAF agent.
*/

public class TraceIDGenerator{
	private static final Logger LOGGER = Logger.getLogger(TraceIDGenerator.class.getName());
	private WAFAgent wafAgent;
	private SecureRandom secureRandom = null;
	
	public TraceIDGenerator(WAFAgent wafAgent) throws WAFAgentException{
		this.wafAgent = wafAgent;
		generateInstanceSecureRandom();
	}
	
	private void generateInstanceSecureRandom() throws WAFAgentException{
		try {
			// Asks the SUN provider for SHA1PRNG specifically, and a missing algorithm or provider
			// is wrapped and rethrown.
			secureRandom = SecureRandom.getInstance("SHA1PRNG","SUN");
		} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while creating securerandom instance , error message  : {0} ", e.getMessage());
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.TRACE_ID_GENERATOR_INITIALIZED_FAILED, e);
		}
	}
	
	//Trace id is the MD5 hash of agent IP in hex + current milliseconds + a random number
	public String generateTraceId() {

		String ipAddressInHex =  Long.toHexString(IPUtil.ipToLong(wafAgent.getIp()));
		// nextInt(999) yields 0 to 998. The parts are joined without separators, so hex IP
		// "c0a80001", time "12345" and random 42 give "c0a800011234542" before hashing.
		String traceId =ipAddressInHex + String.valueOf(System.currentTimeMillis()) + secureRandom.nextInt(999);
		String traceIdHash = HashUtil.getHash(traceId, HashUtil.HashType.MD5);
		return traceIdHash;
	}
}
