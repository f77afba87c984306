package com.zoho.waf.core.template;

import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.http.WAFAppHttpAPIComponent;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.template.error.TemplateErrorCode;
import com.zoho.waf.core.template.error.TemplateException;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.Range;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class contains the rule of a template entry, but it can have more additional functionalities based on the
 * Template.
 * 
 * @see WAFAppHttpAPIComponent
 * 
 */
public class TemplateComponent extends WAFAppHttpAPIComponent {

    public static final String VALUE = "VALUE";
    private static final Logger LOGGER = Logger.getLogger(TemplateComponent.class.getName());
    /**
     * Range in which particular type of value resides.
     */
    private Range position;
    /**
     * Type of the values occurring in the range.
     */
    private TypeDefinition.TYPE type;
    /**
     * Reference to the Template object in which it resides.
     */
    private Template template;

    /**
     * Without a VALUE child no value rule is set, and validateTemplateValue then accepts any value
     * for this component.
     */
    public TemplateComponent(WAFApp app, DataFormat data) throws TemplateException, RuleException, APIException {
	super(app, data);
	DataFormat ruleDataFormat = data.getFirstChildAsFormat(VALUE);
	if (ruleDataFormat != null) {
	    super.initValueRule(ruleDataFormat);
	}
    }

    /**
     * Called while the index map is built. Example: with the default size 10, "1-2" and "0-10"
     * pass, but "10-11" or "5-12" throw. With MAX_SIZE 20 any range passes this check.
     */
    void setPosition(Range position, int indexTemplateSize) throws TemplateException {
	// with the default template size of 10, ranges beyond it need an explicitly configured size
	if (indexTemplateSize == 10
		&& (((Integer) position.getLowerLimit()) >= 10
			|| ((Integer) position.getUpperLimit()) > 10)) {
	    LOGGER.log(Level.SEVERE, "If the range:{0} is above 10 then template size  has to be configured", position);
	    throw new TemplateException(TemplateErrorCode.TEMPLATE_SIZE_NEEDED);
	} else {
	    this.position = position;
	}
    }

    public TypeDefinition.TYPE getType() {
	return type;
    }

    public Template getTemplate() {
	return template;
    }

    public Range getPosition() {
	return position;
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
	// VALUE is written back only when a value rule exists, matching how the constructor reads it.
	DataFormat dataFormat = super.getData(formatter);
	if (super.getValueRule() != null) {
	    dataFormat.putChildViaFormat(VALUE, super.getValueRule().getData(formatter));
	}
	return dataFormat;
    }

}
