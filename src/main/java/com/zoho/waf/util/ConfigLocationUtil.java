package com.zoho.waf.util;

import java.io.File;

/**
 * Locates the WAF configuration: under the server home (system property server.home) when it is set,
 * else under the user's home. The system properties waf.conf.dir and waf.properties.file point elsewhere.
 */
public final class ConfigLocationUtil
{
	private ConfigLocationUtil()
	{
	}

	public static File getAppConfDir()
	{
		String serverHome = System.getProperty("server.home");
		return new File(serverHome != null ? serverHome : FileUtil.USER_HOME, "conf");
	}

	public static File getDefaultWAFConfigurationDir()
	{
		String dir = System.getProperty("waf.conf.dir");
		return dir != null ? new File(dir) : new File(getAppConfDir(), "waf");
	}

	public static File getDefaultWAFPropertiesFile()
	{
		String file = System.getProperty("waf.properties.file");
		return file != null ? new File(file) : new File(getDefaultWAFConfigurationDir(), "waf.properties");
	}
}
