package com.zoho.waf.core.template;

import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.template.error.TemplateErrorCode;
import com.zoho.waf.core.template.error.TemplateException;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.Range;
import com.zoho.waf.util.RangeUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The object of this class defines index base value like object. Example: <code>{
"NAME": "length_template",
"TYPE": "INDEX",
"INDEX": [
    {
        "NAME": "1-2",
        "VALUE": {
            "NAME": {
                "PATTERN": "[0-9]+"
            }
        }
    }
]

}
</code>
 * If there are values which should be validated against a particular rule and that rule has to be validated for extra values then this
 * class is used.
 * 
 *
 */
public class IndexValueTemplate extends Template {

    /**
     * Map that contains the Range as key and value as the TemplateComponent object. Range is used to identify the index of the
     * value in the underlying map.
     * 
     * @see TemplateComponent
     */
    private Map<Range, TemplateComponent> indexValueMap;

    private Rule homogenousArrayRule;
    private static final Logger LOGGER = Logger.getLogger(IndexValueTemplate.class.getName());

    /**
     * There are two exclusive modes. With a VALUE child, every element is checked against one rule
     * and INDEX is ignored. Without it, INDEX entries map ranges of positions to their own rules.
     */
    public IndexValueTemplate(WAFApp app, DataFormat dataFormat) throws TemplateException {
	super(dataFormat);
	DataFormat ruleDataFormat = dataFormat.getFirstChildAsFormat(TemplateComponent.VALUE);
	if (ruleDataFormat == null) {
	    initIndexValueMap(app, dataFormat.getAllChildAsFormat(INDEX));
	} else {
	    try {
		// The whole template data is passed, so the component picks up its VALUE child the same
		// way an INDEX entry does.
		homogenousArrayRule = new TemplateComponent(app, dataFormat).getValueRule();
	    } catch (APIException | RuleException e) {
		throw new TemplateException(TemplateErrorCode.TEMPLATE_COMPONENT_INITIALIZATION_FAILED, e);
	    }
	}

    }

    /**
     * initializes the IndexValueMap which underlying map of the IndexValueTemplate.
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
    private void initIndexValueMap(WAFApp app, Collection<DataFormat> components) throws TemplateException {
	// With no INDEX entries indexValueMap stays null. The validator then falls back to the
	// homogeneous rule, and that is also null in this mode.
	if (components != null) {
	    TemplateComponent component = null;
	    indexValueMap = new HashMap<>();
	    for (DataFormat componentData : components) {
		try {
		    component = new TemplateComponent(app, componentData);
		} catch (APIException | RuleException e) {
		    throw new TemplateException(TemplateErrorCode.TEMPLATE_COMPONENT_INITIALIZATION_FAILED, e);
		}

		// The component name is the index range, for example "1-2", parsed as INT. setPosition
		// rejects ranges beyond 10 when the template uses the default size.
		component.setPosition(RangeUtil.createRange(component.getName(), TypeDefinition.TYPE.INT), getMaxSize());
		// Ranges are map keys, so of two entries with equal ranges only the later one is kept.
		indexValueMap.put(component.getPosition(), component);
	    }
	}
    }

    /**
     * 
     * @return map containing the template Components that has to be validated a particular input object which should be collection
     * like (array or list).
     */
    public Map<Range, TemplateComponent> getIndexMap() {
	return indexValueMap;
    }

    public Rule getHomogenousArrayRule() {
	return homogenousArrayRule;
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
	if (indexValueMap != null) {
	    Collection<DataFormat> components = new ArrayList<>();
	    // Iteration follows HashMap order, so the INDEX entries written out may not keep their
	    // configured order.
	    for (TemplateComponent component : indexValueMap.values()) {
		components.add(component.getData(formatter));
	    }
	    data.putChildViaFormat(INDEX, components);
	}
	if (homogenousArrayRule != null) {
	    data.putChildViaFormat(TemplateComponent.VALUE, homogenousArrayRule.getData(formatter));
	}
	return data;
    }
}
