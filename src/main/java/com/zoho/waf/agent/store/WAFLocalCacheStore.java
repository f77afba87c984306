/*
 * File-backed cache of the agent's remote configuration, where each get/store pair maps to one
 * JSON file in a directory tree laid out once in the constructor. The tree is: cache root, then a
 * fixed subdirectory, then the portal ID holding portal.json, then the app name holding the
 * app-level files, then the agent ID holding the agent-level files. Reads delegate to
 * WAFConfigStoreUtil and return null when a file has not been written yet. Most methods log
 * GeneralException and rethrow it as WAFAgentException with a read- or write-failure code.
 * Collections are turned into a JSON array by toOriginalData before writing, which requires the
 * inherited formatter to be JSON.
 */
package com.zoho.waf.agent.store;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.error.WAFAgentException.WAFAgentErrorCode;
import com.zoho.waf.util.FileUtil;
import com.zoho.waf.util.JSONUtil;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormatIterator;
import com.zoho.waf.util.format.FormatFactory;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFLocalCacheStore extends WAFRemoteConfigStore {
	private static final Logger LOGGER = Logger.getLogger(WAFLocalCacheStore.class.getName());
	
	/**
	 * Supplies the cache root setting and the portal, app and agent identities that name the
	 * directories; read only during construction.
	 */
	private final WAFAgentProxy agentProxy;

	/**
	 * Canonical form of the cache root; set once in setLocalStoreDir and returned by
	 * getLocalCacheDir.
	 */
	private File localCacheDir;
	
	private File portalLocalFile;
	
	//App specific configuration file
	private File appDirectory;
	
	/**
	 * The parent directory of this file is the app directory, which clearLocalCache deletes.
	 */
	private File appLocalFile;
	
	private File apiLocalFile;
	
	private File policyLocalFile;
	
	private File javaInstrumentationLocalFile;
	
	private File appProtectionsFile;
	
	private File agentLocalFile;
	
	private File agentPackagesLocalFile;
	
	/**
	 * Holds a top-level JSON array, read back as an iterator rather than a single object.
	 */
	private File roleFeatureOperationFile;
	
	/**
	 * Sits in the agent directory, so each agent on the same app keeps its own list.
	 */
	private File evidenceProcessedAppPackagesFile;
	
	private File dataSyncFile;
	
	/**
	 * The proxy must already have portal, app and agent set, because setLocalStoreDir reads their
	 * IDs and name to build every path.
	 */
	public WAFLocalCacheStore(WAFAgentProxy agentProxy) throws WAFAgentException {
		this.agentProxy = agentProxy;
		
		setLocalStoreDir();
	}
	
	/**
	 * A leading "${home}" is swapped for FileUtil.USER_HOME, e.g. "${home}/cache" becomes
	 * USER_HOME + "/cache". A null setting gives new File(null, child), which the File constructor
	 * treats as the bare child path, resolved relative to the working directory.
	 */
	private void setLocalStoreDir() throws WAFAgentException {
		String agentLocalCacheStoreDir = agentProxy.getAgentLocalCacheStore();
		if(agentLocalCacheStoreDir != null && agentLocalCacheStoreDir.startsWith("${home}")) {
			agentLocalCacheStoreDir = agentLocalCacheStoreDir.substring("${home}".length());
			agentLocalCacheStoreDir = FileUtil.USER_HOME + agentLocalCacheStoreDir;
		}
		localCacheDir = new File(agentLocalCacheStoreDir, "Zoho_WAF");
		try {
			// Canonicalising resolves "..", "." and relative segments so every derived path is
			// absolute and stable; an IOException here aborts construction.
			localCacheDir = localCacheDir.getCanonicalFile();
		} catch ( IOException ext ) {  //No I18N
			LOGGER.log(Level.SEVERE, "Local cache directory initialize failed. Exception: {0}", ext.getMessage());
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_INITIALISATION_FAILED, ext);
		}
		
		// Only the root is created here; portal, app and agent subdirectories are created lazily
		// by WAFConfigStoreUtil.storeToLocal on first write.
		if(! localCacheDir.exists()) {
			WAFConfigStoreUtil.createDirectories(localCacheDir);
		}
		
		// The portal ID and, below, the app name and agent ID are used directly as path segments.
		File portalDir = new File(localCacheDir, agentProxy.getWAFPortal().getPortalID());
		portalLocalFile = new File(portalDir, "portal.json"); //No I18N
		
		//App specific configuration file
		appDirectory = new File(portalDir, agentProxy.getWAFApp().getName());
		
		appLocalFile = new File(appDirectory, "app.json"); //No I18N
		
		apiLocalFile = new File(appDirectory, "api.json"); //No I18N
		
		roleFeatureOperationFile = new File(appDirectory, "role.json"); //No I18N
		
		appProtectionsFile = new File(appDirectory, "apiProtection.json"); //No I18N
		
		policyLocalFile = new File(appDirectory, "policy.json"); //No I18N
		
		javaInstrumentationLocalFile = new File(appDirectory, "javainstrumentation.json");
		
		// Agent-level files live under the app directory, so deleting the app directory also
		// removes them.
		File agentDir = new File(appDirectory, agentProxy.getWAFAgent().getAgentId());
		
		agentLocalFile = new File(agentDir, "agent.json"); //No I18N
		
		agentPackagesLocalFile = new File(agentDir, "agentPackage.json"); //No I18N
		
		evidenceProcessedAppPackagesFile = new File(agentDir, "evidenceProcessedAppPackages.json"); //No I18N
		
		dataSyncFile = new File(agentDir, "dataSync.json"); //No I18N
		
	}
	
	public File getLocalCacheDir() {
		return localCacheDir;
	}

	/**
	 * Returns null when nothing has been cached for the portal yet, not an error.
	 */
	@Override
	public DataFormat getPortal() throws WAFAgentException {
		try {
			return WAFConfigStoreUtil.getDataFromJSONFile(portalLocalFile);
		} catch ( GeneralException  ext ) {  //No I18N
			LOGGER.log(Level.SEVERE, "Portal local cache file read failed. File: {0} and Exception: {1}", 
				new Object[] {portalLocalFile, ext.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_READ_FAILED, ext);
		}
	}

	@Override
	public DataFormat getApp() throws WAFAgentException  {
		try {
			return WAFConfigStoreUtil.getDataFromJSONFile(appLocalFile);
		} catch ( GeneralException  ext ) {  //No I18N
			LOGGER.log(Level.SEVERE, "App local cache file read failed. File: {0} and Exception: {1}", 
				new Object[] {appLocalFile, ext.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_READ_FAILED, ext);
		}
	}
	
	
	@Override
	protected DataFormat getAppProtectionsData() throws WAFAgentException {
		try {
			return WAFConfigStoreUtil.getDataFromJSONFile(appProtectionsFile);
		} catch ( GeneralException  ext ) {  //No I18N
			LOGGER.log(Level.SEVERE, "API Protections local cache file read failed. File: {0} and Exception: {1}", 
				new Object[] {appProtectionsFile, ext.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_READ_FAILED, ext);
		}
	}
	
	/**
	 * The returned iterator walks the top-level JSON array written by
	 * storeAppRoleFeatureOperations.
	 */
	@Override
	public DataFormatIterator getAppRoleFeatureOperations() throws WAFAgentException  {
		try {
			return WAFConfigStoreUtil.getDataAsIteratorFromJSONFile(roleFeatureOperationFile);
		} catch ( GeneralException  ext ) {  //No I18N
			LOGGER.log(Level.SEVERE, "App role file read failed. File: {0} and Exception: {1}", 
				new Object[] {roleFeatureOperationFile, ext.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_READ_FAILED, ext);
		}
	}

	/**
	 * Reads the JSON array written by storeAppAPI back into a collection; null if the file is
	 * absent.
	 */
	@Override
	public Collection<DataFormat> getAppAPI() throws WAFAgentException  {
		try {
			return WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(apiLocalFile);
		} catch ( GeneralException  ext ) {  //No I18N
			LOGGER.log(Level.SEVERE, "App api file read failed. File: {0} and Exception: {1}", 
				new Object[] {apiLocalFile, ext.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_READ_FAILED, ext);
		}
	}

	@Override
	public Collection<DataFormat> getPolicy() throws WAFAgentException {
		try {
			return WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(policyLocalFile);
		} catch ( GeneralException  ext ) {  //No I18N
			LOGGER.log(Level.SEVERE, "Policy file read failed. File: {0} and Exception: {1}", 
				new Object[] {policyLocalFile, ext.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_READ_FAILED, ext);
		}
	}
	
	@Override
	public Collection<DataFormat> getJavaInstrumentationConfig() throws WAFAgentException {
		try {
			return WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(javaInstrumentationLocalFile);
		} catch ( GeneralException  ext ) {  //No I18N
			LOGGER.log(Level.SEVERE, "Java Instrumentation config file read failed. File: {0} and Exception: {1}", 
					new Object[] {javaInstrumentationLocalFile, ext.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_READ_FAILED, ext);
		 }
	}
	
	@Override
	public DataFormat getAgent() throws WAFAgentException {
		try {
			return WAFConfigStoreUtil.getDataFromJSONFile(agentLocalFile);
		} catch ( GeneralException  ext ) {  //No I18N
			LOGGER.log(Level.SEVERE, "Agent local cache file read failed. File: {0} and Exception: {1}", 
				new Object[] {agentLocalFile, ext.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_READ_FAILED, ext);
		}
	}
	
	/**
	 * Not part of the inherited contract; follows the same null-when-absent and wrap-on-failure
	 * rules as the overridden getters.
	 */
	public DataFormat getDataSync() throws WAFAgentException {
		try {
			return WAFConfigStoreUtil.getDataFromJSONFile(dataSyncFile);
		} catch ( GeneralException  ext ) {  //No I18N
			LOGGER.log(Level.SEVERE, "Data Sync local cache file read failed. File: {0} and Exception: {1}", 
					new Object[] {dataSyncFile, ext.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_READ_FAILED, ext);
		}
		
	}

	/**
	 * Unlike the other getters, this and getEvidenceProcessedAppPackages propagate
	 * GeneralException unwrapped and log nothing.
	 */
	public Collection<DataFormat> getStoredAgentPackages() throws GeneralException {
		return WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(agentPackagesLocalFile);
	}
	
	public Collection<DataFormat> getEvidenceProcessedAppPackages() throws GeneralException {
		return WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(evidenceProcessedAppPackagesFile);
	}
	
	@Override
	public void storePortal(DataFormat portal) throws WAFAgentException {
		try {
			WAFConfigStoreUtil.storeToLocal(portal, portalLocalFile);
		} catch ( GeneralException  ext ) {  //No I18N
			LOGGER.log(Level.SEVERE, "Portal local cache file store failed. File: {0} and Exception: {1}", 
				new Object[] {portalLocalFile, ext.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_WRITE_FAILED, ext);
		}
	}

	@Override
	public void storeApp(DataFormat app) throws WAFAgentException {
		try {
			WAFConfigStoreUtil.storeToLocal(app, appLocalFile);
		} catch ( GeneralException  ext ) {  //No I18N
			LOGGER.log(Level.SEVERE, "APP local cache file store failed. File: {0} and Exception: {1}", 
				new Object[] {appLocalFile, ext.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_WRITE_FAILED, ext);
		}
	}
	
	@Override
	public void storeAgent(DataFormat agent) throws WAFAgentException {
		try {
			WAFConfigStoreUtil.storeToLocal(agent, agentLocalFile);
		} catch ( GeneralException  ext ) {  //No I18N
			LOGGER.log(Level.SEVERE, "Agent local cache file store failed. File: {0} and Exception: {1}", 
				new Object[] {agentLocalFile, ext.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_WRITE_FAILED, ext);
		}
	}
	
	@Override
	protected void storeAppProtections(DataFormat apiProtections) throws WAFAgentException {
		try {
			WAFConfigStoreUtil.storeToLocal(apiProtections, appProtectionsFile);
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "App Protection local cache file store failed. File: {0} and Exception: {1}", 
				new Object[] {appProtectionsFile, e.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_WRITE_FAILED, e);
		}
	}

	/**
	 * Consumes the caller's iterator while building the JSON array.
	 */
	@Override
	public void storeAppRoleFeatureOperations(DataFormatIterator roleFeatureOperation) throws WAFAgentException {
		try {
			WAFConfigStoreUtil.storeJSONToLocal(roleFeatureOperation, roleFeatureOperationFile);
		} catch ( GeneralException  ext ) {  //No I18N
			LOGGER.log(Level.SEVERE, "App role local cache file store failed. File: {0} and Exception: {1}", 
				new Object[] {roleFeatureOperationFile, ext.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_WRITE_FAILED, ext);
		}
	}
	
	/**
	 * toOriginalData runs inside the try, but its WAFAgentException is not a GeneralException, so
	 * it reaches the caller without the log line below.
	 */
	@Override
	public void storeAppAPI(Collection<DataFormat> api) throws WAFAgentException {
		try {
			WAFConfigStoreUtil.storeToLocal(toOriginalData(api).toString(), apiLocalFile);
		} catch ( GeneralException  ext ) {  //No I18N
			LOGGER.log(Level.SEVERE, "App API cache to file failed. File: {0} and Exception: {1}", 
				new Object[] {apiLocalFile, ext.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_WRITE_FAILED, ext);
		}
	}

	/**
	 * Write failure uses POLICY_LOCAL_CACHE_FAILED instead of the generic write-failure code used
	 * by most store methods.
	 */
	@Override
	public void storePolicy(Collection<DataFormat> policy) throws WAFAgentException {
		try {
			WAFConfigStoreUtil.storeToLocal(toOriginalData(policy).toString(), policyLocalFile);
		} catch ( GeneralException  ext ) {  //No I18N
			LOGGER.log(Level.SEVERE, "Policy local cache file store failed. File: {0} and Exception: {1}", 
				new Object[] {policyLocalFile, ext.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.POLICY_LOCAL_CACHE_FAILED, ext);
		}
	}
	
	/**
	 * Write failure uses JAVA_INSTRUMENTATION_CONFIG_LOCAL_CACHE_FAILED, so callers can tell this
	 * file apart from the others.
	 */
	@Override
	public void storeJavaInstrumentationConfig(Collection<DataFormat> javaInstrumentationConfig) throws WAFAgentException {
		try {
			WAFConfigStoreUtil.storeToLocal(toOriginalData(javaInstrumentationConfig).toString(), javaInstrumentationLocalFile);
		} catch ( GeneralException  ext ) {  //No I18N
			LOGGER.log(Level.SEVERE, "Java Instrumentation Config local cache file store failed. File: {0} and Exception: {1}", 
					new Object[] {javaInstrumentationLocalFile, ext.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.JAVA_INSTRUMENTATION_CONFIG_LOCAL_CACHE_FAILED, ext);
		}
	}
	
	public void storeDataSync(DataFormat dataSync) throws WAFAgentException {
		try {
			WAFConfigStoreUtil.storeToLocal(dataSync, dataSyncFile);
		} catch ( GeneralException  ext ) {  //No I18N
			LOGGER.log(Level.SEVERE, "Agent Sync local cache file store failed. File: {0} and Exception: {1}", 
				new Object[] {dataSyncFile, ext.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_WRITE_FAILED, ext);
		}
		
	}
	
	/**
	 * The log line omits the file path, unlike the other store methods.
	 */
	public void storeAgentPackagesLocalCache(Collection<DataFormat> agentPackages) throws WAFAgentException {
		try {
			WAFConfigStoreUtil.storeToLocal(toOriginalData(agentPackages).toString(), agentPackagesLocalFile);
		} catch ( GeneralException  ext ) {  //No I18N
			LOGGER.log(Level.SEVERE, "WAF Agent packages change local cache store failed. Exception: {0}", ext.getMessage());
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_WRITE_FAILED, ext);
		}
	}
	
	/**
	 * Synchronised on this instance so concurrent callers do not interleave writes to the same
	 * temp and target file. GeneralException is only logged, so the caller cannot detect a failed
	 * store.
	 */
	public synchronized void storeEvidenceProcessedAppPackages(Collection<DataFormat> appPackages) {
		try {
			WAFConfigStoreUtil.storeToLocal(toOriginalData(appPackages).toString(), evidenceProcessedAppPackagesFile);
		} catch ( GeneralException  ext ) {  //No I18N
			LOGGER.log(Level.SEVERE, "Failed to store list of packages whose evidence already processed", ext);
		}
	}

	/**
	 * Deletes the whole app directory, including the agent subdirectory and every app- and
	 * agent-level file; portal.json, one level up, is kept.
	 */
	public void clearLocalCache(){
		File file = appLocalFile.getParentFile();
		FileUtil.deleteDir(file);
	}

	/**
	 * The only supported formatter is JSON, whose collections become a JSONArray via JSONUtil; any
	 * other formatter is logged and raises AGENT_PACKAGES_INITIALISATION_FAILED whichever store
	 * method called it.
	 */
	private Object toOriginalData(Collection<DataFormat> dataFormats) throws WAFAgentException {
		if(getFormatter() == FormatFactory.JSON) {
			return JSONUtil.toJSONArray(dataFormats);
		}
		LOGGER.log(Level.SEVERE, "Invalid formatter factory: {0}", getFormatter());
		throw new WAFAgentException(WAFAgentErrorCode.AGENT_PACKAGES_INITIALISATION_FAILED);
	}
}
