/*
 * Pushes WAF org events to a log service through the LogAPI client, logged under the type "event".
 * Each event's map form is first converted recursively into ZLMap and ZLList values. The client is
 * set up once at class initialisation; if that fails, logAPI stays null and doPush returns without
 * sending or throwing. toZLMap, the toZLList overloads and toZLData call one another to walk
 * nested maps, JSON objects, collections and arrays.
 */
package com.zoho.waf.internal.transferapi;

import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.json.ZLList;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.manager.agent.AgentConf;
import com.zoho.waf.core.event.WAFOrgEvent;
import com.zoho.waf.core.event.transfer.WAFOrgEventTransferAPI;
import com.zoho.waf.core.event.transfer.error.EventTransferErrorCode;
import com.zoho.waf.core.event.transfer.error.EventTransferException;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZohoLogsTransferAPI implements WAFOrgEventTransferAPI {

	private static final Logger LOGGER= Logger.getLogger(ZohoLogsTransferAPI.class.getName());

	private static final String NAME = "ZohoLogs";
	private static final String LOG_TYPE = "event";
	private static LogAPI logAPI = null;
	
	static {
		// The service name lookup and the LogAPI constructor share this block. A failure in
		// either, including an Error caught by the Throwable clause, leaves logAPI null.
		try
		{
            AgentConf.globalConf.getServiceName();
            logAPI  = new LogAPI();
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occurred while initializing the LogAPI instance : {0}", e.getMessage());
		}
		catch(Throwable e)
		{
			LOGGER.log(Level.WARNING, "Exception occurred while initializing the servicename/LogAPI instance : {0}",  e.getMessage());
		}
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void doPush(WAFOrgEvent event) throws EventTransferException {
		if(logAPI!=null) {
			try {
				// Assumes the MAP format's original object is a Map with String keys. Any
				// exception from the cast, the conversion or the logging is logged at INFO and
				// rethrown as EventTransferException with EVENT_TRANSFER_FAILED.
				@SuppressWarnings("unchecked")
				Map<String, Object> eventObject = (Map<String, Object>) event.getData(FormatFactory.MAP).getOriginal();
				ZLMap eventDataMap = toZLMap(eventObject);
				LogAPI.log(LOG_TYPE, eventDataMap);
			}
			catch (Exception e) {
				LOGGER.log(Level.INFO, "Unable to push event into zohologs",e);
				throw new EventTransferException(EventTransferErrorCode.EVENT_TRANSFER_FAILED, e);
			}
		}
	}

	/**
	 * Copies a map into a ZLMap with lower-cased keys and drops null values; for example
	 * {"UserId": 5, "Tags": ["a", null]} becomes {"userid": 5, "tags": ["a"]}. Boolean, Integer,
	 * Long, Float and Double keep their type. Other scalars, such as Short or Character, are
	 * stored as toString text.
	 */
	private static ZLMap toZLMap(Map<String, Object> eventObject) {
		ZLMap map = new ZLMap();

		for (Map.Entry<String, Object> entry : eventObject.entrySet()) {

			// keys are sent in lower case
			String key = StringUtil.toLowerCase(entry.getKey());
            Object value = entry.getValue();

			if(value == null) {
                continue;
            }

            if (value instanceof Map) {
                map.put(key, toZLMap((Map<String, Object>) value));
            } else if(value instanceof JSONObject) {
                map.put(key, toZLMap(((JSONObject) value).toMap()));
			} else if(value instanceof Collection) {
                // toZLList returns null for an empty or all-null collection, and that null is put
                // under the key as it is.
                map.put(key, toZLList((Collection) value));
			} else if(value instanceof JSONArray) {
				map.put(key, toZLList((JSONArray) value));
			} else if(value instanceof Boolean) {
                map.put(key, (Boolean) value);
            } else if(value instanceof Integer) {
                map.put(key, (Integer) value);
            } else if(value instanceof Long) {
                map.put(key, (Long) value);
            } else if(value instanceof Float) {
				map.put(key, (Float) value);
			}else if(value instanceof Double) {
				map.put(key, (Double) value);
			} else if(value instanceof Object[]) {
				map.put(key, toZLList((Object[]) value));
			} else {

				map.put(key, value.toString());
			}
		}
		return map;
	}

	/**
	 * Each non-null element goes through toZLData and is skipped if the result is null, which
	 * happens for nested empty lists. The list is created lazily, typed by the first kept
	 * element's class, so an input with no kept elements returns null. The other two overloads
	 * follow the same steps.
	 */
	private static ZLList toZLList(Collection collection) {
		Iterator<Object> vIter = collection.iterator();
		ZLList list = null;
		while (vIter.hasNext()) {
			Object value = vIter.next();
			if (value == null) {
				continue;
			}
			value = toZLData(value);
			if (value == null) {
				continue;
			}
			if (list == null) {
				list = new ZLList(value.getClass());
			}
			list.add(value);
		}
		return list;
	}

	private static ZLList toZLList(JSONArray array) {
		Iterator<Object> vIter = array.iterator();
		ZLList list = null;
		while (vIter.hasNext()) {
			Object value = vIter.next();
			if (value == null) {
				continue;
			}
			value = toZLData(value);
			if (value == null) {
				continue;
			}
			if (list == null) {
				list = new ZLList(value.getClass());
			}
			list.add(value);
		}
		return list;
	}

	private static ZLList toZLList(Object[] array) {
		ZLList list = null;
		for(int i=0;i<array.length;i++) {
			Object value = array[i];
			if (value == null) {
				continue;
			}

			value = toZLData(value);
			if (value == null) {
				continue;
			}
			if (list == null) {
				list = new ZLList(value.getClass());
			}
			list.add(value);
		}
		return list;
	}

	/**
	 * Containers are converted recursively. Supported scalars, strings and already converted ZLMap
	 * or ZLList values pass through, and anything else becomes toString text. A nested Object[] is
	 * not expanded here, so it also becomes text.
	 */
	private static Object toZLData(Object data) {
		if (data instanceof Map) {
            return toZLMap((Map<String, Object>)data);
		} else if (data instanceof Collection) {
            return toZLList((Collection) data);
        } else if (data instanceof JSONObject) {
			return toZLMap(((JSONObject) data).toMap());
		} else if (data instanceof JSONArray) {
			return toZLList((JSONArray) data);
		} else if (data instanceof Boolean || data instanceof Integer || data instanceof Long || data instanceof Float || data instanceof Double
				|| data instanceof String || data instanceof ZLMap || data instanceof ZLList) {
			return data;
		}
		return data.toString();
	}
}
