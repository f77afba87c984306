/*
 * Parses XML from a file, a stream or a string with the document builder that DOMParserAPI
 * supplies. It walks direct child elements, reads attributes and serialises a node back to
 * indented text, so callers can navigate a DOM without handling NodeList themselves.
 */
package com.zoho.waf.util;

import com.zoho.waf.util.xml.DOMParserAPI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class XMLUtil
{
	private XMLUtil()
	{
	}

	public static Document parse(File file) throws SAXException, IOException
	{
		return DOMParserAPI.getDocumentBuilder().parse(file);
	}

	public static Document parse(InputStream in) throws SAXException, IOException
	{
		return DOMParserAPI.getDocumentBuilder().parse(in);
	}

	public static Document parse(String xml) throws SAXException, IOException
	{
		// The string goes through a StringReader, so it is read as characters and its encoding is
		// never guessed from bytes.
		return DOMParserAPI.getDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	public static List<Element> getChildElements(Element element)
	{
		return getChildElementsByTagName(element, null);
	}

	/** Direct child elements with the given tag name, or all of them when the name is null. */
	public static List<Element> getChildElementsByTagName(Element element, String tagName)
	{
		List<Element> children = new ArrayList<>();
		// getChildNodes also returns text, comment and other nodes; only element nodes are kept,
		// and only direct children are searched.
		NodeList nodes = element.getChildNodes();
		for(int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			// getNodeName is the qualified name, so a prefixed tag such as "x:item" does not match
			// "item".
			if(node.getNodeType() == Node.ELEMENT_NODE && (tagName == null || tagName.equals(node.getNodeName())))
			{
				children.add((Element) node);
			}
		}
		return children;
	}

	public static Element getFirstChildElementByTagName(Element element, String tagName)
	{
		// Walks siblings and stops at the first match; tagName must not be null here, unlike in
		// getChildElementsByTagName.
		for(Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if(node.getNodeType() == Node.ELEMENT_NODE && tagName.equals(node.getNodeName()))
			{
				return (Element) node;
			}
		}
		return null;
	}

	public static String getAttribute(Element element, String name)
	{
		// The DOM returns an empty string for a missing attribute, so hasAttribute is checked
		// first to keep absent (null) apart from empty ("").
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	public static String toString(Node node) throws TransformerException
	{
		// A new factory is made on each call.
		TransformerFactory factory = TransformerFactory.newInstance();
		// An empty string allows no protocol, so the transformer fetches no external DTD or
		// stylesheet.
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		Transformer transformer = factory.newTransformer();
		// Indentation adds line breaks between elements, so the output is not byte-identical to
		// the parsed input.
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(writer));
		return writer.toString();
	}
}
