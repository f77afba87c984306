/*
 * Stand-in for the AdventNet/Mickey persistence framework's ConfigurationParser (vendor-private, not available
 * here). It reads persistence-configurations.xml:
 *   <persistence-configurations>
 *     <configuration name="StartDBServer" value="true"/>
 *     <configuration name="postgres" value="org.postgresql.Driver">
 *       <property name="url" value="jdbc:postgresql://localhost:5432/appdb"/> ...
 *     </configuration>
 *   </persistence-configurations>
 */
package com.adventnet.persistence;

import java.io.File;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigurationParser {

	private final Document document;

	public ConfigurationParser(String path) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		this.document = factory.newDocumentBuilder().parse(new File(path));
	}

	public String getConfigurationValue(String name) {
		Element configuration = getConfiguration(name);
		return configuration == null ? null : configuration.getAttribute("value");
	}

	/** The properties nested in the configuration, or null when there is no such configuration. */
	public Properties getConfigurationProps(String name) {
		Element configuration = getConfiguration(name);
		if (configuration == null) {
			return null;
		}
		Properties props = new Properties();
		NodeList properties = configuration.getElementsByTagName("property");
		for (int i = 0; i < properties.getLength(); i++) {
			Element property = (Element) properties.item(i);
			props.setProperty(property.getAttribute("name"), property.getAttribute("value"));
		}
		return props;
	}

	private Element getConfiguration(String name) {
		NodeList configurations = document.getElementsByTagName("configuration");
		for (int i = 0; i < configurations.getLength(); i++) {
			Element configuration = (Element) configurations.item(i);
			if (name.equals(configuration.getAttribute("name"))) {
				return configuration;
			}
		}
		return null;
	}
}
