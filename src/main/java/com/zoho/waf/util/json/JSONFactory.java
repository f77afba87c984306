/*
 * Picks once, at class load, the JSONLibrary the program uses and hands it out through library().
 * Jackson's INSTANCE is taken only when that class reports a completed setup; otherwise
 * JsonOrgLibrary is used.
 */
package com.zoho.waf.util.json;

import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JSONFactory {
		
	private static final Logger LOGGER			= Logger.getLogger(JSONFactory.class.getName());
	private static final String JACKSON_LIBRARY_CLASS	= "com.zoho.waf.util.json.JacksonLibrary";
	private static JSONLibrary defaultLibrary;
	
	static {
		try {
			// Class.forName also initializes JacksonLibrary, so its static setup has already run
			// when initFailed is read.
			Class<?> jacksonLibraryClass = Class.forName(JACKSON_LIBRARY_CLASS);
			Field initFailedField = jacksonLibraryClass.getField("initFailed");
			boolean initFailed    = initFailedField.getBoolean(null);
			if(!initFailed) {
				Field JSONLibraryField = jacksonLibraryClass.getField("INSTANCE");
				defaultLibrary         = (JSONLibrary) JSONLibraryField.get(null);
			}
		} catch (ReflectiveOperationException | IllegalArgumentException | NoClassDefFoundError t) {
			// Any failure here only logs; defaultLibrary stays null and the fallback below
			// applies.
			LOGGER.log(Level.WARNING, "Cannot access {0} due to {1}.", new Object[] {JACKSON_LIBRARY_CLASS, t.toString()});
		}
		if (defaultLibrary == null) {
			defaultLibrary = JsonOrgLibrary.INSTANCE;
		}
		LOGGER.log(Level.INFO, "Using JSON library {0}.", defaultLibrary.getClass().getName());
	}

	/**
	 * Never returns null, because the static block always ends with a library assigned.
	 */
	public static JSONLibrary library() {
		return defaultLibrary;
	}

}
