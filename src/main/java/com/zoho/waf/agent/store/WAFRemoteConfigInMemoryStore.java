/*
 * Answers configuration queries from an in-memory DataFormat tree, whose top-level PORTAL, APP and
 * AGENT children hold the sections. Most other getters look inside the first APP child.
 * storeToCache copies each section that is present into a WAFLocalCacheStore, and it rebuilds the
 * protections record from the API_PROTECTION and APP_PROTECTION children of the app.
 */
package com.zoho.waf.agent.store;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.error.WAFAgentException.WAFAgentErrorCode;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormatIterator;

import java.util.Collection;
import java.util.Collections;

/**
* This class implements {@link WAFRemoteConfigStore} and provides methods
* to get application resources and properties from a {@link DataFormat}
* object
*
*/
public class WAFRemoteConfigInMemoryStore extends WAFRemoteConfigStore {
	
	/**
	 * Root of the tree. It must not be null, because getPortal, getApp and getAgent dereference it
	 * directly.
	 */
	private final DataFormat data;

	public WAFRemoteConfigInMemoryStore(DataFormat data) {
		this.data = data;
	}
	@Override
	public DataFormat getPortal() throws WAFAgentException {
		// Only the first PORTAL child is returned; null when there is none.
		return data.getFirstChildAsFormat( "PORTAL" );
	}
	
	@Override
	public DataFormat getApp() throws WAFAgentException {
		return data.getFirstChildAsFormat( "APP" );
	}

	@Override
	public DataFormatIterator getAppAPIProtections() throws WAFAgentException {
		// A missing APP section gives a null iterator. A GeneralException is wrapped as
		// APP_INITIALIZATION_FAILED without being logged.
		try {
			DataFormat appData = getApp();
			if( appData == null ) {
				return null;
			}
			return appData.getAllChildFormatIterator( "API_PROTECTION" );
		}
		catch ( GeneralException e ) {
			throw new WAFAgentException( WAFAgentErrorCode.APP_INITIALIZATION_FAILED , e );
		}
	}

	@Override
	public DataFormat getAppProtection() throws WAFAgentException {
		DataFormat appData = getApp();
		if( appData == null ) {
			return null;
		}
		return appData.getFirstChildAsFormat( "APP_PROTECTION" );
	}

	@Override
	protected DataFormat getAppProtectionsData() throws WAFAgentException {
		// Builds a new record using the same child names that WAFLocalConfigStore reads from
		// apiProtection.xml. Each part is added only when present, so the result can be an empty
		// instance.
		DataFormat appProtectionsData = getFormatter().newInstance();
		DataFormatIterator appAPIProtections = getAppAPIProtections();
		if( appAPIProtections != null ) {
			appProtectionsData.putChildViaFormatIterator( "API_PROTECTION" , appAPIProtections );
		}
		DataFormat appProtectionData = getAppProtection();
		if( appProtectionData != null ) {
			appProtectionsData.putChildViaFormat( "APP_PROTECTION" , appProtectionData );
		}
		return appProtectionsData;
	}

	@Override
	public DataFormatIterator getAppRoleFeatureOperations() throws WAFAgentException {
		try {
			DataFormat appData = getApp();
			if( appData == null ) {
				return null;
			}
			// Role operations come from the ROLE children of the app, not from a separate source.
			return appData.getAllChildFormatIterator( "ROLE" );
		}
		catch ( GeneralException e ) {
			throw new WAFAgentException( WAFAgentErrorCode.APP_INITIALIZATION_FAILED , e );
		}
	}

	@Override
	public Collection<DataFormat> getAppAPI() throws WAFAgentException {
		DataFormat appData = getApp();
		if( appData == null ) {
			// The collection getters return an empty list when APP is missing, unlike the null
			// that WAFLocalConfigStore returns.
			return Collections.emptyList();
		}
		return appData.getAllChildAsFormat( "APP_HTTP_API" );
	}

	@Override
	public Collection<DataFormat> getPolicy() throws WAFAgentException {
		DataFormat appData = getApp();
		if( appData == null ) {
			return Collections.emptyList();
		}
		return appData.getAllChildAsFormat( "POLICY" );
	}

	@Override
	public Collection<DataFormat> getJavaInstrumentationConfig() throws WAFAgentException {
		DataFormat appData = getApp();
		if( appData == null ) {
			return Collections.emptyList();
		}
		// The child tag is matched exactly as written here.
		return appData.getAllChildAsFormat( "JAVA_INSTRUMENATION_CONFIG" );
	}

	@Override
	public DataFormat getAgent() throws WAFAgentException {
		return data.getFirstChildAsFormat("AGENT");
	}

	/**
	 * Copies sections in a fixed order: portal, app, protections, roles, APIs, policy,
	 * instrumentation config, then agent. A WAFAgentException from any getter or store call stops
	 * the copy, and the sections already stored stay in the cache.
	 */
	public void storeToCache(WAFLocalCacheStore localCacheStore) throws WAFAgentException {
		DataFormat portal = getPortal();
		if( portal != null ) {
			localCacheStore.storePortal( portal );
		}
		DataFormat app = getApp();
		if( app != null ) {
			localCacheStore.storeApp( app );
		}
		DataFormat appProtectionsData = getAppProtectionsData();
		if( appProtectionsData != null ) {
			localCacheStore.storeAppProtections( appProtectionsData );
		}
		DataFormatIterator appRoleFeatureOperations = getAppRoleFeatureOperations();
		if( appRoleFeatureOperations != null ) {
			localCacheStore.storeAppRoleFeatureOperations( appRoleFeatureOperations );
		}
		
		Collection<DataFormat> appAPI = getAppAPI();
		// Each collection is stored only if WAFCommonUtil.isValid accepts it, so the empty lists
		// returned for a missing APP are not written.
		if(WAFCommonUtil.isValid(appAPI)) {
			localCacheStore.storeAppAPI( appAPI );
		}
		Collection<DataFormat> policy = getPolicy();
		if(WAFCommonUtil.isValid(policy)) {
			localCacheStore.storePolicy( policy );
		}
		Collection<DataFormat> javaInstrumentationConfig = getJavaInstrumentationConfig();
		if(WAFCommonUtil.isValid(javaInstrumentationConfig)) {
			localCacheStore.storeJavaInstrumentationConfig( javaInstrumentationConfig );
		}
		DataFormat agent = getAgent();
		if( agent != null ) {
			localCacheStore.storeAgent( agent );
		}
	}
}
