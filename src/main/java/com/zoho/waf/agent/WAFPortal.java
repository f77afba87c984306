/*
 * Holds one portal's settings: named configurations, named regexes, PII categories, IP groups, an
 * IP whitelist, and IP and user threat-actor maps. They are built from a DataFormat record by the
 * constructor and written back by getData under the same section keys. Every section is null when
 * its data is absent, and each lookup method then returns null or false. Package-private getters
 * hand out the live objects and setters replace a whole section at once.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.core.type.IP;
import com.zoho.waf.pii.PIICategory;
import com.zoho.waf.pii.PIIException;
import com.zoho.waf.pii.PIIType;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class WAFPortal
{
    /**
     * Keys of the child sections in the serialized portal record, shared by the constructor and
     * getData.
     */
    public static final String PORTAL_ID = "PORTAL_ID";
    public static final String CONFIGURATION = "CONFIGURATION";
    private static final String REGEX = "REGEX";
    public static final String PIICATEGORY = "PIICATEGORY";
    public static final String PORTAL_IP_CONFIGURATION = "PORTAL_IP_CONFIGURATION";
    public static final String PORTALFIREWALL_IP_CONFIGURATION = "PORTAL_FIREWALL_IP_CONFIGURATION";
    public static final String PORTAL_IP_THREAT_ACTOR = "PORTAL_IP_THREAT_ACTOR";
    public static final String PORTAL_WHITELIST_IP = "PORTAL_WHITELIST_IP";
    public static final String PORTAL_IP_GROUP = "PORTAL_IP_GROUP";
    public static final String PORTAL_USER_THREAT_ACTOR = "PORTAL_USER_THREAT_ACTOR";
    private String portalID;
    /**
     * Keyed by configuration name; a later record with the same name replaces an earlier one.
     */
    private Map<String, WAFConfiguration> portalConfiguration;
    /**
     * Keyed by regex name; each value keeps its pattern already compiled.
     */
    private Map<String, WAFRegex> portalRegex;
    private List<PIICategory> piiCategories;
    /**
     * Keyed by group ID and passed to the whitelist and IP threat-actor map when they are built;
     * the whitelist keeps the group objects it resolved, so replacing this map does not change
     * whitelist matching until the whitelist is rebuilt with the new map.
     */
    private Map<Long, WAFIPGroup> ipGroupMap;
    private WAFIPWhitelist ipWhiteListMap;
    private WAFIPThreatActorMap ipThreatActorMap;
    private WAFUserThreatActorMap userThreatActorMap;
    
    /**
     * Leaves every section null, so all lookups return null or false until setters fill them.
     */
    public WAFPortal(String id)
    {
    	this.portalID = id;
    }

    /**
     * Sections are read in a fixed order: IP groups come before the whitelist and IP threat-actor
     * map because both receive ipGroupMap while they are being built, and a whitelist reference to
     * a group that is not yet loaded fails construction.
     */
    public WAFPortal(DataFormat data) throws WAFAgentException
    {
        //Initializing portal id
        this.portalID = data.getString(PORTAL_ID);
        //Initializing configuration if present
        initPortalConfiguration(data.getAllChildAsFormat(CONFIGURATION));
        //Initializing regex if present
        initPortalRegex(data.getAllChildAsFormat(REGEX));
        // Unlike the other sections, a present but empty PII collection still yields an empty list
        // rather than null, and getData then writes an empty PIICATEGORY section.
        initPIICategories(data.getAllChildAsFormat(PIICATEGORY));
        // Initializinng IP GROUP if present
        initPortalIPGroup(data.getAllChildAsFormat(PORTAL_IP_GROUP));
        // Initializinng WHITELIST IP if present
        initPortalWhitelistIP(data.getAllChildAsFormat(PORTAL_WHITELIST_IP));
        // Initializinng IP THREAT ACTOR  if present
        initPortalIPThreatActor(data.getAllChildAsFormat(PORTAL_IP_THREAT_ACTOR));
        // Initializinng USER THREAT ACTORS  if present
        initPortalUserThreatActor(data.getAllChildAsFormat(PORTAL_USER_THREAT_ACTOR));
    }

    /**
     * This method initialize the portal configuration
     */
    private void initPortalConfiguration(Collection<DataFormat> portalConfig)
    {
        // A null or empty collection leaves the field null, so getData omits the section.
        if(portalConfig != null && !portalConfig.isEmpty())
        {
            portalConfiguration = new HashMap<String, WAFConfiguration>();
            for(DataFormat confRO : portalConfig)
            {
                WAFConfiguration config = new WAFConfiguration(confRO);
                portalConfiguration.put(config.getName(), config);
            }
        }
    }

    /**
     * This method initialize the portal regex
     */
    private void initPortalRegex(Collection<DataFormat> portalRegex)
    {
        if(portalRegex != null && !portalRegex.isEmpty())
        {
            this.portalRegex = new HashMap<String, WAFRegex>();
            for(DataFormat regexRO : portalRegex)
            {
                WAFRegex regex = new WAFRegex(regexRO);
                this.portalRegex.put(regex.getName(), regex);
            }
        }
    }

    /**
     * A PIIException from any category aborts the whole constructor with
     * PII_TYPES_INITIALIZATION_FAILED wrapping the cause.
     */
    private void initPIICategories(Collection<DataFormat> piiCategoriesData) throws WAFAgentException
    {
        if(piiCategoriesData != null)
        {
            piiCategories = new ArrayList<>();
            for (DataFormat piiCategoryData : piiCategoriesData)
            {
                try
                {
                    piiCategories.add(new PIICategory(piiCategoryData));
                }
                catch (PIIException e)
                {
                    throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.PII_TYPES_INITIALIZATION_FAILED, e);
                }
            }
        }
    }
    
    //Initialize method for IPGroup
    private void initPortalIPGroup(Collection<DataFormat> ipGroup)
	{
		if(ipGroup != null && !ipGroup.isEmpty())
		{
			for(DataFormat ipGroupData : ipGroup)
			{
				WAFIPGroup ipGroupObj = new WAFIPGroup(ipGroupData);
				
				// Created lazily inside the loop, so a non-empty collection always yields a map
				// and an empty one leaves it null.
				if( ipGroupMap == null )
				{
					ipGroupMap = new HashMap<>();
				}
				
				// A later group with the same ID replaces the earlier one.
				ipGroupMap.put(ipGroupObj.getIPGroupID(), ipGroupObj);
			}
		}
	}
	
	//Initialize method for IPWhitelist
    private void initPortalWhitelistIP(Collection<DataFormat> whitelistIPConfig) throws WAFAgentException
	{
		if(whitelistIPConfig != null && !whitelistIPConfig.isEmpty())
		{
			// ipGroupMap may still be null here when the record has no groups; any active
			// reference entry then makes init throw WHITELIST_IP_ADD_FAILED.
			ipWhiteListMap = new WAFIPWhitelist();
			ipWhiteListMap.init(whitelistIPConfig, ipGroupMap);
		}
	}
	
	//Initialize method for IP ThreatActor map
    private void initPortalIPThreatActor(Collection<DataFormat> ipThreatActorConfig) throws WAFAgentException
	{
		if(ipThreatActorConfig != null && !ipThreatActorConfig.isEmpty())
		{
			ipThreatActorMap = new WAFIPThreatActorMap();
			ipThreatActorMap.init(ipThreatActorConfig, ipGroupMap);
		}
	}
	
	//Initialize method for User ThreatActor map
    private void initPortalUserThreatActor(Collection<DataFormat> userThreatActorConfig) throws WAFAgentException
	{
		if(userThreatActorConfig != null && !userThreatActorConfig.isEmpty())
		{
			userThreatActorMap = new WAFUserThreatActorMap();
			// User threat actors are keyed by user ID and need no group map.
			userThreatActorMap.init(userThreatActorConfig);
		}
	}

    /**
     * This method used to getting portal id
     */
    public String getPortalID()
    {
        return portalID;
    }

    /**
     * This method used to get the portal configuration
     */
    Map<String, WAFConfiguration> getConfiguration()
    {
        // Returns the live map, which may be null.
        return portalConfiguration;
    }

    /**
     * This method used to get the portal configurvation for request
     */
    WAFConfiguration getConfiguration(String configName)
    {
        // Null-safe lookup: no configuration section means null for every name.
        return (portalConfiguration != null)? portalConfiguration.get(configName): null;
    }
    
    /**
     * This method used to update the regex
     */
    void setPortalRegex(Map<String, WAFRegex> portalRegex)
    {
    	this.portalRegex = portalRegex;
    }

    /**
     * This method used to get the regex for portal
     */
    Pattern getPortalRegex(String regexName)
    {
    	// Returns the pattern compiled when the WAFRegex was built; null when there is no regex
    	// section or the name is unknown.
    	if(portalRegex != null && portalRegex.get(regexName)!= null)
    	{
    		return portalRegex.get(regexName).getCompiledPattern();
    	}
        return null;
    }
    
    Map<Long, WAFIPGroup> getPortalIPGroupMap()
    {
    	return ipGroupMap;
    }
    
    WAFIPWhitelist getPortalIPWhiteListMap()
    {
    	return ipWhiteListMap;
    }
    
    WAFIPThreatActorMap getPortalIPThreatActorMap()
    {
    	return ipThreatActorMap;
    }
    
    WAFUserThreatActorMap getPortalUserThreatActorMap()
    {
    	return userThreatActorMap;
    }
    
    /**
     * This method used to update the ip group for portal
     */
    void setPortalIPGroupMap( Map<Long, WAFIPGroup> ipGroupMap )
    {
    	// Replaces the reference only; the whitelist and threat-actor map keep whatever groups
    	// they were built with.
    	this.ipGroupMap = ipGroupMap;
    }
    
    /**
     * This method used to update the ip whitelist for portal
     */
    void setPortalIPWhiteListMap( WAFIPWhitelist ipWhiteListMap )
    {
    	this.ipWhiteListMap = ipWhiteListMap;
    }
    
    /**
     * This method used to update the ip threatactor for portal
     */
    void setPortalIPThreatActorMap( WAFIPThreatActorMap ipThreatActorMap )
    {
    	this.ipThreatActorMap = ipThreatActorMap;
    }
    
    /**
     * This method used to update the user threatactor for portal
     */
    void setPortalUserThreatActorMap( WAFUserThreatActorMap userThreatActorMap )
    {
    	this.userThreatActorMap = userThreatActorMap;
    }
    
    /**
     * This method used to check whether the whitelist ip contains for portal
     */
    public boolean isWhitelistIPAvailable()
    {
    	// True as soon as any entry is stored, including inactive ones that never match, so a true
    	// result does not mean isWhitelistIP can return true.
    	return ipWhiteListMap != null && ipWhiteListMap.getWhitelistIPMap() != null && !ipWhiteListMap.getWhitelistIPMap().isEmpty();
    }
    
    /**
     * This method used to get the ip is present in whitelist ip
     */
    boolean isWhitelistIP( IP remoteIP )
    {
    	// A portal without a whitelist treats every IP as not whitelisted.
    	if(ipWhiteListMap != null)
    	{
    		return ipWhiteListMap.contains( remoteIP );
    	}
    	return false;
    }
    
    /**
     * This method used to get the ip Threat Actor
     */
    WAFIPThreatActor getIPThreatActor( IP remoteIP)
    {
    	if(ipThreatActorMap != null)
    	{
    		return ipThreatActorMap.getIPThreatActor( remoteIP);
    	}
    	return null;
    }

    /**
     * This method used to get the user Threat Actor
     */
    WAFUserThreatActor getUserThreatActor( long userID)
    {
    	if(userThreatActorMap != null)
    	{
    		return userThreatActorMap.getUserThreatActor( userID);
    	}
    	return null;
    }

    /**
     * This method used to get ip group
     */
    WAFIPGroup getIPGroup( long groupId )
    {
    	if( ipGroupMap != null )
    	{
    		return ipGroupMap.get( groupId );
    	}
    	return null;
    }
    
    /**
     * This method used to get whether the portal has a group
     */
    public boolean hasGroup( long groupID )
    {
    	if( ipGroupMap != null )
    	{
    		return ipGroupMap.containsKey( groupID );
    	}
    	return false;
    }

    List<PIICategory> getPIICategories()
    {
        return piiCategories;
    }

    /**
     * Categories are searched in list order and the first one holding the name wins; null when
     * none holds it or no PII section was loaded.
     */
    public PIIType getPIIType(String piiTypeName)
    {
        if(piiCategories != null)
        {
            for (PIICategory piiCategory : piiCategories)
            {
                PIIType piiType = (PIIType) piiCategory.getPIITypes().get(piiTypeName);
                if(piiType != null)
                {
                    return piiType;
                }
            }
        }
        return null;
    }

    /**
     * This method used to update the portal configuration
     */
    void setConfiguration(Map<String,WAFConfiguration> portalConfiguration)
    {
        this.portalConfiguration = portalConfiguration;
    }

    /**
     * Writes only sections that are non-null, so a portal built from a record without a section
     * serializes without it too.
     */
    public DataFormat getData(FormatFactory format)
    {
        DataFormat data = format.newInstance();
        if (portalID != null)
        {
            data.put(PORTAL_ID, portalID);
        }
        if (portalConfiguration != null)
        {
            // Presized to the map size since every configuration yields exactly one record.
            Collection<DataFormat> configurationDataCollection = new ArrayList<>(portalConfiguration.size());
            for (WAFConfiguration appConfiguration : portalConfiguration.values())
            {
                DataFormat configurationData = appConfiguration.getData(format);
                configurationDataCollection.add(configurationData);
            }
            data.putChildViaFormat(CONFIGURATION, configurationDataCollection);
        }
        if (portalRegex != null)
        {
            Collection<DataFormat> appRegexDataCollection = new ArrayList<>(portalRegex.size());
            for (WAFRegex regex : portalRegex.values())
            {
                DataFormat regexData = regex.getData(format);
                appRegexDataCollection.add(regexData);
            }
            data.putChildViaFormat(REGEX, appRegexDataCollection);
        }
        if (piiCategories != null)
        {
            Collection<DataFormat> piiCategoriesData = new ArrayList<>();
            for (PIICategory piiCategory : piiCategories)
            {
                piiCategoriesData.add(piiCategory.getData(format));
            }
            data.putChildViaFormat(PIICATEGORY, piiCategoriesData);
        }
	    if (ipGroupMap != null)
	    {
		    Collection<DataFormat> portalIPGroup = new ArrayList<>();

		    for (WAFIPGroup ipGroup : ipGroupMap.values())
		    {
			    portalIPGroup.add(ipGroup.getData(format));
		    }

		    data.putChildViaFormat(PORTAL_IP_GROUP, portalIPGroup);
	    }
	    // A whitelist with no stored entries still writes an empty PORTAL_WHITELIST_IP collection
	    // instead of omitting the key.
	    if (ipWhiteListMap != null)
	    {
		    Collection<DataFormat> portalWhitelistIPs = new ArrayList<>();

		    // the whitelist map becomes null once its last entry is removed
		    if (ipWhiteListMap.getWhitelistIPMap() != null)
		    {
			    for (WAFWhitelistIP whitelistIP : ipWhiteListMap.getWhitelistIPMap().values())
			    {
				    portalWhitelistIPs.add(whitelistIP.getData(format));
			    }
		    }

		    data.putChildViaFormat(PORTAL_WHITELIST_IP, portalWhitelistIPs);
	    }
	    if (ipThreatActorMap != null)
	    {
		    Collection<DataFormat> portalIPThreatActors = new ArrayList<>();

		    // Every IP threat actor held by the map is written, in the map's iteration order.
		    for (WAFIPThreatActor ipThreatActor : ipThreatActorMap.getIPThreatActorMap().values())
		    {
			    portalIPThreatActors.add(ipThreatActor.getData(format));
		    }

		    data.putChildViaFormat(PORTAL_IP_THREAT_ACTOR, portalIPThreatActors);
	    }
		if (userThreatActorMap != null)
		{
			Collection<DataFormat> portalUserThreatActors = new ArrayList<>();

			// User threat actors are written the same way, one record per entry.
			for (WAFUserThreatActor userThreatActor : userThreatActorMap.getUserThreatActorMap().values())
			{
				portalUserThreatActors.add(userThreatActor.getData(format));
			}

			data.putChildViaFormat(PORTAL_USER_THREAT_ACTOR, portalUserThreatActors);
		}
        return data;
    }
    
}
