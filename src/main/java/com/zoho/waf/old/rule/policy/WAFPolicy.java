/*
 * Loads security XML configuration into one root policy per identifier, kept in a static map, and
 * reloads it when the files change. init turns a comma-separated list of paths under the server
 * home into a list of files, then parses each file in turn. Each parsed file is merged into the
 * same root policy, then referred policies are resolved, the load time is recorded and the temp
 * folders are made sure to exist. reInitConfiguration compares file modification times with that
 * load time to decide whether to reset and reload. The file list and load time are static and
 * shared by all identifiers, and each init replaces the file list.
 */
package com.zoho.waf.old.rule.policy;

import com.zoho.waf.core.util.CoreFileUtil;
import com.zoho.waf.old.rule.Configuration;
import com.zoho.waf.old.rule.Rule;
import com.zoho.waf.old.rule.RuleException;
import com.zoho.waf.old.util.error.SystemConfigurationException;
import com.zoho.waf.old.util.error.SystemErrorCode;
import com.zoho.waf.util.XMLUtil;
import com.zoho.waf.util.xml.DOMParserAPI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class WAFPolicy extends Policy {
	
	// root policy per identifier
	private static Map<String, WAFPolicy> rootConfig = new HashMap<>();
	/**
	 * Holds only the files found by the most recent init call, because init clears it, and
	 * reInitConfiguration reloads from this list.
	 */
	private static List<File> configurationFiles = new ArrayList<File>();
	private static final Logger LOGGER = Logger.getLogger(WAFPolicy.class.getName());
	/**
	 * Stays at -1 until the first load finishes, so any existing file counts as newer than it.
	 */
	private static long lastUpdatedTime = -1;
	private static String configPath;
	private static String config;
	
	public WAFPolicy(Rule parent, Element element) {
		super(parent, element, POLICY_TYPE.ROOT);
		initFlattenedMap();
	}

	/**
	 * An empty server home becomes File.separator in the three-argument init, so relative paths
	 * such as "conf" resolve to "/conf".
	 */
	public static void init(String identifier,  String filePathConfig) throws RuleException, WAFPolicyException, SystemConfigurationException {
		init(identifier,  "", filePathConfig);
	}
	/**
	 * Example: serverHome "/opt/app" with filePathConfig "conf, x/security-a.xml" scans the
	 * directory "/opt/app/conf" and adds "/opt/app/x/security-a.xml".
	 */
	public static void init(String identifier, String serverHome,  String filePathConfig ) throws RuleException, WAFPolicyException, SystemConfigurationException {
		configPath = filePathConfig;
		if (!serverHome.endsWith(File.separator))
			serverHome = serverHome + File.separator;
		// The old root is dropped first, so the files below build a fresh root policy instead of
		// merging into the previous one.
		reset(identifier);// main reset
		configurationFiles.clear();

		if (filePathConfig != null) {
			// comma separated list of files or directories relative to the server home
			String[] filePaths = filePathConfig.split(",");
			for (String filePath : filePaths) {
				File file = new File(serverHome + filePath.trim());
				if (file.isDirectory()) {
					for (File childfile : file.listFiles()) {
						// The header policy file is put at index 0 so it is parsed before every
						// other file, whatever order listFiles returns.
						if (childfile.isFile() && "security-http-headerpolicy.xml".equals(childfile.getName())) {
							configurationFiles.add(0, childfile);
						} else if (childfile.isFile() && !configurationFiles.contains(childfile) && childfile.getName().startsWith("security") && childfile.getName().endsWith(".xml")) {
							configurationFiles.add(childfile);
						}
					}
				} else if (file.exists()) {
					// A file named explicitly must match security*.xml or loading stops with an
					// exception, while non-matching files inside a directory are skipped without
					// error.
					validateFileName(file.getName(), "security", ".xml");
					configurationFiles.add(file);
				} else {
					// A missing path is only logged, and loading goes on with the remaining paths.
					LOGGER.log(Level.INFO, "The file \"{0}\" not found in , server home : {1}  ", new Object[]{file.getName(), serverHome});
				}
			}
		}
		initConfigFiles(identifier, serverHome);
		initTempFolder();
	}

	private static void initTempFolder() throws SystemConfigurationException {
		//Folder creation for temp files
		if (CoreFileUtil.TEMPDIR == null) {
			throw new SystemConfigurationException(SystemErrorCode.ERROR_TEMP_DIRECTORY_CREATION, "System property \"java.io.tmpdir\" is null");
		}
		File tmpDir = new File(CoreFileUtil.TEMPDIR);
		// An existing directory passes on isDirectory, so mkdirs runs only when it is absent and
		// also creates missing parents.
		if (!(tmpDir.isDirectory() || tmpDir.mkdirs())) {
			throw new SystemConfigurationException(SystemErrorCode.ERROR_TEMP_DIRECTORY_CREATION, "Failed to create temp directory :" + CoreFileUtil.TEMPDIR);
		}
		File tempFileUploadDir = new File(CoreFileUtil.TEMPDIR, "waf_fileupload");
		if (!(tempFileUploadDir.isDirectory() || tempFileUploadDir.mkdir())) {
			throw new SystemConfigurationException(SystemErrorCode.ERROR_TEMP_DIRECTORY_CREATION, "Failed to create file upload directory \"waf_fileupload\" under temporary directory \"" + CoreFileUtil.TEMPDIR + "\"");
		}
	}

	private static void initConfigFiles(String identifier, String serverHome) throws WAFPolicyException {
		// The first file that fails stops the loop; files parsed before it stay merged in the
		// root, and the cause appears only as its message in the log.
		for (File configFile : configurationFiles) {
			try {
				initConfig(identifier, configFile);
			}catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception occurred while init the file {0}, server home : {1} , Exception {2} ", new Object[]{configFile.getName(), serverHome, e.getMessage()});
				throw new WAFPolicyException(WAFPolicyErrorCode.ERROR_POLICY_INVALID);
			}
		}
		// With no files there is no root, so post-processing is skipped, but the load time is
		// still recorded.
		if (rootConfig.containsKey(identifier)) {
			doPostProcess(identifier);
		}
		// reInitConfiguration reloads only for files modified after this moment.
		lastUpdatedTime = System.currentTimeMillis();
		LOGGER.log(Level.INFO, "WAF CONFIGURATIONS LOADED SUCCESSFULLY : {0} ", new Object[]{configPath});
	}
	private static void doPostProcess(String identifier) throws WAFPolicyException{
		rootConfig.get(identifier).handleReferredPolicies();
	}

	public static void initConfig(String identifier, File configFile) throws RuleException, WAFPolicyException {
		Document document = null;
		try {
			document = XMLUtil.parse(configFile);
		} catch (SAXException e) {
			LOGGER.log(Level.SEVERE, e.getMessage());
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, e.getMessage());
		}
		Element root = document.getDocumentElement();
		initConfig(identifier, root);
	}
	/**
	 * The first element for an identifier creates the root, and every element, that first one
	 * included, is then merged through init; a null element creates an empty root without merging.
	 */
	public static void initConfig(String identifier, Element root) throws RuleException, WAFPolicyException {
		WAFPolicy wafpolicy;
		if(!rootConfig.containsKey(identifier)){
			wafpolicy = new WAFPolicy(null,root);
			rootConfig.put(identifier,wafpolicy);
		}
		if(root!=null) {
			rootConfig.get(identifier).init(root);
		}
	}
	/**
	 * With prefix "security" and suffix ".xml", "security-app.xml" passes and "app.xml" throws
	 * ERROR_POLICY_FILE_NAME_STANDARD_VIOLATION.
	 */
	static void validateFileName(String fileName, String prefix, String suffix) throws RuleException, WAFPolicyException {
		if (!(fileName.startsWith(prefix) && fileName.endsWith(suffix))) {
			LOGGER.log(Level.SEVERE, "The name of the {1} file should starts with \"{0}\" and ends with \"{1}\". Hence \"{2}\" is not allowed", new Object[]{prefix, suffix, fileName});
			throw new WAFPolicyException(WAFPolicyErrorCode.ERROR_POLICY_FILE_NAME_STANDARD_VIOLATION);
		}
	}
	public static WAFPolicy getRootConfig(String identifier) {
		if(rootConfig.containsKey(identifier)) {
			return rootConfig.get(identifier);
		}
		return null;
	}
	/**
	 * When nothing was loaded for the identifier, a root in learning mode is stored, so later
	 * calls return that same instance.
	 */
	public static WAFPolicy setOrGetRootConfig(String identifier) {
		WAFPolicy policy = getRootConfig(identifier);
		if(policy != null) {
			return policy;
		}
		WAFPolicy learnPolicy = new WAFPolicy(null,(Element)null);
		learnPolicy.setConfiguration(new Configuration("validation.mode", "learning"));
		rootConfig.put(identifier,learnPolicy);
		return learnPolicy;
	}

	/**
	 * Wraps the policy tree under a "waf" element; any exception while serializing yields null.
	 */
	public String toXML() {
		DocumentBuilder docBuilder = DOMParserAPI.getDocumentBuilder();
		Document doc = docBuilder.newDocument();
		Element waf = doc.createElement("waf");
		toXML(waf, doc);
		doc.appendChild(waf);
		try {
			return XMLUtil.toString(doc);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * The flattened map is cleared before removal; an unknown identifier leaves the map unchanged.
	 */
	public static void reset(String identifier) {
		if(rootConfig.containsKey(identifier)){
			rootConfig.get(identifier).resetFlattenedMap();
			rootConfig.remove(identifier);
		}
	}

	/**
	 * Skips the learned policy file, so writes to it never trigger a reload. Example: last load at
	 * 1000 and files modified at 900 then 1200 break the loop at 1200, reload and return true; if
	 * all files are at or before 1000, or the list is empty, it returns false.
	 */
	public synchronized static boolean reInitConfiguration(String identifier) throws Exception {
		long lastModifiedTime = -1;
		for (File f : configurationFiles) {
			if (f.getName().equals("security-waflearnedpolicy.xml")) {
				continue;
			}
			if (lastModifiedTime < f.lastModified()) {
				lastModifiedTime = f.lastModified();
			}
			if (lastUpdatedTime < lastModifiedTime) {
				break;
			}
		}
		if (lastUpdatedTime >= lastModifiedTime) {
			return Boolean.FALSE;
		}
		if (lastUpdatedTime < lastModifiedTime) {
			//Reset all old policies and re-init all configuration files
			WAFPolicy.reset(identifier);
			// Reloads the stored file list without rescanning directories, so new files are not
			// picked up; the identifier fills the server-home argument, which initConfigFiles uses
			// only in its log message.
			WAFPolicy.initConfigFiles(identifier, identifier);
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
}
