/*
 * Runs as a periodic task that refreshes the binary data file of each indicator the manager
 * reports as loaded. For each indicator it downloads into the shared temp file, moves that file
 * over the indicator's .bin file, then has the manager reset its reader so later searches see the
 * new data. A failure for one indicator is logged and the loop continues with the next.
 */
package com.zoho.waf.agent.tip;

import static com.zoho.waf.agent.tip.TIPAgentConstants.APPSENSE_DOMAIN;
import static com.zoho.waf.agent.tip.TIPAgentConstants.APPSENSE_LOCAL_DOMAIN;
import static com.zoho.waf.agent.tip.TIPAgentConstants.BIN_FILE_EXTENSION;
import static com.zoho.waf.agent.tip.TIPAgentConstants.FILE_DOWNLOADER_PATH;
import static com.zoho.waf.agent.tip.TIPAgentConstants.TIP_AGENT_TEMP_FILE;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.waf.agent.WAFAgentPeriodicScheduleTask;
import com.zoho.waf.util.IOUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TIPAgentDataFetcher extends WAFAgentPeriodicScheduleTask {
	
	private static final Logger LOGGER = Logger.getLogger(TIPAgentDataFetcher.class.getName());

	public TIPAgentDataFetcher(String name, long scheduleTime){
		super(name, scheduleTime);
	}
	
	@Override
	public void process() {
		LOGGER.log(Level.INFO, "TIPAgentData Fetcher Started");
		write();
		LOGGER.log(Level.INFO, "TIPAgentData Fetcher Completed");
	}
	
	/**
	 * The steps must stay in order: the reader is reset only after the new file is in place, and a
	 * failed download throws before rename, leaving the old data file untouched. Only indicators
	 * that finish every step are listed in the summary log.
	 */
	private void write() {
		List<String> downloadedFiles = new ArrayList<>();
		for(Iterator<Indicators> i = TIPAgentManager.getLoadedIndicators().iterator(); i.hasNext();) {
			Indicators ind = i.next();
			String filePath = TIPAgentManager.getDirectoryPath()+ind.getIndicatorType()+BIN_FILE_EXTENSION;
			try {
				writeData(ind.getIndicatorType());
				rename(filePath);
				TIPAgentManager.setBufferReader(ind);
				downloadedFiles.add(ind.getIndicatorType());
			}catch(Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured while updating tip agent data for {0} , Message : {1} ", new Object[] {ind.getIndicatorType(), e});
			}
		}
		LOGGER.log(Level.INFO, "Binary File Updated for Indicators : {0} ", new Object[] {downloadedFiles});
	}
	
	private void writeData(String indicator) throws Exception {
		File dir = new File(TIPAgentManager.getDirectoryPath());
		if(!dir.exists()) {
			dir.mkdirs();
		}
		// The type is lowercased for the URL, while the local file name keeps the type's original
		// case.
		String url = generateUrl(indicator.toLowerCase());
		
		InputStream responseStream = TipAgentUtil.getResponseStream(url);
		
		File file = new File(TIP_AGENT_TEMP_FILE);
		
		// REPLACE_EXISTING lets the copy overwrite a temp file left behind by an earlier run.
		Files.copy(responseStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		IOUtil.close(responseStream);
	}
	
	/**
	 * The existing data file is deleted first because File.renameTo can fail on some platforms
	 * when the target exists. The returned renameTo result reports whether the move happened.
	 */
	private boolean rename(String filePath) {
		File tempFile = new File(TIP_AGENT_TEMP_FILE);
		File dataFile = new File(filePath);
		dataFile.delete();
		return tempFile.renameTo(dataFile);
	}
	
	/**
	 * Dev mode builds an unsigned URL against the dev host, while production appends an
	 * iscsignature parameter from SecurityUtil.sign(). For type x the result is host +
	 * "/tipAgent/downloadIndicator?indicatorType=x", plus "&iscsignature=" and the signature in
	 * production.
	 */
	public static String generateUrl(String indicator) throws Exception{
		String url;
		if(TIPAgentManager.isDev()) {
			url = APPSENSE_LOCAL_DOMAIN+FILE_DOWNLOADER_PATH+indicator;
		} else {
			url = APPSENSE_DOMAIN+FILE_DOWNLOADER_PATH+indicator+"&iscsignature="+SecurityUtil.sign();
		}
		return url;
	}

}
