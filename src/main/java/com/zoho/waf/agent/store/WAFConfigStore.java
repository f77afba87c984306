/*
 * Defines the source from which the agent reads its portal, app, agent, protection, API, policy,
 * IP and threat-actor settings, as DataFormat records, collections or iterators. Most readers are
 * abstract and must be supplied by subclasses. Three concrete readers load bundled default XML
 * through WAFConfigStoreUtil, log any failure at SEVERE and rethrow it as a WAFAgentException with
 * AGENT_DEFAULT_CONFIG_READ_FAILED. Every store method throws UNSUPPORTED_OPERATION unless a
 * subclass overrides it, so writing is opt-in for each kind of data.
 */
package com.zoho.waf.agent.store;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormatIterator;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import static com.zoho.waf.agent.error.WAFAgentException.WAFAgentErrorCode.AGENT_DEFAULT_CONFIG_READ_FAILED;
import static com.zoho.waf.util.error.GeneralErrorCode.UNSUPPORTED_OPERATION;

public abstract class WAFConfigStore {

	/**
	 * This logger is used only by the three default readers, to report failed resource loads.
	 */
	private static final Logger LOGGER = Logger.getLogger(WAFConfigStore.class.getName());

	/* Common */
	protected static final String PORTAL_CONFIGURATION = "CONFIGURATION";
	protected static final String APP_CONFIGURATION = "CONFIGURATION";

	public abstract FormatFactory getFormatter();

	/* Portal */
	public abstract DataFormat getPortal() throws WAFAgentException;

	/* App */
	public abstract DataFormat getApp() throws WAFAgentException;

	public abstract DataFormat getAgent() throws WAFAgentException;

	/**
	 * These return many records, whereas getPortal, getApp and getAgent each return one.
	 */
	public abstract Collection<DataFormat> getAppConfiguration() throws WAFAgentException;

	public abstract Collection<DataFormat> getPortalConfiguration() throws WAFAgentException;

	/**
	 * This is one of three concrete readers that load bundled XML the same way. Unlike the
	 * abstract getAppProtection, subclasses inherit it unchanged unless they override it.
	 */
	public DataFormat getDefaultAppProtection() throws WAFAgentException
	{
		try
		{
			return WAFConfigStoreUtil.getDataFromResource("/default-app-protection.xml");
		}
		catch (GeneralException e)
		{
			// The {0} and {1} placeholders are filled from the array. Only the exception message
			// is logged, while the full GeneralException travels as the cause of the thrown
			// WAFAgentException.
			LOGGER.log(Level.SEVERE, "Default App protection read failed. Resource Name : {0} and Exception: {1}", new Object[] { "/default-app-protection.xml", e.getMessage() });
			throw new WAFAgentException(AGENT_DEFAULT_CONFIG_READ_FAILED, e);
		}
	}

	/**
	 * This is the abstract, app-specific counterpart of getDefaultAppProtection.
	 */
	public abstract DataFormat getAppProtection() throws WAFAgentException;

	public abstract Collection<DataFormat> getAppRegex() throws WAFAgentException;

	public abstract Collection<DataFormat> getAppDefaultReqHeaders() throws WAFAgentException;

	public abstract Collection<DataFormat> getAppDefaultParams() throws WAFAgentException;

	public abstract Collection<DataFormat> getAppDefaultCookie() throws WAFAgentException;

	/**
	 * Returns a DataFormatIterator rather than a collection, like getAppAPIProtections below.
	 * Failures are logged and wrapped as in getDefaultAppProtection.
	 */
	public DataFormatIterator getDefaultAPIProtections() throws WAFAgentException
	{
		try
		{
			return WAFConfigStoreUtil.getDataIteratorFromResource("/default-api-protections.xml");
		}
		catch (GeneralException e)
		{
			LOGGER.log(Level.SEVERE, "Default API protections read failed. Resource Name : {0} and Exception: {1}", new Object[] { "/default-api-protections.xml", e.getMessage() });
			throw new WAFAgentException(AGENT_DEFAULT_CONFIG_READ_FAILED, e);
		}
	}

	public abstract DataFormatIterator getAppAPIProtections() throws WAFAgentException;

	public abstract DataFormatIterator getAppRoleFeatureOperations() throws WAFAgentException;

	public abstract Collection<DataFormat> getAppAPI() throws WAFAgentException;

	public abstract Collection<DataFormat> getAppTemplates() throws WAFAgentException;

	/**
	 * Follows the same load, log and wrap sequence as the other defaults, for the protection
	 * policy resource. getPolicy below is the abstract, subclass-supplied policy reader.
	 */
	public DataFormat getDefaultProtectionPolicy() throws WAFAgentException
	{
		try
		{
			return WAFConfigStoreUtil.getDataFromResource("/default-protection-policy.xml");
		}
		catch (GeneralException e)
		{
			LOGGER.log(Level.SEVERE, "Default protection policy read failed. Resource Name : {0} and Exception: {1}", new Object[] { "/default-protection-policy.xml", e.getMessage() });
			throw new WAFAgentException(AGENT_DEFAULT_CONFIG_READ_FAILED, e);
		}
	}

	public abstract Collection<DataFormat> getPolicy() throws WAFAgentException;

	/**
	 * App-level and portal-level readers come in parallel sets of four: IP group, IP threat actor,
	 * user threat actor and IP whitelist. Each has a matching store method below.
	 */
	public abstract Collection<DataFormat> getAppIPGroup() throws WAFAgentException;

	public abstract Collection<DataFormat> getAppIPThreatActor() throws WAFAgentException;

	public abstract Collection<DataFormat> getAppUserThreatActor() throws WAFAgentException;

	public abstract Collection<DataFormat> getAppIPWhitelist() throws WAFAgentException;

	public abstract Collection<DataFormat> getPortalIPGroup() throws WAFAgentException;

	public abstract Collection<DataFormat> getPortalIPThreatActor() throws WAFAgentException;

	public abstract Collection<DataFormat> getPortalUserThreatActor() throws WAFAgentException;

	public abstract Collection<DataFormat> getPortalIPWhitelist() throws WAFAgentException;

	/**
	 * Every store method defaults to throwing WAFAgentException with UNSUPPORTED_OPERATION and
	 * changes nothing. A subclass must therefore override each write it supports, and callers of a
	 * store that overrides none get this exception on every write.
	 */
	public void storePortal(DataFormat portalData) throws WAFAgentException
	{
		throw new WAFAgentException(UNSUPPORTED_OPERATION);
	}

	public void storeApp(DataFormat appData) throws WAFAgentException
	{
		throw new WAFAgentException(UNSUPPORTED_OPERATION);
	}

	public void storeAgent(DataFormat agentData) throws WAFAgentException
	{
		throw new WAFAgentException(UNSUPPORTED_OPERATION);
	}

	public void storeAppConfiguration(Collection<DataFormat> configurationDataCollection) throws WAFAgentException
	{
		throw new WAFAgentException(UNSUPPORTED_OPERATION);
	}

	public void storeAppProtection(DataFormat appProtectionData) throws WAFAgentException
	{
		throw new WAFAgentException(UNSUPPORTED_OPERATION);
	}

	public void storeAppRegexes(Collection<DataFormat> regexDataCollection) throws WAFAgentException
	{
		throw new WAFAgentException(UNSUPPORTED_OPERATION);
	}

	public void storeAppDefaultReqHeaders(Collection<DataFormat> defaultReqHeaderDataCollection) throws WAFAgentException
	{
		throw new WAFAgentException(UNSUPPORTED_OPERATION);
	}

	public void storeAppDefaultParams(Collection<DataFormat> defaultParamDataCollection) throws WAFAgentException
	{
		throw new WAFAgentException(UNSUPPORTED_OPERATION);
	}

	public void storeAppDefaultCookie(Collection<DataFormat> defaultCookieDataCollection) throws WAFAgentException
	{
		throw new WAFAgentException(UNSUPPORTED_OPERATION);
	}

	public void storeAppAPIProtections(Collection<DataFormat> apiProtectionCollection) throws WAFAgentException
	{
		throw new WAFAgentException(UNSUPPORTED_OPERATION);
	}

	/**
	 * Unlike the other writers, this one takes a DataFormatIterator, matching the type returned by
	 * getAppRoleFeatureOperations.
	 */
	public void storeAppRoleFeatureOperations(DataFormatIterator roleFeatureOperationDataIterator) throws WAFAgentException
	{
		throw new WAFAgentException(UNSUPPORTED_OPERATION);
	}

	public void storeAppAPI(Collection<DataFormat> apiDataCollection) throws WAFAgentException
	{
		throw new WAFAgentException(UNSUPPORTED_OPERATION);
	}

	public void storeAppTemplates(Collection<DataFormat> templates) throws WAFAgentException
	{
		throw new WAFAgentException(UNSUPPORTED_OPERATION);
	}

	public void storePolicy(Collection<DataFormat> policyDataCollection) throws WAFAgentException
	{
		throw new WAFAgentException(UNSUPPORTED_OPERATION);
	}

	public void storeAppIPGroup(Collection<DataFormat> ipGroupData) throws WAFAgentException
	{
		throw new WAFAgentException(UNSUPPORTED_OPERATION);
	}

	public void storeAppIPThreatActor(Collection<DataFormat> ipThreatActorData) throws WAFAgentException
	{
		throw new WAFAgentException(UNSUPPORTED_OPERATION);
	}

	public void storeAppUserThreatActor(Collection<DataFormat> userThreatActorData) throws WAFAgentException
	{
		throw new WAFAgentException(UNSUPPORTED_OPERATION);
	}

	/**
	 * This writer is named storeAppWhitelistIP while its reader is getAppIPWhitelist; the portal
	 * pair below uses the same naming.
	 */
	public void storeAppWhitelistIP(Collection<DataFormat> whitelistIPData) throws WAFAgentException
	{
		throw new WAFAgentException(UNSUPPORTED_OPERATION);
	}

	public void storePortalIPGroup(Collection<DataFormat> ipGroupData) throws WAFAgentException
	{
		throw new WAFAgentException(UNSUPPORTED_OPERATION);
	}

	public void storePortalIPThreatActor(Collection<DataFormat> ipThreatActorData) throws WAFAgentException
	{
		throw new WAFAgentException(UNSUPPORTED_OPERATION);
	}

	public void storePortalUserThreatActor(Collection<DataFormat> userThreatActorData) throws WAFAgentException
	{
		throw new WAFAgentException(UNSUPPORTED_OPERATION);
	}

	public void storePortalWhitelistIP(Collection<DataFormat> whitelistIPData) throws WAFAgentException
	{
		throw new WAFAgentException(UNSUPPORTED_OPERATION);
	}

	/**
	 * This is the writer for the collection returned by getPortalConfiguration; like the rest, it
	 * only throws unless overridden.
	 */
	public void storePortalConfiguration(Collection<DataFormat> configuration) throws WAFAgentException
	{
		throw new WAFAgentException(UNSUPPORTED_OPERATION);
	}
}
