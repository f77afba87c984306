/*
 * Indexes IP threat actors for lookup by address. ipMap keeps every actor by threat id. Active
 * actors go either into ips, mapping threat id to address, or into referencesMap, mapping threat
 * id to the IP group they point at. contains and getIPThreatActor check direct addresses first,
 * then each referenced group. update and remove edit ipMap and then rebuild both indexes, so they
 * need the current group map to resolve references again.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.core.type.IP;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFIPThreatActorMap
{
	private static final Logger LOGGER = Logger.getLogger(WAFIPThreatActorMap.class.getName());
	
	/**
	 * Every actor added, active or not, keyed by threat id; getData writes all of them.
	 */
	private Map<Long, WAFIPThreatActor> ipMap;
	
	/**
	 * Keyed by threat id rather than by address, so address lookups scan the values.
	 */
	private Map<Long, Long> ips;
	
	private Map<Long, WAFIPGroup> referencesMap;
	
	/**
	 * Stops at the first actor whose group cannot be found; the actors before it stay added.
	 */
	public void init(Collection<DataFormat> data, Map<Long, WAFIPGroup> ipGroupMap) throws WAFAgentException
	{
		for(DataFormat ipThreatActorData : data)
		{
			WAFIPThreatActor ipThreatActor = new WAFIPThreatActor(ipThreatActorData);
			add(ipThreatActor , ipGroupMap);
		}
		
	}
	
	/**
	 * Clears all three maps and re-adds each stored actor; if a reference no longer resolves, the
	 * exception leaves the actors after it out of the rebuilt maps.
	 */
	private void init(Map<Long, WAFIPGroup> ipGroupMap) throws WAFAgentException
	{
		if(ipMap != null)
		{
			Map<Long, WAFIPThreatActor> storedIPMap = ipMap;
			ipMap = null;
			ips = null;
			referencesMap = null;
			for(Map.Entry<Long, WAFIPThreatActor> ipThreatActorEntry : storedIPMap.entrySet())
			{
				WAFIPThreatActor ipThreatActor  = ipThreatActorEntry.getValue();
				add(ipThreatActor , ipGroupMap);
			}
		}
	}
	
	public void add(WAFIPThreatActor ip, Map<Long, WAFIPGroup> ipGroupMap) throws WAFAgentException
	{
		if(ipMap == null)
		{
			ipMap = new HashMap<Long, WAFIPThreatActor>();
		}
		// The actor is stored before its reference is checked, so a failed group lookup below
		// still leaves it in ipMap.
		ipMap.put(ip.getThreatId(), ip);
		// Inactive actors are stored but left out of both indexes.
		if(ip.getStatus())
		{
			if(ip.isReference())
			{
				addToReference(ip, ipGroupMap);
			}
			else
			{
				addToMap(ip);
			}
		}
	}
	
	private void addToMap(WAFIPThreatActor ip)
	{
		if(ips == null)
		{
			ips = new HashMap<Long, Long>();
		}
	
		ips.put(ip.getThreatId(), ip.getIP());
	}
	
	public void addToReference(WAFIPThreatActor ip, Map<Long, WAFIPGroup> ipGroupMap) throws WAFAgentException
	{
		if(ipGroupMap == null)
		{
			LOGGER.log(Level.SEVERE, "IP group is null so cannot update ipThreatActor with reference");
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.IP_THREAT_ACTOR_ADD_FAILED);
		}
		long referenceID = ip.getReferenceGroupAutoId();
		// The group object itself is stored, so later changes made to that object through its add
		// or update show up in lookups here.
		WAFIPGroup ipGroup = ipGroupMap.get(referenceID);
		if(ipGroup == null)
		{
			LOGGER.log(Level.SEVERE, "IP group {0} doesnot exist in ipGroupMap, so cannot add ipThreatActor with reference", referenceID);
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.IP_THREAT_ACTOR_ADD_FAILED);
		}
		if(referencesMap == null)
		{
			referencesMap = new HashMap<Long, WAFIPGroup>();
		}
		
		referencesMap.put(ip.getThreatId(), ipGroup);
	}

	
	public void update(WAFIPThreatActor ipThreatActor, Map<Long, WAFIPGroup> ipGroupMap) throws WAFAgentException
	{
		long threatActorID = ipThreatActor.getThreatId();
		if(ipMap == null)
		{
			LOGGER.log(Level.SEVERE, "IP threat actor is null so cannot update");
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.IP_THREAT_ACTOR_MODIFY_FAILED);
		}
		WAFIPThreatActor storedIP = ipMap.get(threatActorID);
		if(storedIP == null)
		{	
			LOGGER.log(Level.SEVERE, "IP threat actor map doesnot contain an entry for the threat ip : {0}", threatActorID);
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.IP_THREAT_ACTOR_MODIFY_FAILED);
		} 
		
		// Replaces the actor, then rebuilds the indexes so an actor that became inactive or
		// switched between address and reference is moved.
		ipMap.put(threatActorID, ipThreatActor);
		init(ipGroupMap);
	}
	
	public void remove(WAFIPThreatActor ipThreatActor, Map<Long, WAFIPGroup> ipGroupMap) throws WAFAgentException
	{
		long threatActorID = ipThreatActor.getThreatId();
		if(ipMap == null)
		{
			LOGGER.log(Level.SEVERE, "IP threat actor is null so cannot delete");
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.IP_THREAT_ACTOR_DELETE_FAILED);
		}
		WAFIPThreatActor storedIP = ipMap.get(threatActorID);
		if(storedIP == null)
		{	
			LOGGER.log(Level.SEVERE, "IP threat actor map doesnot contain an entry for the threat ip : {0}", threatActorID);
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.IP_THREAT_ACTOR_DELETE_FAILED);
		} 
		
		ipMap.remove(threatActorID);
		init(ipGroupMap);
	}
	
	public boolean contains(IP ipAsObj)
	{
		String ipAsStr = (String) ipAsObj.getValue();
		long ipAsLong = ipAsObj.getIPv4AsLong();

		// values().contains scans every direct address, so its cost grows with the number of
		// actors.
		if(ips != null && ips.values().contains(ipAsLong))
		{
			return true;
		}
		
		if(referencesMap != null)
		{
			for(WAFIPGroup reference : referencesMap.values())
			{
				if(reference.contains(ipAsObj))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	Map<Long, WAFIPThreatActor> getIPThreatActorMap()
	{
		return ipMap;
	}
	
	/**
	 * Returns the actor owning the first matching direct address, else the actor whose referenced
	 * group contains the address, else null; with HashMap order, which of several matches wins is
	 * not fixed.
	 */
	WAFIPThreatActor getIPThreatActor(IP ipAsObj)
	{
		long ipAsLong = ipAsObj.getIPv4AsLong();
		if(ips != null)
		{
			for(Map.Entry<Long, Long> ipEntry : ips.entrySet())
			{
				// The Long from the map unboxes against the primitive, so this compares values.
				if(ipEntry.getValue() == ipAsLong)
				{
					return ipMap.get(ipEntry.getKey());
				}	
			}
		}
		
		if(referencesMap != null)
		{
			for(Map.Entry<Long, WAFIPGroup> referenceEntry : referencesMap.entrySet())
			{
				WAFIPGroup reference = referenceEntry.getValue();
				if(reference.contains(ipAsObj))
				{
					return ipMap.get(referenceEntry.getKey());
				}
			}
		}
		
		return null;
	}
	
	public Collection<DataFormat> getData(FormatFactory formatter)
	 {
		 Collection<DataFormat> data = new ArrayList<DataFormat>();
		 if(ipMap != null)
		 {
			 for(Map.Entry<Long, WAFIPThreatActor> ipEntry : ipMap.entrySet())
			 {
				 data.add(ipEntry.getValue().getData(formatter));
			 }
		 }
		 return data;
	 }

}
