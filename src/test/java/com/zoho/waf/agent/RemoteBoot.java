package com.zoho.waf.agent;

import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.type.APIDefinition;

import java.io.FileInputStream;
import java.util.Properties;

/** Boots an agent in a JVM of its own from the properties file given and prints its app and the API of /search (with its page parameter, if it has one). */
public class RemoteBoot {

	/**
	 * Takes the path of a properties file as its only argument.
	 */
	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(args[0])) {
			properties.load(in);
		}
		WAFAgentProxy proxy = new WAFAgentProxy(new WAFAgentConfigurationImpl(properties));
		// getAPI gives null when no API of the app matches the request, which the line below
		// prints as "without".
		WAFAppHttpAPI search = (WAFAppHttpAPI) proxy.getWAFApp().getAppAPIConfiguration().getProtocolConfiguration(APIDefinition.PROTOCOL.HTTP)
				.getAPI(com.zoho.waf.agent.http.TestAPIRequest.of("127.0.0.1", "GET", "/search", "q", "a"));
		// Prints, for example, "booted shop with /search?page".
		System.out.println("booted " + proxy.getWAFApp().getName() + " " + (search != null ? "with" : "without") + " /search"
				+ (search != null && search.getQueryParamRuleLookup().getByName("page") != null ? "?page" : ""));
		// Exits once the line is printed, whatever threads the agent has started.
		System.exit(0);
	}
}
