/*
 * Iterator over DataFormat items, used to walk repeated children.
 */
package com.zoho.waf.util.format;

import java.util.Iterator;

public interface DataFormatIterator extends Iterator<DataFormat>
{

}
