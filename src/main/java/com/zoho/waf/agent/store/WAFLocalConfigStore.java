/*
 * Serves agent configuration by parsing XML files in a single local directory, which is resolved
 * once at construction into fixed file paths. No parsed result is kept, so every getter reads its
 * file again on each call; most app and portal getters go through getApp or getPortal and then
 * pick child elements by tag name. The store methods do nothing, so this store is read-only. Each
 * parse failure is logged with the file path and rethrown as a WAFAgentException that carries the
 * cause.
 */
package com.zoho.waf.agent.store;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.error.WAFAgentException.WAFAgentErrorCode;
import com.zoho.waf.util.ConfigLocationUtil;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormatIterator;
import com.zoho.waf.util.format.FormatFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
* This class implements {@link WAFConfigStore} and provides methods
* to get application resources and properties from local folder
*
*/
public class WAFLocalConfigStore extends WAFConfigStore {
	
	/**
	 * One logger for the class; every read failure is logged at SEVERE before the exception is
	 * rethrown.
	 */
	private static final Logger LOGGER = Logger.getLogger(WAFLocalConfigStore.class.getName());
	
	/**
	 * These paths are fixed once by setLocalStoreDir and never change; whether the files exist is
	 * not checked here.
	 */
	private File portalFile;
	private File appFile;
	private File agentFile;
	private File apiProtectionsFile;
	private File apiDir;
	private File roleFile;
	private File policyFile;
	
	/**
	 * Construction fails with a WAFAgentException if the config directory cannot be resolved to a
	 * canonical path.
	 */
	public WAFLocalConfigStore(WAFAgentProxy agentProxy) throws WAFAgentException {
		setLocalStoreDir(agentProxy);
	}
	
	private void setLocalStoreDir(WAFAgentProxy agentProxy) throws WAFAgentException {
		// A non-null location configured on the proxy wins; otherwise the default WAF
		// configuration directory from ConfigLocationUtil is used.
		File localDir = agentProxy.getAgentConfigLocation() != null
				? new File(agentProxy.getAgentConfigLocation())
				: ConfigLocationUtil.getDefaultWAFConfigurationDir() ;
		
		try {
			// The canonical form makes the stored paths absolute, with relative segments removed,
			// so logged file names show the real location. An IOException here becomes
			// AGENT_INITIALISATION_FAILED.
			localDir = localDir.getCanonicalFile();
		}
		catch( IOException e ){
			LOGGER.log( Level.SEVERE , "Local config directory initialize failed. Exception: {0}", e.getMessage() );
			throw new WAFAgentException( WAFAgentErrorCode.AGENT_INITIALISATION_FAILED , e );
		}
		
		portalFile = new File(localDir, "portal.xml");
		appFile = new File(localDir, "app.xml");
		agentFile = new File(localDir, "agent.xml");
		apiProtectionsFile = new File(localDir, "apiProtection.xml");
		// A directory, not a file: getAppAPI reads every entry inside it.
		apiDir = new File(localDir, "apis");
		roleFile = new File(localDir, "role.xml");
		policyFile = new File(localDir, "policy.xml");
	}
	
	@Override
	public FormatFactory getFormatter() {
		// The files are parsed from XML, so the XML formatter is returned.
		return FormatFactory.XML;
	}

	@Override
	public void storeApp( DataFormat appData ) throws WAFAgentException {
		//need not implement for local config store
	}

	@Override
	public DataFormat getPortal() throws WAFAgentException {
		try {
			// portal.xml is parsed again on every call, including each portal getter below.
			return WAFConfigStoreUtil.getDataFromXMLFile( portalFile );
		}
		catch ( GeneralException e ) {
			LOGGER.log( Level.SEVERE , "Portal config file read failed. File: {0} and Exception: {1}", new Object[]{ portalFile , e.getMessage() } );
			throw new WAFAgentException( WAFAgentErrorCode.AGENT_LOCAL_CONFIG_READ_FAILED , e );
		}
	}

	@Override
	public DataFormat getApp() throws WAFAgentException {
		try {
			return WAFConfigStoreUtil.getDataFromXMLFile( appFile );
		}
		catch ( GeneralException e ) {
			LOGGER.log( Level.SEVERE , "App config file read failed. File: {0} and Exception: {1}", new Object[]{ appFile , e.getMessage() } );
			throw new WAFAgentException( WAFAgentErrorCode.AGENT_LOCAL_CONFIG_READ_FAILED , e );
		}
	}

	@Override
	public DataFormat getAgent() throws WAFAgentException {
		// The local store always returns null for the agent record.
		return null;
	}

	@Override
	public void storeAppConfiguration( Collection<DataFormat> configurationDataCollection ) throws WAFAgentException {
		//need not implement for local config store
	}

	@Override
	public void storePortalConfiguration( Collection<DataFormat> configurationDataCollection ) throws WAFAgentException {
		//need not implement for local config store
	}

	@Override
	public Collection<DataFormat> getAppConfiguration() throws WAFAgentException {
		// Each app getter calls getApp, so each one reads and parses app.xml again. A null result
		// from the parser gives null rather than an empty collection.
		DataFormat appData = getApp();
		if( appData != null ) {
			// Collects every CONFIGURATION child of the app.xml root, in the order the DataFormat
			// returns them.
			return appData.getAllChildAsFormat( "CONFIGURATION" );
		}
		return null;
	}

	@Override
	public Collection<DataFormat> getPortalConfiguration() throws WAFAgentException {
		DataFormat portalData = getPortal();
		if( portalData != null ) {
			return portalData.getAllChildAsFormat( "CONFIGURATION" );
		}
		return null;
	}

	@Override
	public Collection<DataFormat> getAppRegex() throws WAFAgentException {
		DataFormat appData = getApp();
		if( appData != null ) {
			return appData.getAllChildAsFormat( "REGEX" );
		}
		return null;
	}

	@Override
	public DataFormat getAppProtection() throws WAFAgentException {
		// Only the first APP_PROTECTION child is used; any later ones are ignored.
		DataFormat appProtections = getAppProtections();
		if( appProtections != null ) {
			return appProtections.getFirstChildAsFormat( "APP_PROTECTION" );
		}
		return null;
	}

	@Override
	public Collection<DataFormat> getAppDefaultReqHeaders() throws WAFAgentException {
		DataFormat appData = getApp();
		if( appData != null ) {
			return appData.getAllChildAsFormat( "DEFAULT_REQ_HEADER" );
		}
		return null;
	}

	@Override
	public Collection<DataFormat> getAppDefaultParams() throws WAFAgentException {
		DataFormat appData = getApp();
		if( appData != null ) {
			return appData.getAllChildAsFormat( "DEFAULT_PARAM" );
		}
		return null;
	}

	@Override
	public Collection<DataFormat> getAppDefaultCookie() throws WAFAgentException {
		DataFormat appData = getApp();
		if( appData != null ) {
			return appData.getAllChildAsFormat( "DEFAULT_COOKIE" );
		}
		return null;
	}

	@Override
	public DataFormatIterator getAppAPIProtections() throws WAFAgentException {
		DataFormat appProtections = getAppProtections();
		if( appProtections != null ) {
			try {
				// A GeneralException can come from building the iterator as well as from reading
				// the file, so it is logged and wrapped here too.
				return appProtections.getAllChildFormatIterator( "API_PROTECTION" );
			}
			catch (GeneralException e) {
				LOGGER.log( Level.SEVERE , "App API protections read failed. Exception: {0}", new Object[]{ e.getMessage() } );
				throw new WAFAgentException( WAFAgentErrorCode.AGENT_LOCAL_CONFIG_READ_FAILED , e );
			}
		}
		return null;
	}
	
	/**
	 * apiProtection.xml is shared by getAppProtection and getAppAPIProtections, and each of them
	 * parses it separately.
	 */
	private DataFormat getAppProtections() throws WAFAgentException {
		try {
			return WAFConfigStoreUtil.getDataFromXMLFile( apiProtectionsFile );
		}
		catch ( GeneralException e ) {
			LOGGER.log( Level.SEVERE , "App protections file read failed. File: {0} and Exception: {1}", new Object[]{ apiProtectionsFile , e.getMessage() } );
			throw new WAFAgentException( WAFAgentErrorCode.AGENT_LOCAL_CONFIG_READ_FAILED , e );
		}
	}

	@Override
	public DataFormatIterator getAppRoleFeatureOperations() throws WAFAgentException {
		try {
			// role.xml is returned as an iterator over its "role" elements rather than as a
			// collection.
			return WAFConfigStoreUtil.getDataAsIteratorFromXMLFile( roleFile, "role" );
		}
		catch ( GeneralException e ) {
			LOGGER.log( Level.SEVERE , "App role file read failed. File: {0} and Exception: {1}", new Object[]{ roleFile , e.getMessage() } );
			throw new WAFAgentException( WAFAgentErrorCode.AGENT_LOCAL_CONFIG_READ_FAILED , e );
		}
	}

	@Override
	public Collection<DataFormat> getAppAPI() throws WAFAgentException {
		// A missing apis directory gives null, and so does an empty one; callers never receive an
		// empty collection from this method.
		if( apiDir.exists() ) {
			File[] listOfFiles = apiDir.listFiles();
			if( listOfFiles.length > 0 ) {
				Collection<DataFormat> apiData = new ArrayList<>();
				// Files are read in the order listFiles returns them, and the "app-http-api"
				// elements of all files go into one list. The first file that fails aborts the
				// whole call, and the entries already gathered are discarded.
				for ( File file : listOfFiles ) {
					try {
						Collection<DataFormat> data = WAFConfigStoreUtil.getDataAsCollectionFromXMLFile(file, "app-http-api");
						if( data != null ) {
							apiData.addAll( data );
						}
					}
					catch ( GeneralException e ) {
						LOGGER.log( Level.SEVERE , "App API file read failed. File: {0} and Exception: {1}", new Object[]{ file , e.getMessage() } );
						throw new WAFAgentException( WAFAgentErrorCode.AGENT_LOCAL_CONFIG_READ_FAILED , e );
					}
				}
				return apiData;
			}
		}
		return null;
	}
	
	@Override
	public Collection<DataFormat> getAppTemplates() throws WAFAgentException {
		DataFormat appData = getApp();
		if( appData != null ) {
			return appData.getAllChildAsFormat( "TEMPLATE" );
		}
		return null;	
	}
	
	@Override
	public Collection<DataFormat> getPolicy() throws WAFAgentException {
		try {
			// policy.xml is read as a collection of its "policy" elements; a read failure is
			// reported with the AGENT_REMOTE_CONFIG_CACHE_READ_FAILED code.
			return WAFConfigStoreUtil.getDataAsCollectionFromXMLFile( policyFile, "policy" );
		}
		catch ( GeneralException e ) {
			LOGGER.log( Level.SEVERE , "Policy file read failed. File: {0} and Exception: {1}", new Object[]{ policyFile , e.getMessage() } );
			throw new WAFAgentException( WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_READ_FAILED , e );
		}
	}
	
	@Override
	public Collection<DataFormat> getAppIPGroup() throws WAFAgentException {
		// The IP group, threat actor and whitelist getters for the app all read app.xml in the
		// same way and differ only in the child tag they select.
		DataFormat appData = getApp();
		if( appData != null ) {
			return appData.getAllChildAsFormat( "APP_IP_GROUP" );
		}
		return null;
	}
	
	@Override
	public Collection<DataFormat> getAppIPThreatActor() throws WAFAgentException {
		DataFormat appData = getApp();
		if( appData != null ) {
			return appData.getAllChildAsFormat( "APP_IP_THREAT_ACTOR" );
		}
		return null;
	}

	@Override
	public Collection<DataFormat> getAppUserThreatActor() throws WAFAgentException {
		DataFormat appData = getApp();
		if( appData != null ) {
			return appData.getAllChildAsFormat( "APP_USER_THREAT_ACTOR" );
		}
		return null;
	}

	@Override
	public Collection<DataFormat> getAppIPWhitelist() throws WAFAgentException {
		DataFormat appData = getApp();
		if( appData != null ) {
			return appData.getAllChildAsFormat( "APP_WHITELIST_IP" );
		}
		return null;
	}

	@Override
	public Collection<DataFormat> getPortalIPGroup() throws WAFAgentException {
		// The portal getters mirror the app getters but select their children from the root of
		// portal.xml.
		DataFormat portalData = getPortal();
		if( portalData != null ) {
			return portalData.getAllChildAsFormat( "PORTAL_IP_GROUP" );
		}
		return null;
	}

	@Override
	public Collection<DataFormat> getPortalIPThreatActor() throws WAFAgentException {
		DataFormat portalData = getPortal();
		if( portalData != null ) {
			return portalData.getAllChildAsFormat( "PORTAL_IP_THREAT_ACTOR" );
		}
		return null;
	}

	@Override
	public Collection<DataFormat> getPortalUserThreatActor() throws WAFAgentException {
		DataFormat portalData = getPortal();
		if( portalData != null ) {
			return portalData.getAllChildAsFormat( "PORTAL_USER_THREAT_ACTOR" );
		}
		return null;
	}

	@Override
	public Collection<DataFormat> getPortalIPWhitelist() throws WAFAgentException {
		DataFormat portalData = getPortal();
		if( portalData != null ) {
			return portalData.getAllChildAsFormat( "PORTAL_WHITELIST_IP" );
		}
		return null;
	}
}
