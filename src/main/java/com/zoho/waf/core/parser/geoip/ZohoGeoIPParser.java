/*
 * Resolves an IP address to location details (country name, ISO alpha-2 country code, region,
 * city, latitude, longitude) by calling an HTTP lookup service whose base URL sits in a static
 * field shared by every instance. parse() first checks a static cache keyed by the raw address and
 * only on a miss builds the query URL, sends a GET, reads the JSON fields and caches the new
 * GeoIP. setGeoIpUrl must be called before any lookup that misses the cache, or parse fails as not
 * initialised. Each parse is timed into a success or failure timer, and callers read the result
 * through getGeoIP after parse returns.
 */
package com.zoho.waf.core.parser.geoip;

import com.github.benmanes.caffeine.cache.Cache;
import com.zoho.waf.core.parser.GeoIPParser;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.type.GeoIP;
import com.zoho.waf.core.type.def.GeoIPDefinition;
import com.zoho.waf.util.HttpCall;
import com.zoho.waf.util.cache.CacheManager;
import com.zoho.waf.util.json.JSONFactory;
import com.zoho.waf.util.metrics.MetricsManager;
import com.zoho.waf.util.metrics.MonitorMetrics;

import io.micrometer.core.instrument.Timer;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ZohoGeoIPParser extends GeoIPParser {
	private static final Logger LOGGER = Logger.getLogger(ZohoGeoIPParser.class.getName());
	private static final long SIZE = 1000;
	/**
	 * Six hours expressed as 360 minutes, passed with SIZE (1000 entries) to CacheManager when the
	 * shared cache is built.
	 */
	private static final long EXPIRE_TIME_IN_MINS = Duration.ofHours(6).toMinutes();
	private static final Cache<String,GeoIPDefinition> GEO_IP_CACHE = CacheManager.createCache("GeoIpCache", SIZE, EXPIRE_TIME_IN_MINS, TimeUnit.MINUTES, "monitor", "geo_ip_parser");

	private static String geoIpUrl = null;

	public static void setGeoIpUrl(String url) {
		ZohoGeoIPParser.geoIpUrl = url;
	}
	public static String getGeoIpUrl() {
		return ZohoGeoIPParser.geoIpUrl;
	}
	private GeoIPDefinition geoIp;

	public ZohoGeoIPParser(String ipAddress) {
		super(ipAddress);
	}

	@Override
	public Object parse() throws Exception {
		Timer.Sample timerSample = MetricsManager.getTimerSample();
		// Starts true and is cleared only by the null-address and missing-URL checks, so only
		// those two paths stop the failure timer.
		boolean status = true;
		try {
			if (this.ipAddress == null) {
				status = false;
				LOGGER.log(Level.SEVERE, "IP address is null");
				throw new ParseException(ParseErrorCode.ERROR_INVALID_INPUT);
			}
	
			// A cache hit skips the URL check and the network call entirely.
			this.geoIp = GEO_IP_CACHE.getIfPresent(ipAddress);
			if (this.geoIp == null) {
				if (ZohoGeoIPParser.geoIpUrl == null) {
					status = false;
					LOGGER.log(Level.SEVERE, "GeoIP detail fetch was un-successful, no url present for connection");
					throw new ParseException(ParseErrorCode.ERROR_PARSER_NOT_INTIALIZED);
				}
				
				String url = ZohoGeoIPParser.geoIpUrl + "?ip=" + URLEncoder.encode(ipAddress, "UTF-8") + "&type=json";
				HttpCall httpcall = new HttpCall(url, "GET");
				httpcall.setConnectionTimeout(0);
				String resp = httpcall.getResponse();
				if(!httpcall.isSuccess()) {
					LOGGER.log(Level.SEVERE, "GeoIP details fetch failed with status : {0}", httpcall.getResponseCode());
					throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED);
				}
				
				JSONObject jsonObject = JSONFactory.library().desJSONObject(resp);
				// org.json getString and getDouble throw if a key is absent or has the wrong type,
				// so an incomplete response ends parse before anything is cached.
				String country = jsonObject.getString("COUNTRY_NAME");
				String countryCode = getISOAlpha2Code(jsonObject.getString("COUNTRY_CODE"));
				String region = jsonObject.getString("REGION");
				String city = jsonObject.getString("CITY");
				double lat = jsonObject.getDouble("LATITUDE");
				double lon = jsonObject.getDouble("LONGITUDE");
				
				this.geoIp = new GeoIP(country, countryCode, region, city, lat, lon);
				// Cached only after every field has been read, so the cache holds complete results
				// only.
				GEO_IP_CACHE.put(ipAddress, this.geoIp);
			} 
		} finally {
			if (status) {
				timerSample.stop(MonitorMetrics.GEO_IP_PRASER_SUCCESS.getTimer());
			} else {
				timerSample.stop(MonitorMetrics.GEO_IP_PRASER_FAILURE.getTimer());
			}
		}
		
		// Returns the parser itself; the resolved details are read afterwards through getGeoIP.
		return this;		
	}

	@Override
	public GeoIPDefinition getGeoIP() {
		return this.geoIp;
	}
	
	/**
	 * Maps the code UK, in any letter case, to GB and returns every other code unchanged.
	 */
	private static String getISOAlpha2Code(String code) {
		if (code.equalsIgnoreCase("UK")) {
			code = "GB";
		}
		return code;
	}
}
