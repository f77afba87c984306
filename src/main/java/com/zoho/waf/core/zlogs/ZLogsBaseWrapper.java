/*
 * Holds a log record's type and custom fields and hands them out as parsed values, one per
 * component. The first request for a base component wraps the matching field in a ParsedObject and
 * stores it in the map. Later calls, and values stored earlier through setParsedComponentValue,
 * are served from that same map.
 */
package com.zoho.waf.core.zlogs;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.def.ZLogsBaseDefinition;
import com.zoho.waf.core.validator.ParsedObject;

import java.util.HashMap;
import java.util.Map;

public class ZLogsBaseWrapper implements ZLogsBaseDefinition {
	
	private Map<Component, ParsedObject> parsedObjects = new HashMap<Component, ParsedObject>();
	private String logType = null;
	private Map<String, String> customFields = null;

	@Override
	public String getLogType() {
		return logType;
	}

	@Override
	public Map<String, String> getCustomeFields() {
		return customFields;
	}

	@Override
	public Object getValue() {
		return null;

	}

	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
		parsedObjects.put(component, componentValue);
	}

	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		
		// Components of any other type get null. A stored null is treated as missing and is
		// rebuilt from the fields.
		if (component instanceof ZLOGS_BASE_COMPONENT) 
		{
			ZLOGS_BASE_COMPONENT requestComponent = (ZLOGS_BASE_COMPONENT)component;
			ParsedObject parsedObject = parsedObjects.get(requestComponent);
			if (parsedObject == null)
			{
				Object value = null;
				switch (requestComponent) {
					case LOG_TYPE: value = getLogType(); break;
					case CUSTOM: value = getCustomeFields(); break;
				default:
					break;
				}
				parsedObject = new ParsedObject(value);
				parsedObjects.put(requestComponent, parsedObject);
			}
			return parsedObject;
		}
		return null;
	}
}
