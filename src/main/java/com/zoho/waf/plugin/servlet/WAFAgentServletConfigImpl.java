/*
 * Builds a single Properties set from a properties file plus the filter's init-params, then passes
 * that set to the base class's initProperties.
 */
package com.zoho.waf.plugin.servlet;

import com.zoho.waf.agent.WAFAgentConfigurationImpl;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.util.ConfigLocationUtil;
import com.zoho.waf.util.WAFCommonUtil;

import java.io.File;
import java.util.Collections;
import java.util.Properties;

import javax.servlet.FilterConfig;

/**
 * The agent's configuration from the filter's init-params (waf.app.name, waf.portal.id, waf.config.location, ...),
 * over the waf.properties file that the init-param waf.properties.file names, or else the default one when it exists.
 */
public class WAFAgentServletConfigImpl extends WAFAgentConfigurationImpl {

	public static final String WAF_PROPERTIES_FILE = "waf.properties.file";

	public WAFAgentServletConfigImpl(FilterConfig filterConfig) throws WAFAgentException {
		super(filterConfig);
	}

	@Override
	protected void initProperties(Object object) throws WAFAgentException {
		// The object must be a FilterConfig; anything else throws ClassCastException.
		FilterConfig filterConfig = (FilterConfig) object;
		Properties properties = new Properties();
		String propertiesFile = filterConfig.getInitParameter(WAF_PROPERTIES_FILE);
		// If the init-param names a file, that path is used even when the file is absent; the
		// default location is not tried as well.
		File file = propertiesFile != null ? new File(propertiesFile) : ConfigLocationUtil.getDefaultWAFPropertiesFile();
		// A missing file is not an error; the init-params alone are used.
		if (file.exists()) {
			properties.putAll(WAFCommonUtil.convertFileAsProperties(file));
		}
		// Init-params are applied after the file, so a name set in both takes the init-param. For
		// example, waf.app.name=a in the file and b as an init-param gives b.
		for (String name : Collections.list(filterConfig.getInitParameterNames())) {
			properties.setProperty(name, filterConfig.getInitParameter(name));
		}
		super.initProperties(properties);
	}
}
