/*
 * Carries a Number together with the TYPE it belongs to, so one class can stand for several
 * numeric types.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.NumericDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.ParsedObject;

import java.util.HashMap;
import java.util.Map;

public class Numeric implements NumericDefinition {

    private Map<Component, ParsedObject> parsedObject;

    /**
     * Supplied by the caller and not checked against the runtime class of value.
     */
    private TypeDefinition.TYPE type;

    private Number value;

    public Numeric(TypeDefinition.TYPE type, Number value) {
        this.value = value;
        this.type = type;
    }

    @Override
    public void setParsedComponentValue(Component component, ParsedObject componentValue) {
        if (parsedObject == null) {
            parsedObject = new HashMap<>();
        }
        parsedObject.put(component,componentValue);
    }

    @Override
    public Number getValue() {
        return value;
    }

    @Override
    public TypeDefinition.TYPE getType() {
        return type;
    }

    /**
     * Always returns null, even for components stored through setParsedComponentValue.
     */
    @Override
    public ParsedObject getParsedComponentValue(Component component) {
        return null;
    }
}
