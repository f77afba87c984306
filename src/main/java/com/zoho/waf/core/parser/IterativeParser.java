/*
 * Parser whose results are pulled one at a time through hasNext and next.
 */
package com.zoho.waf.core.parser;

public interface IterativeParser extends Parser{

    public boolean hasNext() throws Exception;

    public Object next() throws Exception;
}
