/*
 * Pairs an integer index with a value and exposes them as the INDEX and VALUE components.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.IndexValuePairDefinition;
import com.zoho.waf.core.validator.ParsedObject;

import java.util.HashMap;
import java.util.Map;

public class IndexValuePair implements IndexValuePairDefinition {

    /**
     * Takes values for any component kind and is created on the first store. The read method below
     * does not look values up here.
     */
    private Map<Component,ParsedObject> parsedObject;
    private int index;
    private Object value;

    public IndexValuePair(int index, Object value) {
        this.index = index;
        this.value = value;
    }

    @Override
    public void setParsedComponentValue(Component component, ParsedObject componentValue) {
        if(parsedObject == null) {
            parsedObject = new HashMap<>();
        }
        parsedObject.put(component,componentValue);
    }

    @Override
    public ParsedObject getParsedComponentValue(Component component) {
        if(component instanceof INDEX_VALUE_PAIR_COMPONENT) {
            INDEX_VALUE_PAIR_COMPONENT keyValuePairComponent = (INDEX_VALUE_PAIR_COMPONENT) component;
            Object parsedObj = null;
            // Builds a new ParsedObject from the raw fields on every call, and the index is boxed
            // to an Integer. Two reads of the same component therefore give distinct wrappers.
            switch (keyValuePairComponent) {
                case INDEX:
                	parsedObj = index;
                    break;
                case VALUE:
                	parsedObj = value;
                    break;
                default:
                    break;
            }
            return new ParsedObject(parsedObj);
        }
        // A component that is not an INDEX_VALUE_PAIR_COMPONENT gives null. An unmatched constant
        // of that enum gives a wrapper around null instead.
        return null;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
