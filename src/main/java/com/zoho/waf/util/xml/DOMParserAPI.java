package com.zoho.waf.util.xml;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Hands out namespace-aware DOM parsers that refuse DTDs and external entities (XXE), one per thread.
 */
public final class DOMParserAPI
{
	/**
	 * DocumentBuilder is not thread-safe, so each thread gets its own. A
	 * ParserConfigurationException surfaces from the first getDocumentBuilder call on a thread.
	 */
	private static final ThreadLocal<DocumentBuilder> BUILDER = ThreadLocal.withInitial(DOMParserAPI::newDocumentBuilder);

	private DOMParserAPI()
	{
	}

	public static DocumentBuilder getDocumentBuilder()
	{
		DocumentBuilder builder = BUILDER.get();
		// The builder is reused across calls on a thread. reset() returns it to its configured
		// state so nothing carries over from the previous parse.
		builder.reset();
		return builder;
	}

	private static DocumentBuilder newDocumentBuilder()
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// With doctype declarations refused, any input that carries a DTD fails to parse.
			// Entity expansion never gets a chance to run.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			return factory.newDocumentBuilder();
		}
		catch(ParserConfigurationException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
}
