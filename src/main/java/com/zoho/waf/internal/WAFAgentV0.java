/*
 * Bridges the WAF agent to a security-filter configuration reached only through reflection, so its
 * URL and action rules can be matched against HTTP APIs stored in the console configuration. A
 * factory call creates the instance and keeps it in a static field; the configuration object is
 * either passed in or built from the servlet filter config. The API methods walk every URL rule
 * and each of its action rules, turn each pair into a WAFAppHttpAPI key, and write the matching
 * stored API back into the action rule. Separately, the instance keeps a list of security XML
 * files whose hashes are computed lazily once pushing is enabled.
 */
package com.zoho.waf.internal;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.listener.ConfigType;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.http.WAFAppHttpAPIConfiguration;
import com.zoho.waf.plugin.servlet.SecurityXML;
import com.zoho.waf.util.ExecutionTimer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class WAFAgentV0
{
	private static final Logger LOGGER				= Logger.getLogger( WAFAgentV0.class.getName() );

	/**
	 * Rule classes are resolved by name through Class.forName on each use, so they need only be on
	 * the class path at run time; every rule object in this class is handled as a plain Object.
	 */
	private static final String URL_RULE_CLASS		= "com.adventnet.iam.security.URLRule";
	private static final String ACTION_RULE_CLASS	= "com.adventnet.iam.security.ActionRule";

	/**
	 * Holds the instance made by the latest getInstance call; each call replaces it.
	 */
	private static WAFAgentV0 oldAgent;
	/**
	 * Class whose static initForWAFNG builds the configuration object and whose getAllURLRule
	 * returns its URL rules.
	 */
	private static String oldConfigInitializerClass = "com.adventnet.iam.security.SecurityFilterProperties";

	private WAFAgentProxy agentProxy;
	private String contextPath;
	/**
	 * Configuration object returned by initForWAFNG or passed in; null means not initialised, and
	 * it is the receiver of every getAllURLRule call.
	 */
	private Object sfpConfigInstance;
	public boolean enableSecurityXMLPush = false;
    /**
     * One JSON entry per hashed XML file, in securityFiles order; whether it is empty decides if
     * generateXMLHash and getFileHashArray hash again.
     */
    private JSONArray fileHashArray = new JSONArray();
	/**
	 * Same files keyed by hash; two files with equal hashes leave one map entry but two array
	 * entries.
	 */
	private Map<String, SecurityXML> xmlFilesAsObject = new HashMap<String, SecurityXML>();
	private List<File> securityFiles = new ArrayList<File>();
	/**
	 * Static, so the first non-null list passed to setSecurityFiles is shared by all instances;
	 * file names in it are skipped when hashing.
	 */
	private static List<String> defaultconfigFiles = null;

	/**
	 * Resolved once at class load from the user.home system property; each data file below has a
	 * .tmp sibling path in the same folder.
	 */
	public static final String HOME_DIR = System.getProperty( "user.home" )+File.separator+"appsense";
	public static final String FWRULES_FILE = HOME_DIR+File.separator+"appfirewallrules.json";
	public static final String FWRULES_TMPFILE = HOME_DIR+File.separator+"appfirewallrules.tmp";
	public static final String PROPERTY_FILE_NAME = "security-wafproperties.xml";
	public static final String PROPERTY_FILE = HOME_DIR + File.separator + PROPERTY_FILE_NAME;
	public static final String PROPERTY_TMPFILE = HOME_DIR + File.separator + "security-wafproperties.tmp";
	public static final String INVENTORY_FILE = HOME_DIR+File.separator+"inventory.json";
	public static final String INVENTORY_TMPFILE = HOME_DIR+File.separator+"inventory.tmp";
	

	public static WAFAgentV0 getInstance( WAFAgentProxy agentProxy, String contextPath, Object sfpConfigInstance )
	{
		oldAgent = new WAFAgentV0();
		oldAgent.agentProxy = agentProxy;
		oldAgent.contextPath = contextPath;
		oldAgent.sfpConfigInstance = sfpConfigInstance;
		return oldAgent;
	}

	/**
	 * Unlike the three-argument overload, this derives both context path and configuration from
	 * the filter config, and may leave them null.
	 */
	public static WAFAgentV0 getInstance(WAFAgentProxy agentProxy , FilterConfig filterConfig ) throws Exception    
	{
		oldAgent = new WAFAgentV0();
		oldAgent.agentProxy = agentProxy;
		oldAgent.initOldWAFAgent( filterConfig );
		return oldAgent;
	} 
	 
	 
	 
	 
    
	/**
	 * Only the presence of the agentv0-config-file init parameter is checked; its value is not
	 * read further. When present, the context path becomes the real path of the web application
	 * root and initForWAFNG is invoked statically, with a null receiver, on the filter config.
	 * Reflection failures propagate to the caller.
	 */
	private void initOldWAFAgent( FilterConfig filterConfig ) throws Exception
	{
		String filePath= filterConfig.getInitParameter( "agentv0-config-file" );
		if( filePath != null) {
			contextPath= filterConfig.getServletContext().getRealPath( "" );
			Class<?> oldWAFConfigClass = Class.forName( oldConfigInitializerClass );
			sfpConfigInstance =  oldWAFConfigClass.getMethod( "initForWAFNG", FilterConfig.class ).invoke( null, filterConfig );
		}
	}

	public boolean isInitialised()
	{
		if (sfpConfigInstance != null )
		{
			return true;
		}
		return false;
	}

	public Object getConfigInstance()
	{
		return sfpConfigInstance;
	}

	public String getContextPath() {
		return contextPath;
	}


	public boolean isEnableSecurityXMLPush() {
		return enableSecurityXMLPush;
	}

	public void setEnableSecurityXMLPush(boolean value) {
		this.enableSecurityXMLPush = value;
	}
	
	/**
	 * Each list is taken only by the first call that finds its target unset or empty; later lists
	 * are ignored. The secFile list is kept by reference, not copied.
	 */
	public void setSecurityFiles(List<File> secFile, List<String> configFile) {
		if(defaultconfigFiles == null) {
			defaultconfigFiles = configFile;
		}
		if(securityFiles.size() == 0) {
			securityFiles = secFile;
		}
	}
	
	/**
	 * Hashing runs only when push is enabled and nothing has been hashed yet, so a filled array is
	 * never rebuilt. If every file is a default config file, the array stays empty and the next
	 * getFileHashArray call scans again. The logged count covers all security files, skipped ones
	 * included.
	 */
	public void generateXMLHash() {
		if(securityFiles.size() > 0) {
			if(isEnableSecurityXMLPush()  && fileHashArray.length() == 0) {
				ExecutionTimer timer = ExecutionTimer.startInstance();
				for (File file : securityFiles) {
					String fileName = file.getName();
					if(!defaultconfigFiles.contains(fileName)) {					
						setxmlFilesAsObject(file);
					}
				}
				LOGGER.log( Level.WARNING, "Security xml , File Hash Array Time taken   : {0} , No of Files :  {1} ", new Object[]{ timer.getExecutionTime(), securityFiles.size() } );
			}	
		} else {
			LOGGER.log( Level.WARNING, "Unable generate security xml file hash array , No files found ");			
		}
	}

	/**
	 * Builds the descriptor from the file's name and the file, then records it both in the
	 * hash-keyed map and as a JSON array entry.
	 */
	public void setxmlFilesAsObject(File file) {
		SecurityXML xml = new SecurityXML( file.getName(), file );
		xmlFilesAsObject.put(xml.getHash(), xml);
		fileHashArray.put( xml.toJSONObject() );
	}

	/**
	 * Triggers hashing lazily; with push disabled the returned array stays empty.
	 */
	public JSONArray getFileHashArray() {
		if(fileHashArray.length() == 0) {
			generateXMLHash();
		}
		return fileHashArray;
	}

	public Map<String, SecurityXML> getXmlFilesAsObject() {
		return xmlFilesAsObject;
	}

	public void handleNotification( ConfigType configType, JSONObject data )
	{
	}
	
	/**
	 * Only action rules with a stored API are written, so rules with no match keep whatever API
	 * they already held, unlike reInitHttpAPIConfiguration. Matched APIs are collected and logged
	 * once at SEVERE when any exist. A reflection failure aborts the walk with a
	 * WAFAgentException, possibly after some rules were already updated.
	 */
	public void initHttpAPIConfiguration( WAFAppHttpAPIConfiguration httpAPIConfiguration ) throws WAFAgentException
	{
		// Construct HttpAPI with URL and Action Rule, and check whether any APIs are provided from Console configuration.
		// If yes, then set that HTTPAPI to URLRule ActionRule.appHttpAPI .
		Set<WAFAppHttpAPI> buildAPIs = new HashSet<>();
		Collection<Object> urlRules = getURLRules();
		for( Object urlRule : urlRules )
		{
			Collection<Object> actionRules = getActionRules( urlRule );
			for( Object actionRule : actionRules )
			{
				WAFAppHttpAPI buildAPI = newHttpAPI( urlRule, actionRule );
				WAFAppHttpAPI storedHttpAPI = httpAPIConfiguration.getAPI( buildAPI );
				if( storedHttpAPI != null)
				{
					setHttpAPI( actionRule, storedHttpAPI );
					buildAPIs.add( storedHttpAPI );
				}
			}
		}

		if( !buildAPIs.isEmpty() ) LOGGER.log( Level.SEVERE, "APIs are mappend to ActionRules: {0}", getLoggableFormat( buildAPIs ) );
	}
	
	/**
	 * Because every action rule is written, rules whose API is no longer in the console
	 * configuration are cleared.
	 */
	public void reInitHttpAPIConfiguration( WAFAppHttpAPIConfiguration httpAPIConfiguration ) throws WAFAgentException
	{
		// Construct HttpAPI with URL and Action Rule, look it up in the Console configuration
		// and set the result (null when not found) to URLRule ActionRule.appHttpAPI .
		Collection<Object> urlRules = getURLRules();
		for( Object urlRule : urlRules )
		{
			Collection<Object> actionRules = getActionRules( urlRule );
			for( Object actionRule : actionRules )
			{
				WAFAppHttpAPI buildAPI = newHttpAPI( urlRule, actionRule );
				WAFAppHttpAPI storedHttpAPI = httpAPIConfiguration.getAPI( buildAPI );
				setHttpAPI( actionRule, storedHttpAPI );
			}
		}
	}
	
	/**
	 * Only the first action rule whose derived API matches is updated; if none matches, nothing
	 * happens.
	 */
	void setAppAPI( WAFAppHttpAPI api ) throws WAFAgentException
	{
		Object actionRule = getActionRuleByAppAPI( api );
		if( actionRule != null ) setHttpAPI( actionRule, api );
	}

	/**
	 * Clears the API from the first matching action rule by writing null; no match is a no-op.
	 */
	void removeAppAPI( WAFAppHttpAPI api ) throws WAFAgentException
	{
		Object actionRule = getActionRuleByAppAPI( api );
		if( actionRule != null ) setHttpAPI( actionRule, null );
	}
	
	/**
	 * Rebuilds the derived API of each rule pair in turn until httpAPIAreEquals accepts one, so
	 * the cost grows with the total number of action rules.
	 */
	private Object getActionRuleByAppAPI( WAFAppHttpAPI api ) throws WAFAgentException
	{
		Collection<Object> urlRules = getURLRules();
		for( Object urlRule : urlRules )
		{
			Collection<Object> actionRules = getActionRules( urlRule );
			for( Object actionRule : actionRules )
			{
				WAFAppHttpAPI actionRuleAsAPI = newHttpAPI( urlRule, actionRule );
				if( httpAPIAreEquals( api, actionRuleAsAPI ) ) return actionRule;
			}
		}
		return null;
	}
	
	/**
	 * Compares path, method, action parameter name and value; the display name and owning app are
	 * ignored, so an API from another source matches when those four agree.
	 */
	private boolean httpAPIAreEquals( WAFAppHttpAPI from, WAFAppHttpAPI to )
	{
		if( from.getPath().equals( to.getPath() ) && from.getMethod().equals( to.getMethod() ) && from.getActionParamName().equals( to.getActionParamName() ) && from.getActionParamValue().equals( to.getActionParamValue() ) ) return true;
		return false;
	}
	
	/**
	 * Reflection failures are logged and wrapped as AGENT_V0_INITIALISATION_FAILED; the collection
	 * is returned as the configuration object gives it.
	 */
	private Collection<Object> getURLRules() throws WAFAgentException
	{
		try
		{
			Class<?> oldWAFConfigClass = Class.forName( oldConfigInitializerClass );
			return (Collection) oldWAFConfigClass.getMethod( "getAllURLRule" ).invoke( sfpConfigInstance );
		}
		catch( ReflectiveOperationException e )
		{
			LOGGER.log( Level.SEVERE, "Getting All URL Rules from SecurityFilterProperties failed with exception. Exception: {0}", e.getMessage() );
			throw new WAFAgentException( WAFAgentException.WAFAgentErrorCode.AGENT_V0_INITIALISATION_FAILED, e );
		}
	}
	
	private Collection<Object> getActionRules( Object urlRule ) throws WAFAgentException
	{
		try
		{
			Class<?> urlRuleClass = Class.forName( URL_RULE_CLASS );
			return (Collection) urlRuleClass.getMethod( "getAllActionRule" ).invoke( urlRule );
		}
		catch( ReflectiveOperationException e )
		{
			LOGGER.log( Level.SEVERE, "Getting All Action Rules from URLRule \"{0}\" failed with exception. Exception: {1}", new Object[] { urlRule, e.getMessage() } );
			throw new WAFAgentException( WAFAgentException.WAFAgentErrorCode.AGENT_V0_INITIALISATION_FAILED, e );
		}
	}
	
	/**
	 * A null storedHttpAPI is passed straight to setAppHttpAPI, which is how removal and
	 * re-initialisation clear a rule.
	 */
	private void setHttpAPI( Object actionRule, WAFAppHttpAPI storedHttpAPI ) throws WAFAgentException
	{
		try
		{
			Class<?> actionRuleClass = Class.forName( ACTION_RULE_CLASS );
			actionRuleClass.getMethod( "setAppHttpAPI", WAFAppHttpAPI.class ).invoke( actionRule, storedHttpAPI );
		}
		catch( ReflectiveOperationException e )
		{
			LOGGER.log( Level.SEVERE, "Setting HttpAPI \"{0}\" into the Action Rule \"{1}\" failed with exception. Exception: {2}", new Object[] { getLoggableFormat( storedHttpAPI ), actionRule, e.getMessage() } );
			throw new WAFAgentException( WAFAgentException.WAFAgentErrorCode.AGENT_V0_INITIALISATION_FAILED, e );
		}
	}

	/**
	 * Combines the URL rule's path and action parameter name with the action rule's method and
	 * operation value into one API key.
	 */
	private WAFAppHttpAPI newHttpAPI( Object urlRule, Object actionRule  ) throws WAFAgentException
	{
		try
		{
			Class<?> urlRuleClass = Class.forName( URL_RULE_CLASS );
			Class<?> actionRuleClass = Class.forName( ACTION_RULE_CLASS );

			String path = (String) urlRuleClass.getMethod( "getUrl" ).invoke( urlRule );
			String method = (String) actionRuleClass.getMethod( "getMethod" ).invoke( actionRule );

			String name = method + ":" + path;
			String operationParamName = (String) urlRuleClass.getMethod( "getActionParamName" ).invoke( urlRule );
			String operationParamValue = (String) actionRuleClass.getMethod( "getOperationValue" ).invoke( actionRule );
			// With no operation value, both fields get the placeholder whether or not a parameter
			// name exists, and the name stays method:path, e.g. GET and /users give "GET:/users".
			if( ( operationParamName == null && operationParamValue == null ) || ( operationParamName != null && operationParamValue == null ) )
			{
				operationParamName = "__Z_WAF_ACTION_PARAM__";
				operationParamValue = "__Z_WAF_ACTION_PARAM__";
			}
			else if( operationParamName == null )
			{
				// A value without a parameter name keeps the value under a placeholder name, e.g.
				// POST, /users and value add give "POST:/users?operationValue=add".
				operationParamName = "__Z_WAF_ACTION_PARAM__";
				name += "?operationValue=" + operationParamValue;
			}
			else name += "?" + operationParamName + "=" + operationParamValue;

			// When both are set, the name carries a query suffix, e.g. POST, /users, action and
			// add give "POST:/users?action=add"; the API is bound to the proxy's WAF app.
			WAFAppHttpAPI httpAPI = new WAFAppHttpAPI( agentProxy.getWAFApp(), name, path, method );
			httpAPI.setActionParamName( operationParamName );
			httpAPI.setActionParamValue( operationParamValue );

			return httpAPI;
		}
		catch( ReflectiveOperationException e )
		{
			LOGGER.log( Level.SEVERE, "URL Rule \"{0}\" and Action Rule \"{1}\" to HttpAPI transform failed with exception. Exception: {2}", new Object[] { urlRule, actionRule, e.getMessage() } );
			throw new WAFAgentException( WAFAgentException.WAFAgentErrorCode.AGENT_V0_INITIALISATION_FAILED, e );
		}
	}

	/**
	 * Puts each API on its own line, each prefixed by a newline, so the log message starts the
	 * list on a fresh line.
	 */
	private String getLoggableFormat( Collection<WAFAppHttpAPI> apis )
	{
		String loggable = "";
		for( WAFAppHttpAPI appHttpAPI : apis ) loggable += "\n" + getLoggableFormat( appHttpAPI );
		return loggable;
	}

	private String getLoggableFormat( WAFAppHttpAPI appHttpAPI )
	{
		String loggable = "Path : \"" + appHttpAPI.getPath() + "\" Method :\"" + appHttpAPI.getMethod() + "\"";
		// The action part is shown only when neither field is the placeholder, so a rule with only
		// an operation value logs just path and method.
		if( !"__Z_WAF_ACTION_PARAM__".equals( appHttpAPI.getActionParamName() ) && !"__Z_WAF_ACTION_PARAM__".equals( appHttpAPI.getActionParamValue() ) ) loggable += " Action : \"" + appHttpAPI.getActionParamName() + "=" + appHttpAPI.getActionParamValue() + "\"";
		return loggable;
	}
	
	

}
