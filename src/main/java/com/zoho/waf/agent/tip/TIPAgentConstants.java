/*
 * Shared names, file-name parts, directory and server settings used when the agent stores and
 * downloads indicator data. Paths and server hosts are resolved once, from system properties, when
 * the class loads.
 */
package com.zoho.waf.agent.tip;

import java.io.File;

public class TIPAgentConstants {

	/*    TIP AGENT IDENTIFIERS     START    */
	public static final String TIP = "TIP";
	public static final String CROWD_STRIKE = "CROWD_STRIKE";
	public static final String CERT_IN = "CERT-IN";
	
	/*--------------------------------------*/
	/*    TIP AGENT FILES NAMES FORMAT    */
	public static final String BIN_FILE_EXTENSION = ".bin";
	
	public static final String ZIP_FILE_EXTENSION = ".zip";
	
	public static final String TIP_AGENT_ZIP = "tip_data.zip";
	
	public static final String TEMP_ZIP = "temp.zip";
	
	public static final String TEMP_BIN = "temp.bin";
	
	public static final String TEMP = "temp";
	
	public static final String CHECKSUM_EXTENSION = ".sha256";

	public static final String UNDERSCORE = "_";
	/*--------------------------------------*/
	/*    TIP AGENT DEFAULT DIRECTORY    START    */
	public static final String TIP_AGENT_DEFAULT_DIRECTORY_PATH = System.getProperty("user.home") + File.separator + "Zoho_WAF" + File.separator +"TIPAgent_Files"+File.separator;
	
	/**
	 * A single fixed temp path shared by every indicator download; the fetcher downloads
	 * indicators one after another into it, then moves it into place.
	 */
	public static final String TIP_AGENT_TEMP_FILE = TIP_AGENT_DEFAULT_DIRECTORY_PATH + TEMP_BIN;
	
	/** The TIP server the indicator files are downloaded from: the setting waf.tip.server.host, else the product's */
	public static final String APPSENSE_DOMAIN = System.getProperty("waf.tip.server.host", "http://tip-server.example");
	
	/**
	 * Reads the same system property as APPSENSE_DOMAIN, so when that property is set both resolve
	 * to the same host; only their fallback defaults differ.
	 */
	public static final String APPSENSE_LOCAL_DOMAIN = System.getProperty("waf.tip.server.host", "http://tip-server-dev.example");
	
	/**
	 * The indicator type is appended directly as the query value; the fetcher lowercases it first.
	 */
	public static final String FILE_DOWNLOADER_PATH = "/tipAgent/downloadIndicator?indicatorType=";
	/*--------------------------------------*/
	public static final int TYPE_BYTE_SIZE = 1;
	
	public static final int CONFIDENCE_SCORE_BYTE_SIZE = 1;
	
	public static final String TIP_AGENT_BUCKET_NAME = "tip-agent-files";
	
	public static final String TIP_AGENT_DELIVERY_POINT_NAME = "tip-agent-files-dp";
	
	public static final String TIP_AGENT_ORIGIN_VIEW_NAME = "tip-agent-files-ov";
}
