/*
 * Keeps a portal's whitelisted IPs keyed by entry ID, plus two lookup structures built only from
 * entries whose status is true: a 64-bit Roaring bitmap of literal IP values and a list of
 * referenced IP groups. add stores every entry in ipMap, then routes an active entry either into
 * the bitmap or, when it is a reference, to its group looked up in the supplied group map. update
 * and remove change ipMap and then rebuild both lookup structures by replaying every stored entry
 * through add. contains checks the bitmap first, then each referenced group in list order.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.core.type.IP;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

public class WAFIPWhitelist
{
	
	private static final Logger LOGGER = Logger.getLogger(WAFIPWhitelist.class.getName());
	/**
	 * Holds every entry, inactive ones included, and is the source replayed on rebuild and
	 * serialized by getData; it is null until the first add and becomes null again when a rebuild
	 * starts from an empty map.
	 */
	private Map<Long, WAFWhitelistIP> ipMap; //It is used to confirm the existence of a particular IP
	/**
	 * Only active non-reference entries land here; null until the first one is added.
	 */
	private Roaring64NavigableMap ips;
	/**
	 * Group objects resolved at add time, not the group map itself; a group referenced by two
	 * active entries appears twice.
	 */
	private List<WAFIPGroup> references;

	/**
	 * Records are added in order; an exception from add stops the loop, leaving the earlier
	 * records in place. The group map may be null as long as no active entry is a reference.
	 */
	public void init(Collection<DataFormat> data, Map<Long, WAFIPGroup> ipGroupMap) throws WAFAgentException
	{
		for (DataFormat ipThreatActorData : data)
		{
			WAFWhitelistIP whitelistIP = new WAFWhitelistIP(ipThreatActorData);
			add(whitelistIP, ipGroupMap);
		}
	}

	private void init(Map<Long, WAFIPGroup> ipGroupMap) throws WAFAgentException
	{
		if(ipMap != null)
		{
			// Detaching the old map and clearing all three fields makes add rebuild from empty, so
			// IPs of changed or removed entries do not linger in the bitmap or group list.
			Map<Long, WAFWhitelistIP> storedIPMap = ipMap;
			ipMap = null;
			ips = null;
			references = null;
			WAFAgentException failure = null;
			// A failing entry does not stop the replay, so all other entries are restored; only
			// the first failure is rethrown after the loop.
			for (Map.Entry<Long, WAFWhitelistIP> ipThreatActorEntry : storedIPMap.entrySet())
			{
				WAFWhitelistIP whitelistIP = ipThreatActorEntry.getValue();
				try
				{
					add(whitelistIP, ipGroupMap);
				}
				catch (WAFAgentException e)
				{
					if (failure == null)
					{
						failure = e;
					}
				}
			}
			if (failure != null)
			{
				throw failure;
			}
		}
	}

	/**
	 * Replacing an existing ID only overwrites the map value; the bitmap and group list are not
	 * cleared, which is why update goes through the full rebuild.
	 */
	public void add(WAFWhitelistIP ip, Map<Long, WAFIPGroup> ipGroupMap) throws WAFAgentException
	{
		if (ipMap == null)
		{
			ipMap = new HashMap<>();
		}

		// Storing before routing keeps the entry in ipMap even when addToReference throws.
		ipMap.put(ip.getID(), ip);

		if (ip.getStatus())
		{
			if (ip.isReference())
			{
				addToReference(ip, ipGroupMap);
			}
			else
			{
				addToMap(ip);
			}
		}
	}

	private void addToMap(WAFWhitelistIP ip)
	{
		if(ips == null)
		{
			ips = new Roaring64NavigableMap();
		}
		ips.add(ip.getIP());
	}

	/**
	 * Fails with WHITELIST_IP_ADD_FAILED when the group map is null or lacks the referenced group
	 * ID.
	 */
	public void addToReference(WAFWhitelistIP ip, Map<Long, WAFIPGroup> ipGroupMap) throws WAFAgentException
	{
		if (ipGroupMap == null)
		{
			LOGGER.log(Level.SEVERE, "IP group is null so cannot update whitelist-ip with reference");
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.WHITELIST_IP_ADD_FAILED);
		}
		long referenceID=ip.getReferenceGroupAutoId();
		WAFIPGroup ipGroup = ipGroupMap.get(referenceID);
		if (ipGroup == null)
		{
			LOGGER.log(Level.SEVERE, "IP group {0} doesnot exist in ipGroupMap, so cannot add whitelist-ip with reference", referenceID);
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.WHITELIST_IP_ADD_FAILED);
		}

		if (references == null)
		{
			references = new ArrayList<>();
		}
		references.add(ipGroup);
	}
	
	public void update(WAFWhitelistIP whitelistIP, Map<Long, WAFIPGroup> ipGroupMap) throws WAFAgentException
	{
		long whitelistIPId = whitelistIP.getID();
		if (ipMap == null)
		{
			LOGGER.log(Level.SEVERE, "whitelist IP is null so cannot update");
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.WHITELIST_IP_MODIFY_FAILED);
		}
		WAFWhitelistIP storedIP = ipMap.get(whitelistIPId);
		if (storedIP == null)
		{
			LOGGER.log(Level.SEVERE, "whitelist ip doesnot contain an entry for the ip : {0}", whitelistIPId);
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.WHITELIST_IP_MODIFY_FAILED);
		}
        // The entry must already exist under the same ID; after replacing it every entry is
        // replayed against the given group map.
        ipMap.put(whitelistIPId, whitelistIP);
        init(ipGroupMap);
	}

	public void remove(WAFWhitelistIP whitelistIP, Map<Long, WAFIPGroup> ipGroupMap) throws WAFAgentException
	{
		long whitelistIPId = whitelistIP.getID();
		if (ipMap == null)
		{
			LOGGER.log(Level.SEVERE, "whitelist IP is null");
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.WHITELIST_IP_DELETE_FAILED);
		}
		WAFWhitelistIP storedIP = ipMap.get(whitelistIPId);
		if (storedIP == null)
		{
			LOGGER.log(Level.SEVERE, "whitelist ip doesnot contain an entry for the ip : {0}", whitelistIPId);
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.WHITELIST_IP_DELETE_FAILED);
		}
        // Only the argument's ID is used to find and drop the stored entry.
        ipMap.remove(whitelistIPId);
        init(ipGroupMap);
	}

	public boolean contains(IP ipAsObj)
	{
		long ipAsLong = ipAsObj.getIPv4AsLong();

		// An exact bitmap hit returns at once without consulting any group.
		if(ips != null && ips.contains(ipAsLong))
		{
			return true;
		}
		if (references != null)
		{
			for (WAFIPGroup reference : references)
			{
				if (reference.contains(ipAsObj))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the live internal map, which may be null.
	 */
	Map<Long, WAFWhitelistIP> getWhitelistIPMap()
	{
		return ipMap;
	}

	/**
	 * Serializes every stored entry, inactive ones included; returns an empty collection when
	 * nothing is stored.
	 */
	public Collection<DataFormat> getData(FormatFactory formatter)
	{
		Collection<DataFormat> data = new ArrayList<>();
		if(ipMap != null)
		{
			for (Map.Entry<Long, WAFWhitelistIP> ipEntry : ipMap.entrySet())
			{
				data.add(ipEntry.getValue().getData(formatter));
			}
		}
		return data;
	}
	
}
