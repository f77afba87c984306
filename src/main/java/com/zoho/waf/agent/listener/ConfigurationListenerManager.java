/*
 * Keeps a static registry of listeners per ConfigType and delivers configuration updates to them.
 * The addListener variants all add through populateListener, and each registration counts toward a
 * global cap of 70. parseDataToNotify reads incoming data as a JSON array: each element's key
 * selects a ConfigType, and notify passes every object in the element's data array to that type's
 * listeners.
 */
package com.zoho.waf.agent.listener;

import com.zoho.waf.util.function.BiConsumerWithException;
import com.zoho.waf.util.json.JSONFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurationListenerManager {

	private static final Logger					LOGGER					= Logger.getLogger(ConfigurationListenerManager.class.getName());

	private static Map<ConfigType, List<BiConsumerWithException<ConfigType,JSONObject>>>	configTypeVsListeners	= new HashMap<>();
	
	private static final int LISTENER_LIMIT = 70;

	/**
	 * Counts registrations across all types, so one listener registered under two types counts
	 * twice. removeListenerForKey decrements it after a successful removal.
	 */
	private static int listenerCount = 0;

	/**
	 * The limit is checked before validation and again in populateListener just before adding. A
	 * listener already registered for the key is ignored and not counted.
	 */
	public static void addListener(ConfigType key, BiConsumerWithException<ConfigType,JSONObject> listener) {
		checkListenerLimitation();
		isValidConfigurationType(key);
		isValidListener(listener);
		populateListener(key, listener);
	}

	/**
	 * Adds one listener under each type in the set, logging and skipping null entries. The limit
	 * is rechecked for every addition. With 69 registered and three types, the first type is
	 * added, the second throws IllegalStateException, and the first registration stays in place.
	 */
	public static void addListener(Set<ConfigType> keys, BiConsumerWithException<ConfigType,JSONObject> listener) {
		checkListenerLimitation();
		isValidListener(listener);
		isValidConfigurationTypes(keys);
		Iterator<ConfigType> keyIterator = keys.iterator();
		while(keyIterator.hasNext()) {
			ConfigType key = keyIterator.next();
			if (key == null) {
				LOGGER.log(Level.SEVERE, "key is null");
				continue;
			}
			populateListener(key, listener);
		}
	}

	/**
	 * Registers several listeners for one type, logging and skipping null elements. A null or
	 * empty list throws IllegalArgumentException before anything is added.
	 */
	public static void addListeners(ConfigType key, List<BiConsumerWithException<ConfigType,JSONObject>> listeners) {
		checkListenerLimitation();
		isValidConfigurationType(key);
		isValidListeners(listeners);
		Iterator<BiConsumerWithException<ConfigType,JSONObject>> listenerIterator = listeners.iterator();
		while(listenerIterator.hasNext()) {
			BiConsumerWithException<ConfigType,JSONObject> listener = listenerIterator.next();
			if(listener == null) {
				LOGGER.log(Level.SEVERE, "listener is null");
				continue;
			}
			populateListener(key, listener);
		}
	}

	/**
	 * Returns false when the type has no listeners or this listener was not registered for it. The
	 * counter drops only on an actual removal, and an emptied list stays in the map.
	 */
	public static boolean removeListenerForKey(ConfigType key, BiConsumerWithException<ConfigType,JSONObject> listener) {
		isValidConfigurationType(key);
		isValidListener(listener);
		List<BiConsumerWithException<ConfigType,JSONObject>> listeners = configTypeVsListeners.get(key);
		if(listeners == null || listeners.isEmpty()) {
			return false;
		}
		boolean status = listeners.remove(listener);
		if(status) {
			listenerCount--;
		}
		return status;
	}

	/**
	 * An existing but empty list is replaced with a new one, which loses nothing. contains decides
	 * duplicates, so listener equality determines whether a repeat add does nothing.
	 */
	private static void populateListener(ConfigType key,	BiConsumerWithException<ConfigType,JSONObject> listener) {
		List<BiConsumerWithException<ConfigType,JSONObject>> listeners = configTypeVsListeners.get(key);
		if(listeners == null || listeners.isEmpty()) {
			listeners = new ArrayList<>();
			configTypeVsListeners.put(key, listeners);
		}
		if(!listeners.contains(listener)) {
			checkListenerLimitation();
			listeners.add(listener);
			listenerCount++;
		}
	}

	/**
	 * Calls the listeners in registration order and stops at the first one that throws, so the
	 * later listeners miss this value. Returns false in that case, and also when no listener is
	 * registered.
	 */
	private static boolean notify(ConfigType key, JSONObject value) {
		List<BiConsumerWithException<ConfigType,JSONObject>> listeners = configTypeVsListeners.get(key);
		if (listeners == null || listeners.isEmpty()) {
			LOGGER.log(Level.FINEST, "No listeners found for the given key : {0}", key.name());
			return false;
		}
		Iterator<BiConsumerWithException<ConfigType,JSONObject>> wafListenerIterator = listeners.iterator();
		while(wafListenerIterator.hasNext()) {
			BiConsumerWithException<ConfigType,JSONObject> listener = wafListenerIterator.next();
			try {
				listener.accept(key, value);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured while notifying, for key " + key + "and value " + value + "with listener " + listener, e);
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns false when the text is not a JSON array, or as soon as one element fails. Elements
	 * before the failing one have already been delivered. Each element is cast to JSONObject.
	 */
	public static boolean parseDataToNotify(String data) {
		JSONArray dataObj = null;
		try {
			dataObj = JSONFactory.library().desJSONArray(data);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Parsing data failed with exception:{0}", e.getMessage());
			return false;
		}
		Iterator<Object> dataObjIterator = dataObj.iterator();
		while(dataObjIterator.hasNext()) {
			JSONObject notificationData = (JSONObject) dataObjIterator.next();
			if (!notifyData(notificationData)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Expects an object such as {"key": "<ConfigType name>", "data": [{...}, ...]}, and an unknown
	 * key returns false. Each data object is delivered to all of that key's listeners in turn,
	 * stopping at the first failed delivery.
	 */
	public static boolean notifyData(JSONObject notificationData) {
		String keyString = notificationData.optString("key");
		ConfigType key = null;
		try {
			key = ConfigType.valueOf(keyString);
		} catch (IllegalArgumentException e) {
			LOGGER.log(Level.SEVERE, "Invalid Config Type, key : " + keyString, e);
			return false;
		}
		JSONArray valueArray = notificationData.optJSONArray("data");
		Iterator<Object> valueArrayIterator = valueArray.iterator();
		while(valueArrayIterator.hasNext()) {
			JSONObject value = (JSONObject) valueArrayIterator.next();
			if(!notify(key, value)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Passes while fewer than 70 registrations exist: at 69 it passes, so the 70th add succeeds,
	 * and every later add throws IllegalStateException.
	 */
	private static void checkListenerLimitation() {
		if(listenerCount < LISTENER_LIMIT) {
			return;
		}
		LOGGER.log(Level.SEVERE, "Listener limit ({0}) has been reached, cannot add more listeners", LISTENER_LIMIT);
		throw new IllegalStateException("Listener limit has been reached");
	}

	private static void isValidConfigurationType(ConfigType configurationType) {
		if(configurationType ==  null) {
			throw new IllegalArgumentException("Configuration Type is null");
		}
	}
	
	private static void isValidListener(BiConsumerWithException<ConfigType,JSONObject> listener) {
		if(listener ==  null) {
			throw new IllegalArgumentException("listener is null");
		}
	}

	/**
	 * Rejects both a null set and an empty set with IllegalArgumentException.
	 */
	private static void isValidConfigurationTypes(Set<ConfigType> configurationTypes) {
		if(configurationTypes ==  null) {
			throw new IllegalArgumentException("Configuration types set is null");
		}
		if(configurationTypes.isEmpty()) {
			throw new IllegalArgumentException("Configuration types set is null");
		}
	}
	
	private static void isValidListeners(List<BiConsumerWithException<ConfigType,JSONObject>> listeners) {
		if(listeners == null) {
			throw new IllegalArgumentException("listeners list is null");
		}
		if(listeners.isEmpty()) {
			throw new IllegalArgumentException("listeners list is empty");
		}
	}
}
