/*
 * Keeps user threat actors in two maps. userMap holds every actor by threat id, and users maps the
 * threat id of each actor with status true to its user id; both stay null until the first add.
 * update and remove change userMap and then rebuild both maps from it, so users follows the
 * current statuses. contains and getUserThreatActor search only users, so inactive actors never
 * match.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFUserThreatActorMap {

	private static final Logger LOGGER = Logger.getLogger(WAFUserThreatActorMap.class.getName());

	private Map<Long, WAFUserThreatActor> userMap;

	private Map<Long, Long> users;

	/**
	 * Adds to whatever is already stored; an actor with a threat id seen before replaces the
	 * earlier one in userMap.
	 */
	public void init(Collection<DataFormat> data) throws WAFAgentException {
		for (DataFormat userThreatActorData : data) {
			WAFUserThreatActor userThreatActor = new WAFUserThreatActor(userThreatActorData);
			add(userThreatActor);
		}
	}

	/**
	 * Rebuilds both maps from a snapshot of userMap. For example, if update turns actor 2 active
	 * for user 9 beside active actor 1 for user 7, users becomes {1=7, 2=9}. If userMap is empty,
	 * nothing is re-added and both maps stay null.
	 */
	private void init() throws WAFAgentException {
		if (userMap != null) {
			Map<Long, WAFUserThreatActor> storedUserMap = userMap;
			userMap = null;
			// active users are rebuilt from the stored threat actors
			users = null;
			for (Map.Entry<Long, WAFUserThreatActor> userThreatActorEntry : storedUserMap.entrySet()) {
				WAFUserThreatActor userThreatActor = userThreatActorEntry.getValue();
				add(userThreatActor);
			}
		}
	}

	public void add(WAFUserThreatActor user) throws WAFAgentException {
		if (userMap == null) {
			userMap = new HashMap<>();
		}

		userMap.put(user.getThreatId(), user);

		// Inactive actors are kept in userMap but get no users entry.
		if (user.getStatus() == true) {
			addToMap(user);
		}
	}

	private void addToMap(WAFUserThreatActor user) {
		if (users == null) {
			users = new HashMap<>();
		}
		users.put(user.getThreatId(), user.getUser());
	}

	/**
	 * The threat id must already be in userMap; otherwise USER_THREAT_ACTOR_MODIFY_FAILED is
	 * thrown and nothing changes.
	 */
	public void update(WAFUserThreatActor userThreatActor) throws WAFAgentException {

		long threatActorID = userThreatActor.getThreatId();

		if (userMap == null) {
			LOGGER.log(Level.SEVERE, "User threat actor is null so cannot update", new Object[] {});
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.USER_THREAT_ACTOR_MODIFY_FAILED);
		}

		WAFUserThreatActor storedUser = userMap.get(threatActorID);

		if (storedUser == null) {
			LOGGER.log(Level.SEVERE, "User threat actor map doesnot contain an entry for the threat user : {0}", new Object[] { threatActorID });
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.USER_THREAT_ACTOR_MODIFY_FAILED);
		}

		userMap.put(threatActorID, userThreatActor);
		init();
	}

	public void remove(WAFUserThreatActor userThreatActor) throws WAFAgentException {

		long threatActorID = userThreatActor.getThreatId();

		if (userMap == null) {
			LOGGER.log(Level.SEVERE, "user threat actor is null so cannot delete", new Object[] {});
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.USER_THREAT_ACTOR_DELETE_FAILED);
		}

		WAFUserThreatActor storedUser = userMap.get(threatActorID);

		if (storedUser == null) {
			LOGGER.log(Level.SEVERE, "user threat actor map doesnot contain an entry for the threat user : {0}", new Object[] { threatActorID });
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.USER_THREAT_ACTOR_DELETE_FAILED);
		}

		userMap.remove(Long.valueOf(threatActorID));
		init();
	}

	/**
	 * Scans user ids linearly; the long is boxed, so the Long values compare by value.
	 */
	public boolean contains(long userID) {

		if (users != null && users.values().contains(userID)) {
			return true;
		}
		return false;
	}

	Map<Long, WAFUserThreatActor> getUserThreatActorMap() {
		return userMap;
	}

	WAFUserThreatActor getUserThreatActor(long userID) {
		if (users != null) {
			for (Map.Entry<Long, Long> userEntry : users.entrySet()) {
				// The stored Long is unboxed here, so the comparison is numeric; when several
				// active actors share a user, the first one found in HashMap order is returned.
				if (userEntry.getValue() == userID) {
					return userMap.get(userEntry.getKey());
				}
			}
		}
		return null;
	}

	/**
	 * Includes inactive actors too, and gives an empty collection when nothing is stored.
	 */
	public Collection<DataFormat> getData(FormatFactory formatter) {
		Collection<DataFormat> data = new ArrayList<>();
		if (userMap != null) {
			for (Map.Entry<Long, WAFUserThreatActor> userEntry : userMap.entrySet()) {
				data.add(userEntry.getValue().getData(formatter));
			}
		}
		return data;
	}
}
