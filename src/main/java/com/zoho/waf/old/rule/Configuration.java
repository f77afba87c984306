/*
 * Holds one named setting, taken from an element's value attribute or given directly, and writes
 * it out as JSON or as a configuration child element. Its static helpers read settings stored as
 * prefixed attributes on other elements.
 */
package com.zoho.waf.old.rule;

import com.zoho.waf.util.XMLUtil;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Configuration
{
	public static final String CAPTURE_ALL_ERRORS = "capture.all.errors";

	public static final String VALIDATION_MODE = "validation.mode";

	private String name;

	private Object value;

	private String action;

	public Configuration(String name, Element element)
	{
		this.name = name;
		this.value = XMLUtil.getAttribute(element, "value");
	}

	public Configuration(String name, Object value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return this.name;
	}

	public Object getValue()
	{
		return this.value;
	}

	public JSONObject toJSON()
	{
		JSONObject object = new JSONObject();
		// A validation.mode of learning, in any letter case, is left out by returning null, so
		// callers must handle a null result; the value must be non-null here.
		if (getName().equalsIgnoreCase(VALIDATION_MODE) && "learning".equalsIgnoreCase(getValue().toString()))
		{
			return null;
		}
		object.put("name", getName());
		object.put("value", getValue());
		return object;
	}

	public static String getConfigurationValue(Element element, String configurationName)
	{
		String configurationValue = null;
		if (element != null)
		{
			// The result is null only when no element is given.
			configurationValue = element.getAttribute(getConfigurationName(configurationName));
		}
		return configurationValue;
	}

	public static String getConfigurationName(String configurationName)
	{
		// Example: "array.size" becomes "_c_array_size".
		return "_c_" + configurationName.replace('.', '_');
	}

	public Element toXML(Element item_ele, Document doc)
	{
		Element conf_item_ele = doc.createElement("configuration");
		item_ele.appendChild(conf_item_ele);
		conf_item_ele.setAttribute("name", this.getName());
		conf_item_ele.setAttribute("value", this.getValue().toString());
		// Returns the element passed in, not the new configuration element.
		return item_ele;
	}
}
