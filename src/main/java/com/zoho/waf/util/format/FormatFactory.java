/*
 * Creates empty DataFormat instances; the built-in factories return a JSON object, a HashMap or a
 * detached XML element.
 */
package com.zoho.waf.util.format;

import com.zoho.waf.util.xml.DOMParserAPI;

import java.util.HashMap;

import org.json.JSONObject;

public interface FormatFactory {

	DataFormat newInstance(String resName);
	
	default DataFormat newInstance()
	{
		return newInstance(null);
	}
	
	FormatFactory JSON = (resName) -> { return new JSONDataFormat(new JSONObject()); };
	
	FormatFactory MAP = (resName) -> { return new MapDataFormat(new HashMap<>()); }; 
	
	/**
	 * JSON and MAP ignore resName; XML uses it as the tag name, which becomes data when it is
	 * null.
	 */
	FormatFactory XML = (resourceName) -> { return new XMLDataFormat(DOMParserAPI.getDocumentBuilder().newDocument(),resourceName); };
	
}
