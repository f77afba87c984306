/*
 * Turns a raw User-Agent header into a Useragent value holding device family and type, OS family
 * with major and minor version, and browser family with major and minor version. One ua_parser
 * Parser is built lazily from regexes.yaml in the configuration directory by the synchronized
 * getUaParser and is then shared by all instances. parse() hashes the header with SHA-256 and uses
 * the hash as the key into a static cache, running the regex parser only on a miss. Version
 * strings that are not integers become -1, and each parse records its time on a success or failure
 * timer.
 */
package com.zoho.waf.core.parser.useragent;

import com.github.benmanes.caffeine.cache.Cache;
import com.zoho.waf.core.parser.UseragentParser;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.type.Useragent;
import com.zoho.waf.core.type.def.UseragentDefinition;
import com.zoho.waf.util.HashUtil;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.cache.CacheManager;
import com.zoho.waf.util.metrics.MetricsManager;
import com.zoho.waf.util.metrics.MonitorMetrics;

import io.micrometer.core.instrument.Timer;

import java.io.FileInputStream;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import ua_parser.Client;
import ua_parser.Parser;

public class UAUseragentParser extends UseragentParser {
	private static Parser uaParser;
	private static final Logger LOGGER = Logger.getLogger(UAUseragentParser.class.getName());
	private static final String OTHER = "Other";
	private static final long SIZE = 1000;
	private static final long EXPIRE_TIME_IN_MINS = Duration.ofHours(6).toMinutes();
	private static final Cache<String,UseragentDefinition> USERAGENT_CACHE = CacheManager.createCache("UseragentCache", SIZE, EXPIRE_TIME_IN_MINS, TimeUnit.MINUTES, "monitor", "useragent_parser");

	private UseragentDefinition useragent;
	/**
	 * Stays true until a Parser has been built, so a failed load is retried on the next call.
	 */
	private static boolean loadUAParser = true;
	
	public UAUseragentParser(String useragentStr) {
		super(useragentStr);
	}

	@Override
	public Object parse() throws Exception {
		Timer.Sample timerSample = MetricsManager.getTimerSample();
		// Set true only after a result is found or built, so any exception stops the failure
		// timer.
		boolean status = false;
		try {
			if(this.useragentStr == null) {
				LOGGER.log(Level.SEVERE, "useragent is null");
				throw new ParseException(ParseErrorCode.ERROR_INVALID_INPUT);
			}
			
			// The cache is keyed by the hash of the header rather than the header text itself.
			String useragentHash = HashUtil.getHash(useragentStr, HashUtil.HashType.SHA256);
			useragent = USERAGENT_CACHE.getIfPresent(useragentHash);
			if (useragent == null) {
				Client c = getUaParser().parse(useragentStr);
				useragent = new Useragent(
						c.device.family, getDeviceType(useragentStr, c.device.family), 
						c.os.family, getVersion(c.os.major), getVersion(c.os.minor),
						c.userAgent.family, getVersion(c.userAgent.major), getVersion(c.userAgent.minor)
						);
				USERAGENT_CACHE.put(useragentHash, useragent);
			}
			status = true;
		} finally {
			if (status) {
				timerSample.stop(MonitorMetrics.USERAGENT_PRASER_SUCCESS.getTimer());
			} else {
				timerSample.stop(MonitorMetrics.USERAGENT_PRASER_FAILURE.getTimer());
			}
		}
		
		return this;
	}
	
	@Override
	public UseragentDefinition getUseragent() {
		return useragent;
	}

	/**
	 * Integer.valueOf("12") gives 12; a null or non-numeric value such as "x" throws
	 * NumberFormatException, which is logged, and -1 is returned.
	 */
	private int getVersion(String val) {
		int version = -1;
		try {
			version = Integer.valueOf(val);
		} catch(NumberFormatException e) {
			LOGGER.log(Level.SEVERE, "Invalid number : {0} Reason : {1}", new Object[] {val, e.getMessage()});
		}
		return version;
	}
	
	/**
	 * Tests each DeviceType pattern in declaration order against the lower-cased device family and
	 * returns the key of the first match.
	 */
	private String getDeviceType(String uaString, String deviceName) {
		DeviceType[] deviceTypes = DeviceType.values();
		
		for (DeviceType deviceType : deviceTypes) {
			Pattern deviceTypePattern = DeviceType.getPattern(deviceType);
			if (deviceTypePattern != null && deviceTypePattern.matcher(StringUtil.toLowerCase(deviceName)).matches()) {
				return deviceType.getKey();
			}
		}
		
		// With no pattern match, an Android header containing Mobile gives the mobile key, other
		// Android headers the tablet key, and anything else Other.
		if(uaString.contains("Android")) {
			return uaString.contains("Mobile") ? DeviceType.MOBILE.getKey() : DeviceType.TABLET.getKey();
		} else 
			return OTHER;
	}

	/**
	 * Synchronized so concurrent first calls build the Parser only once.
	 */
	public static synchronized Parser getUaParser() throws Exception {
		if (loadUAParser) {
			String userAgentRegexFilePath = WAFCommonUtil.getConfigurationDir(true) + "regexes.yaml";
			UAUseragentParser.uaParser = new Parser(new FileInputStream(userAgentRegexFilePath));
			// Cleared only after the Parser constructor returns; if opening or reading the file
			// throws, the flag stays true.
			loadUAParser = false;
		} else if (UAUseragentParser.uaParser == null) {
			LOGGER.log(Level.WARNING, "UAParser is not initialised");
			throw new ParseException(ParseErrorCode.ERROR_PARSER_NOT_INTIALIZED);
		}
		return uaParser;
	}
}
