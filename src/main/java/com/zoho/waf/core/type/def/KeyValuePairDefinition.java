package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.util.StringUtil;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A key value pair whose key and value are exposed as components. Call getKey () or
 * getValue () to reach the sub level definition.
 */
public interface KeyValuePairDefinition extends StringDefinition {

    /**
     * Both parts may be learned. Ordinals give KEY index 0 and VALUE index 1, and getValue gives
     * "key" and "value", so renaming a constant changes that string too.
     */
    public enum KEY_VALUE_PAIR_COMPONENT implements Component {

        KEY,
        VALUE,
        ;

        public String getValue() {
            return StringUtil.toLowerCase(name());
        }

        public int getIndex() {
            return ordinal();
        }

        public boolean isAllowedForLearn() {
            return true;
        }

        public String getName() {
            return name();
        }

    }

    static final Map<Integer, Component> COMPONENTS = Stream.of(KEY_VALUE_PAIR_COMPONENT.values()).collect(Collectors.toMap(KEY_VALUE_PAIR_COMPONENT::getIndex, Function.identity()));

    default Map<Integer,Component> getComponents() {
    	return COMPONENTS;
    }

    public Object getKey();

    public Object getValue();

}
