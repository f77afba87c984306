/*
 * Stand-in for the older Zoho security framework's SecurityFilterProperties (vendor-private, not available here),
 * which the WAF agent's WAFAgentV0 and IAM provider reach by reflection. The older framework is not rebuilt: its URL
 * rules are the url elements of the security XML that the init-param agentv0-config-file names (a path relative to
 * the webapp, or absolute; security/urls/url with path, method, operation-param, operation-value), and it
 * authenticates through IAM.
 */
package com.adventnet.iam.security;

import com.adventnet.iam.filter.AuthenticationProviderImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.FilterConfig;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SecurityFilterProperties {

	private final List<URLRule> urlRules = new ArrayList<>();

	private SecurityFilterProperties() {
	}

	public static SecurityFilterProperties initForWAFNG(FilterConfig filterConfig) throws Exception {
		String fileName = filterConfig.getInitParameter("agentv0-config-file");
		File file = new File(fileName);
		if (!file.isAbsolute()) {
			file = new File(filterConfig.getServletContext().getRealPath("/"), fileName);
		}
		SecurityFilterProperties properties = new SecurityFilterProperties();
		NodeList urls = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("url");
		for (int i = 0; i < urls.getLength(); i++) {
			properties.urlRules.add(new URLRule((Element) urls.item(i)));
		}
		return properties;
	}

	public AuthenticationProviderImpl getAuthenticationProvider() {
		return new AuthenticationProviderImpl();
	}

	public Collection<URLRule> getAllURLRule() {
		return urlRules;
	}
}
