/*
 * Reads configuration values through an optional provider class found by name at runtime. The
 * class is loaded once, at initialisation, through the thread's context class loader, and
 * getString reflectively calls its static getString(String) method. When the class is absent,
 * isLoaded is false and every lookup returns null.
 */
package com.zoho.waf.internal.util;

import com.zoho.waf.util.AccountsImplUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class SASConfigUtil {

	private static final Logger LOGGER = Logger.getLogger(SASConfigUtil.class.getName());

	private static Class<?> sasConfigProviderClass = null;

	static {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                String ceClassName = "com.zoho.conf.Configuration";
		
                try {
                        sasConfigProviderClass = cl.loadClass(ceClassName);
			LOGGER.log(Level.WARNING, "SAS Configuration Provider Class Loaded Successfully. Class Name : {0} ", new Object[] {ceClassName});
                }
                catch (ClassNotFoundException e) {
				LOGGER.log(Level.WARNING, "SAS Configuration Provider Class Not Loaded. isIAM : {0} , Class Name : {1} , Exception {2}", new Object[] {AccountsImplUtil.isIAMSupported(), ceClassName,e});
		}
	}

    public static boolean isLoaded(){
                return sasConfigProviderClass != null;

    }

	public static Object getString(String configName) {
		if (!isLoaded()) {
			return null;
		}
		try {
			// The null target makes this a static method call. Reflection failures, including
			// exceptions thrown inside the provider method, are logged and give null.
			return sasConfigProviderClass.getMethod("getString", String.class).invoke(null, configName);
		} catch (ReflectiveOperationException | IllegalArgumentException | SecurityException e) {
			LOGGER.log(Level.SEVERE, "Config \"{0}\" read from the SAS Configuration Provider failed with exception: {1}", new Object[] {configName, e.getMessage()});
		}
		return null;
	}
}
