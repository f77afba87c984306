package com.zoho.waf.core.parser;

/**
 * {@link Parser} defines responsibilities to parse and create a corresponding data object.
 * <p/>
 * Ex. A Parser instance can be used to parse the user agent string and construct {@link com.zoho.waf.core.type.def.UseragentDefinition} object.
 * <p/>
 * Ex. A Parser instance can be also used to parse the ip string and construct {@link com.zoho.waf.core.type.def.GeoIPDefinition} object.
 */
public interface Parser {

    /**
     * Returns the parsed object. Implementations here return either a new value, null for rejected
     * input, or the parser itself when results are read through getters.
     */
    public Object parse() throws Exception;
}
