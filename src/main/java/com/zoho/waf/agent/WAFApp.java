/*
 * Holds one application's runtime state for the agent: protection policies split by traffic
 * direction, API protection rules with a default fallback, default HTTP parameters, headers and
 * cookies, regexes, configurations, templates, role operations, and IP/user threat data.
 * Package-private setters install each part and getters hand it back, mostly as null-safe lookups
 * that return null or false when a part was never set. setPolicies rebuilds the ingress and egress
 * lists from the enabled policies, while setAppAPIConfiguration copies resource accesses from the
 * old HTTP APIs onto the matching new ones before swapping the configuration in. getData turns the
 * identity and each non-null part into a DataFormat tree, using the string constants below as
 * child keys.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.instrumentation.WAFJavaInstrumentation;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.WAFAppAPIConfiguration;
import com.zoho.waf.api.auth.WAFRoleFeatureOperation;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.http.WAFAppHttpAPIConfiguration;
import com.zoho.waf.api.http.WAFAppHttpAPICookie;
import com.zoho.waf.api.http.WAFAppHttpAPIParam;
import com.zoho.waf.api.http.WAFAppHttpAPIRequestHeader;
import com.zoho.waf.api.protection.HttpAPIProtectionRule;
import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.core.rule.WAFProtectionPolicy;
import com.zoho.waf.core.template.Template;
import com.zoho.waf.core.type.IP;
import com.zoho.waf.util.StringOrPatternKeyMap;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * This class is used as representation for APP
 */
public class WAFApp
{
	private static final Logger LOGGER = Logger.getLogger(WAFApp.class.getName());

	/**
	 * Keys for id and name, read by the DataFormat constructor and written back by getData, so
	 * both sides stay in step.
	 */
	private static final String APP_AUTO_ID = "APP_AUTO_ID";
	private static final String NAME = "NAME";

	/**
	 * Child keys for the data form; of these, getData writes CONFIGURATION, APP_PROTECTION, REGEX
	 * and the three DEFAULT_ keys.
	 */
	public static final String CONFIGURATION = "CONFIGURATION";
	public static final String APP_PROTECTION = "APP_PROTECTION";
	public static final String REGEX = "REGEX";
	public static final String DEFAULT_REQ_HEADER = "DEFAULT_REQ_HEADER";
	public static final String DEFAULT_PARAM = "DEFAULT_PARAM";
	public static final String DEFAULT_COOKIE = "DEFAULT_COOKIE";
	public static final String API_PROTECTION = "API_PROTECTION";
	public static final String DEFAULT_PROTECTION = "DEFAULT_PROTECTION";
	public static final String ROLE="ROLE";
	public static final String API = "APP_HTTP_API";

	public static final String POLICY = "POLICY";
	public static final String JAVA_INSTRUMENATION_CONFIG = "JAVA_INSTRUMENATION_CONFIG";

	/**
	 * getData nests the template list under TEMPLATE, and the IP group, whitelist and threat-actor
	 * lists under the keys that follow.
	 */
	public static final String TEMPLATE = "TEMPLATE";

	public static final String APP_IP_THREAT_ACTOR = "APP_IP_THREAT_ACTOR";
	public static final String APP_USER_THREAT_ACTOR = "APP_USER_THREAT_ACTOR";

	public static final String APP_WHITELIST_IP = "APP_WHITELIST_IP";
	public static final String APP_IP_GROUP = "APP_IP_GROUP";

	/**
	 * An id of -1 marks an app built by name only; getData then leaves APP_AUTO_ID out.
	 */
	private final long appAutoId;
	private final  String name;

	/**
	 * Volatile because setPolicies swaps in new collections under a lock while getters read them
	 * without one; the ingress or egress list stays null when no enabled policy of that direction
	 * exists.
	 */
	private volatile Collection<WAFProtectionPolicy> policies;
	private volatile Collection<WAFProtectionPolicy> ingressPolicies;
	private volatile Collection<WAFProtectionPolicy> egressPolicies;

	/**
	 * Two rule maps keyed by API id; getAppOrDefaultAPIProtectionRule checks the app map first and
	 * the default map second.
	 */
	private Map<String,HttpAPIProtectionRule> defaultAPIProtectionRules;
	private Map<String,HttpAPIProtectionRule> apiProtectionRules;

	private WAFAppAPIConfiguration appAPIConfiguration;

	//To resolve Http-Request, frequently used header
	private WAFAppHttpAPIRequestHeader defaultContentLengthHeader;

	/**
	 * Keyed by configuration name, which getConfiguration(String) looks up.
	 */
	private Map<String, WAFConfiguration> appConfiguration;
	
	private Collection<WAFJavaInstrumentation> javaInstrumentationConfigs;

	private Map<String, WAFRegex> appRegex;

	/**
	 * The default parameter, header and cookie maps are each searched with get by name, and each
	 * stays null until its setter runs.
	 */
	private StringOrPatternKeyMap<String, WAFAppHttpAPIParam> defaultParams;

	private StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> defaultReqHeaders;

	private StringOrPatternKeyMap<String, WAFAppHttpAPICookie> defaultCookies;

	private Map<String,WAFRoleFeatureOperation> roleFeatureOperations;

	private Map<String, Template> templates;

	private AppProtection appProtection;

	private WAFProtectionPolicy defaultProtectionPolicy;

	private WAFPortal portal;

	/**
	 * IP groups keyed by group id, as getIPGroup looks them up.
	 */
	private Map<Long, WAFIPGroup> ipGroupMap ;

	private WAFIPWhitelist ipWhiteListMap;

	private WAFIPThreatActorMap ipThreatActorMap;

	private WAFUserThreatActorMap userThreatActorMap;


	/**
	 * Reads APP_AUTO_ID through WAFCommonUtil.toLong and NAME as a string, then delegates to the
	 * id-and-name constructor.
	 */
	public WAFApp(DataFormat dataFormat)
	{
		this(WAFCommonUtil.toLong(dataFormat.get(APP_AUTO_ID)),dataFormat.getString(NAME));
	}

	WAFApp(long appAutoId, String name)
	{
		this.appAutoId=appAutoId;
		this.name=name;
	}

	/**
	 * Uses -1 as the id, so getData leaves APP_AUTO_ID out for such apps.
	 */
	WAFApp(String name)
	{
		this(-1,name);
	}

	/**
	 * Stores the policy and appends it to the ingress or egress list for its traffic type, without
	 * checking isEnabled and without adding it to the policies collection. A later setPolicies
	 * call replaces both lists, so the default survives only if it is also in the collection
	 * passed there.
	 */
	void setDefaultProtectionPolicy(WAFProtectionPolicy protectionPolicy)
	{
		defaultProtectionPolicy = protectionPolicy;
		addPolicy(protectionPolicy);
	}

	/**
	 * Builds the direction lists in locals and assigns them only after the loop, so readers of the
	 * volatile fields never see a half-filled list. Disabled policies are skipped, and a policy
	 * whose type is neither INGRESS nor EGRESS lands in neither list. For example, an enabled
	 * ingress, a disabled ingress and an enabled egress policy give an ingress list of 1, an
	 * egress list of 1 and a policies collection of 3, because policies keeps the whole input.
	 */
	synchronized void setPolicies(Collection<WAFProtectionPolicy> policies)
	{
		Collection<WAFProtectionPolicy> ingress=null;
		Collection<WAFProtectionPolicy> egress=null;
		for(WAFProtectionPolicy wafPolicy:policies)
		{
			if(!wafPolicy.isEnabled())
			{
				continue;
			}
			if(wafPolicy.getTrafficType()==WAFProtectionPolicy.TRAFFIC.INGRESS)
			{
				if(ingress==null)
				{
					ingress=new ArrayList<WAFProtectionPolicy>();
				}
				ingress.add(wafPolicy);
			}
			else if(wafPolicy.getTrafficType()==WAFProtectionPolicy.TRAFFIC.EGRESS)
			{
				if(egress==null)
				{
					egress=new ArrayList<WAFProtectionPolicy>();
				}
				egress.add(wafPolicy);
			}
		}
		// A direction with no enabled policy is published as null, not as an empty list, so
		// callers of getIngressPolicies and getEgressPolicies must handle null.
		this.policies=policies;
		this.ingressPolicies=ingress;
		this.egressPolicies=egress;
	}

	/**
	 * Appends in place to the current list, creating it on first use; a type other than INGRESS or
	 * EGRESS is ignored.
	 */
	private void addPolicy(WAFProtectionPolicy wafPolicy)
	{
		if(wafPolicy.getTrafficType()==WAFProtectionPolicy.TRAFFIC.INGRESS)
		{
			if(this.ingressPolicies==null)
			{
				this.ingressPolicies=new ArrayList<WAFProtectionPolicy>();
			}
			this.ingressPolicies.add(wafPolicy);
		}
		else if(wafPolicy.getTrafficType()==WAFProtectionPolicy.TRAFFIC.EGRESS)
		{
			if(this.egressPolicies==null)
			{
				this.egressPolicies=new ArrayList<WAFProtectionPolicy>();
			}
			this.egressPolicies.add(wafPolicy);
		}
	}

	public long getAppAutoId()
	{
		return appAutoId;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * True only when the name is exactly "WAF", case included; a null name gives false.
	 */
	public boolean isStandalone()
	{
		return "WAF".equals(getName());
	}

	public Collection<WAFProtectionPolicy> getIngressPolicies()
	{
		return this.ingressPolicies;
	}

	public Collection<WAFProtectionPolicy> getEgressPolicies()
	{
		return this.egressPolicies;
	}

	WAFProtectionPolicy getDefaultProtectionPolicy()
	{
		return this.defaultProtectionPolicy;
	}

	Collection<WAFProtectionPolicy> getPolicies()
	{
		return this.policies;
	}

	/**
	 * Returns null both when no configuration map is set and when the name is absent from it.
	 */
	public WAFConfiguration getConfiguration(String configName)
	{
		return appConfiguration != null ? appConfiguration.get(configName) : null;
	}

	void setConfiguration(Map<String, WAFConfiguration> appConfiguration) 
	{
		this.appConfiguration = appConfiguration;
	}

	Map<String, WAFConfiguration> getConfiguration() 
	{
		return appConfiguration;
	}


	public WAFAppAPIConfiguration getAppAPIConfiguration()
	{
		return appAPIConfiguration;
	}

	/**
	 * Synchronized so that two replacements in a row each copy from the configuration actually in
	 * place. Each protocol key of the old configuration goes through PROTOCOL.valueOf, which
	 * throws IllegalArgumentException for a name the enum lacks. Only the HTTP entry is carried
	 * over, and nothing is copied when the new configuration has no HTTP part.
	 */
	synchronized void setAppAPIConfiguration(WAFAppAPIConfiguration appAPIConfiguration)
	{
		if(this.getAppAPIConfiguration()!=null)
		{
			WAFAppAPIConfiguration oldApiConfiguration=this.getAppAPIConfiguration();
			for(Map.Entry<String,WAFAppAPIConfiguration> oldConfigEntry : oldApiConfiguration.getProtocolConfiguration().entrySet())
			{
				APIDefinition.PROTOCOL protocol=APIDefinition.PROTOCOL.valueOf(oldConfigEntry.getKey());
				if(protocol == APIDefinition.PROTOCOL.HTTP)
				{
					WAFAppAPIConfiguration oldConfig = oldConfigEntry.getValue();
					// The new HTTP protocol configuration is cast to WAFAppHttpAPIConfiguration,
					// so getAPI can match APIs of that type.
					WAFAppHttpAPIConfiguration httpConfig = (WAFAppHttpAPIConfiguration)appAPIConfiguration.getProtocolConfiguration(protocol);
					if(httpConfig != null)
					{
						// Carry the resource accesses of the old HTTP APIs over to the matching new ones
						for(WAFAppAPI oldAppAPI : oldConfig.getConfigurations())
						{
							// An old API with no match in the new configuration is dropped, and
							// its resource accesses go with it.
							WAFAppAPI appAPI = httpConfig.getAPI((WAFAppHttpAPI)oldAppAPI);
							if(appAPI!=null)
							{
								appAPI.setDBResourceAccesses(oldAppAPI.getDBResourceAccesses());
								appAPI.setDiskFileResourceAccesses(oldAppAPI.getDiskFileResourceAccesses());
								appAPI.setAppAPIResourceAccesses(oldAppAPI.getAppAPIResourceAccesses());
							}
						}
					}
				}
			}
		}
		// Assigned only after the copy, so a reader never gets the new configuration before its
		// accesses are filled in.
		this.appAPIConfiguration = appAPIConfiguration;
	}
	
	
	synchronized void setInstrumentationConfig(Collection<WAFJavaInstrumentation> javaInstrumentations) 
	{
		this.javaInstrumentationConfigs = javaInstrumentations;
	}
	
	public Collection<WAFJavaInstrumentation> getJavaInstrumentationConfigs() 
	{
		return this.javaInstrumentationConfigs;
	}
	
	Map<String, WAFRegex> getAppRegex()
	{
		return appRegex;
	}

	/**
	 * Returns the compiled pattern of the named regex, or null when no regex map is set or the
	 * name is unknown.
	 */
	Pattern getAppRegex(String regexName)
	{
		return appRegex!=null && appRegex.get(regexName)!=null ?appRegex.get(regexName).getCompiledPattern() : null;
	}

	void setAppRegex(Map<String, WAFRegex> appRegex)
	{
		this.appRegex = appRegex;
	}

	public WAFAppHttpAPIParam getDefaultParameter(String param)
	{
		if(defaultParams != null)
		{
			return defaultParams.get(param);
		}
		return null;
	}

	WAFAppHttpAPIRequestHeader getDefaultRequestHeader(String header)
	{
		if(defaultReqHeaders!=null)
		{
			return defaultReqHeaders.get(header);
		}
		return null;
	}

	/**
	 * A null or empty map is ignored and the previous headers stay in place, so this setter cannot
	 * clear them. A non-empty map also refreshes the cached content-length header.
	 */
	void setDefaultRequestHeaders(StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> defaultReqHeaders)
	{
		if(defaultReqHeaders != null && !defaultReqHeaders.isEmpty())
		{
			this.defaultReqHeaders = defaultReqHeaders;
			// Looked up once with the lowercase key and kept, so getDefaultContentLengthHeader can
			// return it without searching the map again.
			this.defaultContentLengthHeader = defaultReqHeaders.get("content-length");
		}
	}

	StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> getDefaultRequestHeaders()
	{
		return this.defaultReqHeaders;
	}

	void setDefaultParams(StringOrPatternKeyMap<String, WAFAppHttpAPIParam> params)
	{
		this.defaultParams = params;
	}
	StringOrPatternKeyMap<String, WAFAppHttpAPIParam> getDefaultParams()
	{
		return this.defaultParams;
	}


	WAFAppHttpAPICookie getDefaultCookie(String cookieName)
	{
		if(defaultCookies!=null)
		{
			return defaultCookies.get(cookieName);
		}

		return null;
	}

	StringOrPatternKeyMap<String, WAFAppHttpAPICookie> getDefaultCookieMap()
	{
		return this.defaultCookies;
	}

	void setDefaultCookies(StringOrPatternKeyMap<String, WAFAppHttpAPICookie> cookies)
	{
		this.defaultCookies=cookies;
	}


	/**
	 * App-specific rules win over defaults. For example, if apiId "a1" is only in the default map,
	 * the app lookup yields null and the default rule is returned; if it is in both maps, the app
	 * rule is returned.
	 */
	public HttpAPIProtectionRule getAppOrDefaultAPIProtectionRule(String apiId)
	{
		HttpAPIProtectionRule apiProtection=null;
		if(apiProtectionRules!=null)
		{
			apiProtection=apiProtectionRules.get(apiId);
		}
		if(apiProtection==null && defaultAPIProtectionRules!=null)
		{
			return defaultAPIProtectionRules.get(apiId);
		}
		return apiProtection;
	}
	
	/**
	 * Reads only the app-specific rules, with no fallback to the defaults; setAPIProtectionRule
	 * must have run before this is called.
	 */
	public HttpAPIProtectionRule getAppAPIProtectionRule(String apiId)
	{
		return apiProtectionRules.get(apiId);
	}

	public void setDefaultAPIProtectionRules(Map<String, HttpAPIProtectionRule> apiProtection)
	{
		defaultAPIProtectionRules=apiProtection;
	}

	void setAPIProtectionRule(Map<String, HttpAPIProtectionRule> apiProtectionRules)
	{
		this.apiProtectionRules=apiProtectionRules;
	}
	
	Map<String, HttpAPIProtectionRule> getAPIProtectionRules()
	{
		return this.apiProtectionRules;
	}

	WAFAppHttpAPIRequestHeader getDefaultContentLengthHeader()
	{
		return defaultContentLengthHeader;
	}

	/**
	 * A null argument is ignored, so the current protection stays in place.
	 */
	void setAppProtection(AppProtection appProtection)
	{
		if(appProtection != null)
		{
			this.appProtection = appProtection;
		}
	}

	public AppProtection getAppProtection()
	{
		return this.appProtection;
	}

	void setRoleFeatureOperations(Map<String,WAFRoleFeatureOperation> featuerOpMap)
	{
		this.roleFeatureOperations = featuerOpMap;
	}


	public Map<String,WAFRoleFeatureOperation> getRoleFeatureOperation()
	{
		return roleFeatureOperations;
	}

	void setTemplates(Map<String, Template> templates)
	{
		this.templates = templates;
	}

	public Template getTemplate(String templateName)
	{
		if(templates != null)
		{
			return templates.get(templateName);
		}

		return null;
	}

	public Map<String, Template> getTemplates() 
	{
		return templates;
	}

	void setWAFPortal(WAFPortal portal)
	{
		this.portal = portal;
	}

	public WAFPortal getWAFPortal()
	{
		return this.portal;
	}

	Map<Long, WAFIPGroup> getAppIPGroupMap()
	{
		return this.ipGroupMap;
	}

	WAFIPWhitelist getAppIPWhiteListMap()
	{
		return this.ipWhiteListMap;
	}

	WAFIPThreatActorMap getAppIPThreatActorMap() 
	{
		return this.ipThreatActorMap;
	}

	WAFUserThreatActorMap getAppUserThreatActorMap() 
	{
		return this.userThreatActorMap;
	}

	void setAppIPGroupMap(Map<Long, WAFIPGroup> ipGroupMap)
	{
		this.ipGroupMap = ipGroupMap;
	}

	void setAppIPWhiteListMap(WAFIPWhitelist ipWhiteListMap)
	{
		this.ipWhiteListMap = ipWhiteListMap;
	}

	void setAppIPThreatActorMap(WAFIPThreatActorMap ipThreatActorMap)
	{
		this.ipThreatActorMap = ipThreatActorMap;
	}

	void setAppUserThreatActorMap(WAFUserThreatActorMap userThreatActorMap) 
	{
		this.userThreatActorMap = userThreatActorMap;
	}

	/**
	 * Returns false when no whitelist has been set.
	 */
	boolean isWhitelistIP(IP clientIP)
	{
		return this.ipWhiteListMap != null ? this.ipWhiteListMap.contains(clientIP) : false;
	}

	/**
	 * Each of these threat and group lookups returns null when its map was never set.
	 */
	WAFIPThreatActor getIPThreatActor(IP ip)
	{
		return this.ipThreatActorMap != null ? this.ipThreatActorMap.getIPThreatActor(ip) : null;
	}

	WAFUserThreatActor getUserThreatActor(long zuID)
	{
		return this.userThreatActorMap != null ? this.userThreatActorMap.getUserThreatActor(zuID) : null;
	}

	WAFIPGroup getIPGroup(long ipGrpId)
	{
		return this.ipGroupMap != null ? this.ipGroupMap.get(ipGrpId) : null;
	}

	/**
	 * True only when the whitelist object exists and its inner map is non-null and non-empty.
	 */
	public boolean isWhitelistIPAvailable()
	{
		return (this.ipWhiteListMap  != null && this.ipWhiteListMap.getWhitelistIPMap() != null && !this.ipWhiteListMap.getWhitelistIPMap().isEmpty()) ;
	}

	/**
	 * Sections are written in a fixed order, and each only when its field is non-null. A set but
	 * empty map still yields an empty child collection under its key.
	 */
	public DataFormat getData(FormatFactory format)
	{
		DataFormat data = format.newInstance();
		if(appAutoId != -1)
		{
			data.put(APP_AUTO_ID, appAutoId);
		}
		data.put(NAME, name);

		if(this.appConfiguration != null)
		{
			// Each collection is sized to its source map, since every entry adds exactly one
			// child.
			Collection<DataFormat> configurationDataCollection = new ArrayList<DataFormat>(this.appConfiguration.size());
			for(WAFConfiguration appConfiguration : this.appConfiguration.values())
			{
				DataFormat configurationData = appConfiguration.getData(format);
				configurationDataCollection.add(configurationData);
			}
			data.putChildViaFormat(CONFIGURATION, configurationDataCollection);
		}

		if(this.appProtection != null)
		{
			data.putChildViaFormat(APP_PROTECTION, this.appProtection.getData(format));
		}

		if(this.appRegex != null)
		{
			Collection<DataFormat> appRegexDataCollection = new ArrayList<DataFormat>(this.appRegex.size());
			for(WAFRegex regex : this.appRegex.values())
			{
				DataFormat regexData = regex.getData(format);
				appRegexDataCollection.add(regexData);
			}
			data.putChildViaFormat(REGEX, appRegexDataCollection);
		}

		if(defaultReqHeaders != null)
		{
			Collection<DataFormat> defaultReqHeaderDataCollection = new ArrayList<DataFormat>(this.defaultReqHeaders.size());
			for(WAFAppHttpAPIRequestHeader requestHeader : this.defaultReqHeaders.values())
			{
				DataFormat reqHeaderData = requestHeader.getData(format);
				defaultReqHeaderDataCollection.add(reqHeaderData);
			}
			data.putChildViaFormat(DEFAULT_REQ_HEADER, defaultReqHeaderDataCollection);
		}
		
		if(defaultParams != null)
		{
			Collection<DataFormat> defaultParamDataCollection = new ArrayList<DataFormat>(this.defaultParams.size());
			for(WAFAppHttpAPIParam param : this.defaultParams.values())
			{
				DataFormat paramData = param.getData(format);
				defaultParamDataCollection.add(paramData);
			}
			data.putChildViaFormat(DEFAULT_PARAM, defaultParamDataCollection);
		}
		
		if(defaultCookies != null)
		{
			Collection<DataFormat> defaultCookieCollection = new ArrayList<DataFormat>(this.defaultCookies.size());
			for(WAFAppHttpAPICookie defaultCookie : this.defaultCookies.values())
			{
				DataFormat cookieData = defaultCookie.getData(format);
				defaultCookieCollection.add(cookieData);
			}
			data.putChildViaFormat(DEFAULT_COOKIE, defaultCookieCollection);
		}

		if(this.templates != null)
		{
			Collection<DataFormat> templatesData = new ArrayList<DataFormat>(this.templates.size());
			for(Template template : this.templates.values())
			{
				templatesData.add(template.getData(format));
			}
			data.putChildViaFormat(TEMPLATE, templatesData);
		}
		
		if(ipGroupMap != null)
		{
			Collection<DataFormat> appIPGroup = new ArrayList<DataFormat>();
			for(WAFIPGroup ipGroup : this.ipGroupMap.values())
			{
				appIPGroup.add(ipGroup.getData(format));
			}
			data.putChildViaFormat(APP_IP_GROUP, appIPGroup);
		}

		if(ipWhiteListMap != null)
		{
			Collection<DataFormat> appWhitelistIPs = new ArrayList<DataFormat>();
			// The whitelist, IP threat-actor and user threat-actor sections serialize the values
			// of each object's inner map, not the object itself.
			for(WAFWhitelistIP whitelistIP : this.ipWhiteListMap.getWhitelistIPMap().values())
			{
				appWhitelistIPs.add(whitelistIP.getData(format));
			}
			data.putChildViaFormat(APP_WHITELIST_IP, appWhitelistIPs);
		}

		if(ipThreatActorMap != null)
		{
			Collection<DataFormat> appIPThreatActors = new ArrayList<DataFormat>();
			for(WAFIPThreatActor ipThreatActor : this.ipThreatActorMap.getIPThreatActorMap().values())
			{
				appIPThreatActors.add(ipThreatActor.getData(format));
			}
			data.putChildViaFormat(APP_IP_THREAT_ACTOR, appIPThreatActors);
		}

		if(userThreatActorMap != null)
		{
			Collection<DataFormat> appUserThreatActors = new ArrayList<DataFormat>();
			for(WAFUserThreatActor userThreatActor : this.userThreatActorMap.getUserThreatActorMap().values())
			{
				appUserThreatActors.add(userThreatActor.getData(format));
			}
			data.putChildViaFormat(APP_USER_THREAT_ACTOR, appUserThreatActors);
		}
		return data;
	}
}
