/*
 * Converts a cloud WAF XML document into security XML text by applying the classpath stylesheet
 * cloudwaf-to-wafagent.xsl, with a verbose level passed as a stylesheet parameter. The stylesheet
 * is compiled once into shared Templates when the class initialises, and each call creates its own
 * Transformer from it. The String and verbose-name overloads parse or resolve their input and all
 * end in toSecurityXML(Document, VERBOSE); where no level is given, INFO is used.
 */
package com.zoho.waf.internal.util;

import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class CloudWAFToSecurityXML {
	private static final Logger LOGGER = Logger.getLogger(CloudWAFToSecurityXML.class.getName());
	private static final String XSL_FILE = "cloudwaf-to-wafagent.xsl";
	/**
	 * The stylesheet is loaded relative to this class's package. If compilation fails,
	 * parseXSLTemplates logs the failure and this field is null.
	 */
	private static final Templates XSL_TEMPLATES = parseXSLTemplates(new StreamSource(CloudWAFToSecurityXML.class.getResourceAsStream(XSL_FILE)));

	public static void main(String[] args) throws SAXException, IOException {		
		File xmlFile = new File("/home/user/work/cloudwaf/resources/test/tool/security-http-test.xml");
		XMLUtil.parse(xmlFile);
	}
	
	/**
	 * Each constant carries the lower-case value handed to the stylesheet's verbose parameter.
	 */
	public enum VERBOSE {INFO("info"), WARNING("warning"), NONE("none");
		private final String value;
		VERBOSE(String value) {this.value = value;}
		String getValue() {return value;}
	};
		
	public static String toSecurityXML(String content) throws SAXException, IOException {
		return toSecurityXML(content, VERBOSE.INFO);
	}

	public static String toSecurityXML(String content, String verbose) throws SAXException, IOException {		
		// A null or unrecognised name falls back to INFO. Matching is case-insensitive through
		// upper-casing, so "warning" selects WARNING, while "debug" logs a severe message and uses
		// INFO.
		VERBOSE verboseType = VERBOSE.INFO;
		if(verbose != null) {
			try {
				verboseType = VERBOSE.valueOf(StringUtil.toUpperCase(verbose));
			}catch(IllegalArgumentException e) {
				LOGGER.log(Level.SEVERE, "Invalid verbose: \"{0}\" and Exception: {1}", new Object[] {verbose, e.getMessage()});
			}			
		}
		return toSecurityXML(content, verboseType);
	}
	
	public static String toSecurityXML(String content, VERBOSE verbose) throws SAXException, IOException {
		return toSecurityXML(XMLUtil.parse(content), verbose);
	}
	
	public static String toSecurityXML(Document document) {
		return toSecurityXML(document, VERBOSE.INFO);
	}

	public static String toSecurityXML(Document document, VERBOSE verbose) {
		try {
			// A fresh Transformer is made per call because a Transformer is not thread-safe while
			// the shared Templates is. A TransformerException is logged and null is returned
			// instead of throwing.
			Transformer transformer = XSL_TEMPLATES.newTransformer();
			transformer.setParameter("verbose", verbose.getValue());
			DOMSource source = new DOMSource(document);
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			transformer.transform(source, result);
			return sw.toString();
		} catch (TransformerException te) {
			LOGGER.log(Level.SEVERE, "Transformation error: {0}", te.getMessage());
		}		
		return null;
	}
		
	static Templates parseXSLTemplates(Source source) {
		Templates templates = null;
		try {		
			// Names the JDK's built-in XSLTC factory explicitly instead of using the default
			// lookup. The null class loader means the thread's context class loader is used.
			TransformerFactory factory = TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", null);
			templates = factory.newTemplates(source);
		} catch (TransformerConfigurationException e) {
			LOGGER.log(Level.SEVERE, "Failed to create XSL templates from \"{0}\". Exception: {1}", new Object[] {source.getSystemId(), e.getMessage()});
		}
		return templates;
	}	
}
