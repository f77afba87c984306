/*
 * Represents a rule on a user agent value that, besides its own operator and reference, can hold
 * one sub-rule for each of eight user agent components: device name and type, OS name and its
 * major and minor version, and browser name and its major and minor version. The overrides extend
 * the ValueRule hooks in two ways: they fill the eight component fields, and they parse a
 * colon-separated string reference into a Useragent. getComponentRule and setComponentRule map a
 * component constant to its field. getData writes the reference and every non-null sub-rule back
 * into a DataFormat.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.Useragent;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.type.def.UseragentDefinition;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Rule for #USER_AGENT type.
 * <b>DataFormat fields:</b>
 * OPERATOR, REFERENCE
 *
 */
public class UserAgentRule extends ValueRule {

    private static final Logger LOGGER = Logger.getLogger(UserAgentRule.class.getName());

    /**
     * Each of these fields holds the sub-rule for one component, built by initComponentRules or
     * replaced through setComponentRule. A null field means that component has no rule, and
     * getData then writes no child for it.
     */
    private Rule deviceNameRule;

    private Rule deviceTypeRule;

    private Rule osNameRule;

    private Rule osMajorVersionRule;

    private Rule osMinorVersionRule;

    private Rule browserNameRule;

    private Rule browserMajorVersionRule;

    private Rule browserMinorVersionRule;

    public UserAgentRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException {
        super(ruleEngineManager, parent, object);
    }

    /**
     * The base class reads its own parts of the data first. The eight component rules are then
     * built from the same object, each through initComponentRule with its own component constant.
     */
    @Override
    protected void initComponentRules(DataFormat object) throws RuleException {
        super.initComponentRules(object);

        deviceNameRule = initComponentRule(UseragentDefinition.USERAGENT_COMPONENT.DEVICE_NAME, object);
        deviceTypeRule = initComponentRule(UseragentDefinition.USERAGENT_COMPONENT.DEVICE_TYPE, object);
        osNameRule = initComponentRule(UseragentDefinition.USERAGENT_COMPONENT.OS_NAME, object);
        osMajorVersionRule = initComponentRule(UseragentDefinition.USERAGENT_COMPONENT.OS_MAJOR_VERSION, object);
        osMinorVersionRule = initComponentRule(UseragentDefinition.USERAGENT_COMPONENT.OS_MINOR_VERSION, object);
        browserNameRule = initComponentRule(UseragentDefinition.USERAGENT_COMPONENT.BROWSER_NAME, object);
        browserMajorVersionRule = initComponentRule(UseragentDefinition.USERAGENT_COMPONENT.BROWSER_MAJOR_VERSION, object);
        browserMinorVersionRule = initComponentRule(UseragentDefinition.USERAGENT_COMPONENT.BROWSER_MINOR_VERSION, object);
    }

    /**
     * Returns the field that matches the component. Any Component that is not a user agent
     * component gets null, and so does a component whose field was never set.
     */
    @Override
    public Rule getComponentRule(Component component) {
        if (component instanceof UseragentDefinition.USERAGENT_COMPONENT) {
            UseragentDefinition.USERAGENT_COMPONENT uaComponent = (UseragentDefinition.USERAGENT_COMPONENT) component;
            switch (uaComponent) {
                case DEVICE_NAME:
                    return deviceNameRule;
                case DEVICE_TYPE:
                    return deviceTypeRule;
                case OS_NAME:
                    return osNameRule;
                case OS_MAJOR_VERSION:
                    return osMajorVersionRule;
                case OS_MINOR_VERSION:
                    return osMinorVersionRule;
                case BROWSER_NAME:
                    return browserNameRule;
                case BROWSER_MAJOR_VERSION:
                    return browserMajorVersionRule;
                case BROWSER_MINOR_VERSION:
                    return browserMinorVersionRule;
            }
        }
        return null;
    }

    /**
     * Components of other kinds are ignored entirely, so neither a field nor the base registry
     * changes. For a user agent component the field is replaced first, and addComponentRule then
     * records the same rule in the base class, which keeps getComponentRule and the base in step.
     */
    @Override
    public void setComponentRule(Component component, Rule subComponentRule) {
        if (component instanceof UseragentDefinition.USERAGENT_COMPONENT) {
            UseragentDefinition.USERAGENT_COMPONENT uaComponent = (UseragentDefinition.USERAGENT_COMPONENT) component;
            switch (uaComponent) {
                case DEVICE_NAME:
                    deviceNameRule = subComponentRule;
                    break;
                case DEVICE_TYPE:
                    deviceTypeRule = subComponentRule;
                    break;
                case OS_NAME:
                    osNameRule = subComponentRule;
                    break;
                case OS_MAJOR_VERSION:
                    osMajorVersionRule = subComponentRule;
                    break;
                case OS_MINOR_VERSION:
                    osMinorVersionRule = subComponentRule;
                    break;
                case BROWSER_NAME:
                    browserNameRule = subComponentRule;
                    break;
                case BROWSER_MAJOR_VERSION:
                    browserMajorVersionRule = subComponentRule;
                    break;
                case BROWSER_MINOR_VERSION:
                    browserMinorVersionRule = subComponentRule;
                    break;
            }
            addComponentRule(uaComponent, subComponentRule);
        }
    }

    /**
     * A String reference is parsed into a Useragent only while an operator is set. A missing
     * operator or a non-String reference falls through to the ValueRule handling unchanged.
     */
    @Override
    void initReference(Object reference) throws RuleException {
        if (getOperator() != null && reference instanceof String) {
            String referenceStr = (String) reference;
            super.checkReferenceValue(referenceStr);
            // Expected format: 8 colon-separated user agent components
            String[] referenceValues = StringUtil.toLowerCase(referenceStr).split(":");
            // Exactly eight parts are required. String.split drops trailing empty strings, so
            // "a:b:c:1:2:d:3:" yields seven parts and is rejected. An empty field in the middle,
            // as in "a::c:1:2:d:3:4", still counts and passes.
            if (referenceValues.length != 8) {
                LOGGER.log(Level.SEVERE, "Invalid useragent referenced. Operator: {0}, Reference: {1}", new Object[]{getOperator(), referenceStr});
                throw new RuleException(RuleErrorCode.INVALID_RULE_REFERENCE);
            }
            // Parts 3, 4, 6 and 7 go through Integer.parseInt, so each must be integer text. For
            // example, "x:y:z:10:0:b:90:1" gives the integers 10, 0, 90 and 1, while
            // "x:y:z:ten:0:b:90:1" throws NumberFormatException from this call.
            setReference(new Useragent(referenceValues[0], referenceValues[1], referenceValues[2], Integer.parseInt(referenceValues[3]), Integer.parseInt(referenceValues[4]), referenceValues[5], Integer.parseInt(referenceValues[6]), Integer.parseInt(referenceValues[7])));
        }
        else {
            super.initReference(reference);
        }
    }

    @Override
    public TypeDefinition.TYPE getAssociatedType() {
        return TypeDefinition.TYPE.USERAGENT;
    }

    public Rule getDeviceNameRule() {
        return deviceNameRule;
    }

    public Rule getDeviceTypeRule() {
        return deviceTypeRule;
    }

    public Rule getOsNameRule() {
        return osNameRule;
    }

    public Rule getOsMajorVersionRule() {
        return osMajorVersionRule;
    }

    public Rule getOsMinorVersionRule() {
        return osMinorVersionRule;
    }

    public Rule getBrowserNameRule() {
        return browserNameRule;
    }

    public Rule getBrowserMajorVersionRule() {
        return browserMajorVersionRule;
    }

    public Rule getBrowserMinorVersionRule() {
        return browserMinorVersionRule;
    }

    /**
     * Starts from the base serialization. When the reference is a Useragent, REFERENCE is replaced
     * with its toString form, so the parsed object is written back as text.
     */
    @Override
    public DataFormat getData(FormatFactory formatter) {
        DataFormat object = super.getData(formatter);
        Object ref = getReference();
        if (ref != null && ref instanceof Useragent) {
            Useragent useragentRef = (Useragent) ref;
            object.put("REFERENCE", useragentRef.toString());
        }

        // Walking values() writes the children in enum declaration order, keyed by each
        // component's getName(). Null rules are skipped, and any constant outside the eight cases
        // adds nothing.
        for (UseragentDefinition.USERAGENT_COMPONENT component : UseragentDefinition.USERAGENT_COMPONENT.values()) {
            switch (component) {
                case DEVICE_NAME:
                    if (deviceNameRule != null) {
                        object.putChildViaFormat(UseragentDefinition.USERAGENT_COMPONENT.DEVICE_NAME.getName(), deviceNameRule.getData(formatter));
                    }
                    break;
                case DEVICE_TYPE:
                    if (deviceTypeRule != null) {
                        object.putChildViaFormat(UseragentDefinition.USERAGENT_COMPONENT.DEVICE_TYPE.getName(), deviceTypeRule.getData(formatter));
                    }
                    break;
                case OS_NAME:
                    if (osNameRule != null) {
                        object.putChildViaFormat(UseragentDefinition.USERAGENT_COMPONENT.OS_NAME.getName(), osNameRule.getData(formatter));
                    }
                    break;
                case OS_MAJOR_VERSION:
                    if (osMajorVersionRule != null) {
                        object.putChildViaFormat(UseragentDefinition.USERAGENT_COMPONENT.OS_MAJOR_VERSION.getName(), osMajorVersionRule.getData(formatter));
                    }
                    break;
                case OS_MINOR_VERSION:
                    if (osMinorVersionRule != null) {
                        object.putChildViaFormat(UseragentDefinition.USERAGENT_COMPONENT.OS_MINOR_VERSION.getName(), osMinorVersionRule.getData(formatter));
                    }
                    break;
                case BROWSER_NAME:
                    if (browserNameRule != null) {
                        object.putChildViaFormat(UseragentDefinition.USERAGENT_COMPONENT.BROWSER_NAME.getName(), browserNameRule.getData(formatter));
                    }
                    break;
                case BROWSER_MAJOR_VERSION:
                    if (browserMajorVersionRule != null) {
                        object.putChildViaFormat(UseragentDefinition.USERAGENT_COMPONENT.BROWSER_MAJOR_VERSION.getName(), browserMajorVersionRule.getData(formatter));
                    }
                    break;
                case BROWSER_MINOR_VERSION:
                    if (browserMinorVersionRule != null) {
                        object.putChildViaFormat(UseragentDefinition.USERAGENT_COMPONENT.BROWSER_MINOR_VERSION.getName(), browserMinorVersionRule.getData(formatter));
                    }
                    break;
            }
        }

        return object;
    }
}
