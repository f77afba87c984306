package com.zoho.waf.core.template;

import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.template.error.TemplateErrorCode;
import com.zoho.waf.core.template.error.TemplateException;
import com.zoho.waf.util.StringOrPatternKeyMap;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;

/**
 * The object of this class defines key based value like object Example: <code>{
"NAME": "data_template",
"TYPE": "KEY",
"KEY": [
    {
        "NAME": "data",
        "VALUE": {
            "NAME": {
                "PATTERN": "[0-9]+"
            }
        }
    }
]
}
</code>. It is used in the case where key is identified with name which is part of an object and used to validate with a particular
 * rule.
 * 
 *
 */
public class KeyValueTemplate extends Template {

    /**
     * Map that contains the key mapped to the TemplateComponent object.
     * 
     * @see TemplateComponent
     */
    private StringOrPatternKeyMap<String, TemplateComponent> keyValueMap;
    /**
     * Set of mandatory keys. If a particular to be validated against a template does not have any of these mandatory key then it will
     * be considered a failure.
     */
    private TreeSet<String> mandatoryKeys;

    /**
     * Only KEY entries define the allowed keys. Unlike the index template, there is no single rule
     * for all values.
     */
    public KeyValueTemplate(WAFApp app, DataFormat dataFormat) throws TemplateException {
	super(dataFormat);
	initKeyValueMap(app, dataFormat.getAllChildAsFormat(KEY));
    }

    /**
     * initializes the keyValueMap which underlying map of the KeyValueTemplate.
     * 
     * @param app
     *            object of {@code WAFApp}
     * @param components
     *            list of TemplateComponent configuration in the format of {@code DataFormat}
     * @throws TemplateException
     *             Exception
     * @see TemplateComponent
     * @see TemplateException
     */
    private void initKeyValueMap(WAFApp app, Collection<DataFormat> components) throws TemplateException {

	if (components != null) {
	    keyValueMap = new StringOrPatternKeyMap<>();
	    for (DataFormat componentData : components) {
		TemplateComponent component;
		try {
		    component = new TemplateComponent(app, componentData);
		} catch (APIException | RuleException e) {
		    throw new TemplateException(TemplateErrorCode.TEMPLATE_COMPONENT_INITIALIZATION_FAILED, e);
		}

		// Pattern components are registered together with their name pattern, and plain components
		// under their name alone.
		if (component.isPattern()) {
		    keyValueMap.put(component.getName(), component.getNamePattern(), component);
		} else {
		    keyValueMap.put(component.getName(), component);
		}

		// mandatoryKeys stays null when no component is mandatory. The validator reads null as
		// "skip the mandatory-key check".
		if (component.isMandatory()) {
		    if (mandatoryKeys == null) {
			// TreeSet keeps names sorted and collapses duplicates, so it can be compared by equals
			// with the set the validator builds.
			mandatoryKeys = new TreeSet<>();
		    }
		    mandatoryKeys.add(component.getName());
		}
	    }
	}
    }

    public TreeSet<String> getMandatoryKeys() {
	return mandatoryKeys;
    }

    public StringOrPatternKeyMap<String, TemplateComponent> getKeyValueMap() {
	return keyValueMap;
    }

    /**
     * converts the state of the instance to {@code DataFormat} object using the{@code FormatFactory} passed in parameter.
     * 
     * @param formatter
     *            type of the of the format{@code FormatFactory}.
     * @return data object
     * @see FormatFactory
     * @see DataFormat
     */
    @Override
    public DataFormat getData(FormatFactory formatter) {
	DataFormat data = super.getData(formatter);
	if (keyValueMap != null) {
	    Collection<DataFormat> components = new ArrayList<>();
	    // Components are written back under KEY in the order the map returns them.
	    for (TemplateComponent component : keyValueMap.values()) {
		components.add(component.getData(formatter));
	    }
	    data.putChildViaFormat(KEY, components);
	}
	return data;
    }
}
