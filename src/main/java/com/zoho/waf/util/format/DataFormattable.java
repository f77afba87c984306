/*
 * Lets an object render itself as a DataFormat built from the given factory.
 */
package com.zoho.waf.util.format;

public interface DataFormattable {
	
	DataFormat getData(FormatFactory formatFactory);

}
