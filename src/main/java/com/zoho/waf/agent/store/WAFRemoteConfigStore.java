/*
 * Reads and writes named sections of stored app and portal data, where each set is kept as one
 * whole document. Most getters load the app or portal document through getApp or getPortal and
 * return one named child section. Most store methods load the same document, set one section with
 * putChildViaFormat and save the entire document back through storeApp or storePortal. Protection
 * data sits in a separate document that subclasses supply through getAppProtectionsData and
 * persist through storeAppProtections. New documents are created through the JSON formatter
 * returned by getFormatter.
 */
package com.zoho.waf.agent.store;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.util.error.GeneralErrorCode;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormatIterator;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class WAFRemoteConfigStore extends WAFConfigStore {
	
	private static final Logger LOGGER = Logger.getLogger(WAFRemoteConfigStore.class.getName());
	
	public WAFRemoteConfigStore() {}
	
	@Override
	public FormatFactory getFormatter()
	{
		// The formatter decides the document type; getOrCreateAppProtections uses it to build an
		// empty JSON document when none is stored.
		return FormatFactory.JSON;
	}
	
	@Override
	public Collection<DataFormat> getAppConfiguration() throws WAFAgentException
	{
		// getApp is dereferenced without a null check, so this and the other app getters and store
		// methods need an app document to exist or they throw NullPointerException.
		DataFormat appData = getApp();
		return appData.getAllChildAsFormat("CONFIGURATION");
	}
	
	@Override
	public Collection<DataFormat> getPortalConfiguration() throws WAFAgentException{
		DataFormat portalData = getPortal();
		// When no portal document exists this returns null rather than an empty collection, so
		// callers must handle null.
		if(portalData != null)
		{
			return portalData.getAllChildAsFormat("CONFIGURATION");
		}
		return null;
	}

	@Override
	public Collection<DataFormat> getAppRegex() throws WAFAgentException
	{
		DataFormat appData = getApp();
		return appData.getAllChildAsFormat("REGEX");
	}
	
	@Override
	public Collection<DataFormat> getAppDefaultReqHeaders() throws WAFAgentException
	{
		DataFormat appData = getApp();
		return appData.getAllChildAsFormat("DEFAULT_REQ_HEADER");
	}
	
	@Override
	public Collection<DataFormat> getAppDefaultParams() throws WAFAgentException
	{
		DataFormat appData = getApp();
		return appData.getAllChildAsFormat("DEFAULT_PARAM");
	}
	
	@Override
	public Collection<DataFormat> getAppDefaultCookie() throws WAFAgentException
	{
		DataFormat appData = getApp();
		return appData.getAllChildAsFormat("DEFAULT_COOKIE");
	}

	@Override
	public DataFormatIterator getAppAPIProtections() throws WAFAgentException
	{
		// Returns an iterator over API_PROTECTION instead of a collection, and null when no
		// protections document is stored.
		DataFormat appProtections = getAppProtectionsData();
		if(appProtections != null)
		{
			try
			{
				return appProtections.getAllChildFormatIterator("API_PROTECTION");
			}
			catch (GeneralException e)
			{
				// A GeneralException from building the iterator is logged at SEVERE and rethrown
				// as a cache-read failure that keeps the original as its cause.
				LOGGER.log(Level.SEVERE, "App API protections read failed. Exception: {0}", new Object[] {e.getMessage()});
				throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_READ_FAILED, e);
			}
		}
		
		return null;
	}
	
	@Override
	public DataFormat getAppProtection() throws WAFAgentException
	{
		DataFormat appProtections = getAppProtectionsData();
		if(appProtections != null)
		{
			// Only the first APP_PROTECTION child is returned, matching storeAppProtection, which
			// stores a single object under that key.
			return appProtections.getFirstChildAsFormat("APP_PROTECTION");
		}
		
		return null;
	}
	
	/**
	 * Return the app protections data.
	 * @return app protections data, or null if none is stored
	 */
	protected abstract DataFormat getAppProtectionsData() throws WAFAgentException;
	
	/**
	 * Return Java instrumentation config
	 * @throws WAFAgentException
	 */
	public abstract Collection<DataFormat> getJavaInstrumentationConfig() throws WAFAgentException;
	
	@Override
	public Collection<DataFormat> getAppTemplates() throws WAFAgentException
	{
		DataFormat appData = getApp();
		return appData.getAllChildAsFormat("TEMPLATE");
	}
	
	@Override
	public Collection<DataFormat> getAppIPGroup() throws WAFAgentException
	{
		DataFormat appData = getApp();
		return appData.getAllChildAsFormat("APP_IP_GROUP");
	}
	
	@Override
	public Collection<DataFormat> getAppIPThreatActor() throws WAFAgentException
	{
		DataFormat appData = getApp();
		return appData.getAllChildAsFormat("APP_IP_THREAT_ACTOR");
	}
	
	@Override
	public Collection<DataFormat> getAppUserThreatActor() throws WAFAgentException
	{
		DataFormat appData = getApp();
		return appData.getAllChildAsFormat("APP_USER_THREAT_ACTOR");
	}
	
	@Override
	public Collection<DataFormat> getAppIPWhitelist() throws WAFAgentException
	{
		DataFormat appData = getApp();
		return appData.getAllChildAsFormat("APP_WHITELIST_IP");
	}
	
	@Override
	public Collection<DataFormat> getPortalIPGroup() throws WAFAgentException
	{
		DataFormat portalData = getPortal();
		// Unlike getPortalConfiguration, the portal IP getters and all portal store methods
		// dereference getPortal directly and throw NullPointerException when it returns null.
		return portalData.getAllChildAsFormat("PORTAL_IP_GROUP");
	}
	
	@Override
	public Collection<DataFormat> getPortalIPThreatActor() throws WAFAgentException
	{
		DataFormat portalData = getPortal();
		return portalData.getAllChildAsFormat("PORTAL_IP_THREAT_ACTOR");
	}
	
	@Override
	public Collection<DataFormat> getPortalUserThreatActor() throws WAFAgentException
	{
		DataFormat portalData = getPortal();
		return portalData.getAllChildAsFormat("PORTAL_USER_THREAT_ACTOR");
	}
	
	@Override
	public Collection<DataFormat> getPortalIPWhitelist() throws WAFAgentException
	{
		DataFormat portalData = getPortal();
		return portalData.getAllChildAsFormat("PORTAL_WHITELIST_IP");
	}
	
	@Override
	public void storeAppConfiguration(Collection<DataFormat> configurationDataCollection) throws WAFAgentException
	{
		// Loading the stored document before setting the section keeps the other sections in the
		// save; e.g. storing regexes writes REGEX into the loaded document while CONFIGURATION,
		// TEMPLATE and the rest go back as they were read.
		DataFormat appData = getApp();
		appData.putChildViaFormat("CONFIGURATION", configurationDataCollection);
		storeApp(appData);
	}
	
	@Override
	public void storeAppRegexes(Collection<DataFormat> regexDataCollection) throws WAFAgentException
	{
		DataFormat appData = getApp();
		appData.putChildViaFormat("REGEX", regexDataCollection);
		storeApp(appData);
	}
	
	@Override
	public void storeAppDefaultReqHeaders(Collection<DataFormat> defaultReqHeaderDataCollection) throws WAFAgentException
	{
		DataFormat appData = getApp();
		appData.putChildViaFormat("DEFAULT_REQ_HEADER", defaultReqHeaderDataCollection);
		storeApp(appData);
	}
	
	@Override
	public void storeAppDefaultParams(Collection<DataFormat> defaultParamDataCollection) throws WAFAgentException
	{
		DataFormat appData = getApp();
		appData.putChildViaFormat("DEFAULT_PARAM", defaultParamDataCollection);
		storeApp(appData);
	}
	
	@Override
	public void storeAppDefaultCookie(Collection<DataFormat> defaultCookieDataCollection) throws WAFAgentException
	{
		DataFormat appData = getApp();
		appData.putChildViaFormat("DEFAULT_COOKIE", defaultCookieDataCollection);
		storeApp(appData);
	}
	
	@Override
	public void storeAppTemplates(Collection<DataFormat> templates) throws WAFAgentException
	{
		DataFormat appData = getApp();
		appData.putChildViaFormat("TEMPLATE", templates);
		storeApp(appData);
	}

	@Override
	public void storeAppAPIProtections(Collection<DataFormat> apiProtectionsDataIterator) throws WAFAgentException
	{
		// Uses getOrCreateAppProtections so the first write works when nothing is stored yet;
		// API_PROTECTION and APP_PROTECTION share this one document, so writing either keeps the
		// other.
		DataFormat appProtectionsData = getOrCreateAppProtections();
		appProtectionsData.putChildViaFormat("API_PROTECTION", apiProtectionsDataIterator);
		// In this class storeAppProtections throws UNSUPPORTED_OPERATION, so this call fails
		// unless a subclass overrides it.
		storeAppProtections(appProtectionsData);
	}
	
	@Override
	public void storeAppProtection(DataFormat appProtectionData) throws WAFAgentException
	{
		DataFormat appProtectionsData = getOrCreateAppProtections();
		// Stores a single object under APP_PROTECTION rather than a collection.
		appProtectionsData.putChildViaFormat("APP_PROTECTION", appProtectionData);
		storeAppProtections(appProtectionsData);
	}
	
	@Override
	public void storeAppIPGroup(Collection<DataFormat> ipGroupData) throws WAFAgentException
	{
		DataFormat appData = getApp();
		appData.putChildViaFormat("APP_IP_GROUP", ipGroupData);
		storeApp(appData);
	}
	
	@Override
	public void storeAppIPThreatActor(Collection<DataFormat> ipThreatActorData) throws WAFAgentException
	{
		DataFormat appData = getApp();
		appData.putChildViaFormat("APP_IP_THREAT_ACTOR", ipThreatActorData);
		storeApp(appData);
	}
	
	@Override
	public void storeAppUserThreatActor(Collection<DataFormat> userThreatActorData) throws WAFAgentException
	{
		DataFormat appData = getApp();
		appData.putChildViaFormat("APP_USER_THREAT_ACTOR", userThreatActorData);
		storeApp(appData);
	}
	
	@Override
	public void storeAppWhitelistIP(Collection<DataFormat> whitelistIPData) throws WAFAgentException
	{
		DataFormat appData = getApp();
		appData.putChildViaFormat("APP_WHITELIST_IP", whitelistIPData);
		storeApp(appData);
	}
	
	@Override
	public void storePortalIPGroup(Collection<DataFormat> ipGroupData) throws WAFAgentException
	{
		DataFormat portalData = getPortal();
		portalData.putChildViaFormat("PORTAL_IP_GROUP", ipGroupData);
		storePortal(portalData);
	}
	
	@Override
	public void storePortalIPThreatActor(Collection<DataFormat> ipThreatActorData) throws WAFAgentException
	{
		DataFormat portalData = getPortal();
		portalData.putChildViaFormat("PORTAL_IP_THREAT_ACTOR", ipThreatActorData);
		storePortal(portalData);
	}
	
	@Override
	public void storePortalUserThreatActor(Collection<DataFormat> userThreatActorData) throws WAFAgentException
	{
		DataFormat portalData = getPortal();
		portalData.putChildViaFormat("PORTAL_USER_THREAT_ACTOR", userThreatActorData);
		storePortal(portalData);
	}
	
	@Override
	public void storePortalWhitelistIP(Collection<DataFormat> whitelistIPData) throws WAFAgentException
	{
		DataFormat portalData = getPortal();
		portalData.putChildViaFormat("PORTAL_WHITELIST_IP", whitelistIPData);
		storePortal(portalData);
	}
	
	@Override
	public void storePortalConfiguration(Collection<DataFormat> configurationDataCollection) throws WAFAgentException
	{
		// Uses the same CONFIGURATION key as the app document; the two sets stay apart only
		// because they live in different documents.
		DataFormat portalData = getPortal();
		portalData.putChildViaFormat("CONFIGURATION", configurationDataCollection);
		storePortal(portalData);
	}
	/**
	 * The fresh instance is not saved here; it is persisted only when the caller passes it to
	 * storeAppProtections.
	 */
	private DataFormat getOrCreateAppProtections() throws WAFAgentException
	{
		// Returns the stored protections document when one exists, otherwise a new empty JSON
		// instance from getFormatter.
		DataFormat appProtectionsData = getAppProtectionsData();
		
		if(appProtectionsData == null)
		{
			appProtectionsData = getFormatter().newInstance();
		}
		
		return appProtectionsData;
	}
	
	/**
	 * Store app protection data as a whole.  
	 * @param appProtection
	 * @throws WAFAgentException
	 */
	protected void storeAppProtections(DataFormat appProtection) throws WAFAgentException{
		// A subclass must override this for storeAppAPIProtections and storeAppProtection to
		// succeed.
		throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
	}
	
	/**
	 * Store Java instrumentation config
	 * @param javaInstrumentationConfigDataCollection
	 * @throws WAFAgentException
	 */
	protected void storeJavaInstrumentationConfig(Collection<DataFormat> javaInstrumentationConfigDataCollection)
			throws WAFAgentException {
		// No method in this class calls it; the default throws UNSUPPORTED_OPERATION like
		// storeAppProtections.
		throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
	}
	
}
