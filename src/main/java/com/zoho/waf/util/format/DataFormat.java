/*
 * Common contract over tree-shaped records: flat key/value attributes plus named child records,
 * backed by a JSONObject, a Map or a DOM Element. Readers call keys and get, then isChild or
 * isChildIterator to tell a single nested record from a sequence, and fetch these records as
 * formats. Writers use put for plain values and the putChild variants for nested records.
 * DataFormatConverter drives this read-then-write walk.
 */
package com.zoho.waf.util.format;

import com.zoho.waf.util.error.GeneralErrorCode;
import com.zoho.waf.util.error.GeneralException;

import java.util.Collection;
import java.util.Iterator;

/**
 * Interface used to write Bean attribute object to an other format. such as {@link JSONObject}
 *
 * @param <T> the original data type
 */
public interface DataFormat<T>
{
	 Iterator<String> keys();

	 void put(String key, Object value);

	 Object get(String key);
	 
	 /**
	  * A missing key and a key mapped to null both yield defaultValue.
	  */
	 default Object get(String key, Object defaultValue) 
	 {
		 Object obj = get(key);
		 if(obj == null)
		 {
			 return defaultValue;
		 }
		return obj;
	 }

	 String getString(String key);
	 
	 default String getString(String key,String defaultVal) 
	 {
		 String value = getString(key);
		 if(value == null)
		 {
			 return defaultVal;
		 }
		return value;
	 }
	 
	 boolean isChild(Object object);
	 
	 boolean isChildIterator(Object object);

	 void putChild(String key, Object value) throws GeneralException;

	 Object getFirstChild(String key) throws GeneralException;

	 void putChildViaFormat(String key, DataFormat value);

	 void putChildViaFormat(String key, Collection<DataFormat> value);
	 
	 /**
	  * Drains the iterator and hands each item, in order, to the single-format putChildViaFormat.
	  */
	 default void putChildViaFormatIterator(String key, DataFormatIterator valueItr)
	 {
		 while(valueItr.hasNext()) {
			 putChildViaFormat(key, valueItr.next());
		 }
	 }

	 DataFormat getChildFormat(String key) throws GeneralException;
	 
	 Collection<DataFormat> getAllChildAsFormat(String key);
	 
	 DataFormatIterator getAllChildFormatIterator(String key) throws GeneralException;
	 
	 DataFormat getFirstChildAsFormat(String key);
	 
	 T getOriginal();
	 
	 /**
	  * Throws UNSUPPORTED_OPERATION unless an implementation overrides it.
	  */
	 default DataFormat convertTo(FormatFactory formatFactory) throws GeneralException
	 {
		 throw new GeneralException(GeneralErrorCode.UNSUPPORTED_OPERATION);
	 }
	 
	 FormatFactory getFormatterFactory();

}
