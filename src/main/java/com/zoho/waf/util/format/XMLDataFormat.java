/*
 * Adapts a DOM Element to DataFormat: attributes hold plain values and child elements hold nested
 * records. Keys are written in one spelling by normalizeWriteKey and reported by keys in another
 * spelling by normalizeReadKey; the two differ in '-' versus '_' and in the StringUtil case call.
 * get returns an attribute's text or the list of same-named child elements, so children take the
 * isChildIterator path in DataFormatConverter. Nested formats are deep-copied in through
 * importNode.
 */
package com.zoho.waf.util.format;

import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.XMLUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class XMLDataFormat implements DataFormat<Element>
{
	Document doc;
	Element element;
	
	public XMLDataFormat(Document doc,String tagName)
	{
		this.doc = doc;
		// A null tag name falls back to data; the new element is created by doc but not attached
		// to it.
		tagName = tagName == null ? "data":tagName;
		this.element = doc.createElement(tagName);
	}
	
	public XMLDataFormat(Element element)
	{
		this.element = element;
		this.doc     = element.getOwnerDocument();
	}

	@Override
	public Iterator<String> keys()
	{
		return getChildKeys(this.element).iterator();
	}

	@Override
	public void put(String key, Object value)
	{
		if(value != null)
		{
			if(value instanceof DataFormat)
			{
				putChildViaFormat(key, (DataFormat)value);
			}
			else
			{
				// Non-format values are stored as attribute text through toString, so their
				// original type is not kept.
				this.element.setAttribute(normalizeWriteKey(key),value.toString());
			}
		}
	}

	@Override
	public Object get(String key)
	{
		// An attribute wins over child elements that share its name.
		String value = getString(key);
		if(value != null)
		{
			return value;
		}
		List<Element> elementList = XMLUtil.getChildElementsByTagName(this.element, normalizeWriteKey(key));
		if(elementList.isEmpty())
		{
			return null;
		}
		return elementList;
	}

	@Override
	public String getString(String key)
	{
		key = normalizeWriteKey(key);
		if(this.element.hasAttribute(key))
		{
			return this.element.getAttribute(key);
		}
		return null;
	}

	@Override
	public boolean isChild(Object value)
	{
		// get never returns a lone Element, so this holds only for values taken elsewhere, such as
		// from getFirstChild.
		if(value instanceof Element)
		{
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isChildIterator(Object value)
	{
		if(value instanceof List)
		{
			return true;
		}
		return false;
	}

	@Override
	public void putChild(String key, Object value)
	{
	}

	@Override
	public Object getFirstChild(String key)
	{
		return XMLUtil.getFirstChildElementByTagName(this.element,normalizeWriteKey(key));
	}

	@Override
	public Collection<DataFormat> getAllChildAsFormat(String componentKey)
	{
		Collection<Element> componentElements = XMLUtil.getChildElementsByTagName(this.element,normalizeWriteKey(componentKey));
		if(!componentElements.isEmpty())
		{
			return componentElements.stream().map(XMLDataFormat::new).collect(Collectors.toList());
		}
		// Returns null rather than an empty collection when no child matches.
		return null;
	}
	
	@Override
	public DataFormatIterator getAllChildFormatIterator(String key)
	{
		Collection<Element> componentElements = XMLUtil.getChildElementsByTagName(this.element,normalizeWriteKey(key));
		// Unlike getAllChildAsFormat, never returns null; with no matches the iterator is empty.
		return new XMLDataFormatIterator(componentElements.iterator());
	}
	
	@Override
	public DataFormat getFirstChildAsFormat(String key)
	{
		Element componentElement = XMLUtil.getFirstChildElementByTagName(this.element,normalizeWriteKey(key));
		if(componentElement != null)
		{
			return new XMLDataFormat(componentElement);
		}
		return null;
	}

	@Override
	public void putChildViaFormat(String key, DataFormat value)
	{
		if(value != null)
		{
			// Only XMLDataFormat values are accepted; any other format fails with
			// ClassCastException.
			XMLDataFormat xmlRO = (XMLDataFormat) value;
			// Deep import copies the element and its subtree into this document and leaves the
			// source untouched; renaming then gives the copy the key's written form and keeps its
			// namespace.
			Element valueElement = (Element) doc.importNode(xmlRO.element, true);
			valueElement = (Element) doc.renameNode(valueElement, valueElement.getNamespaceURI(), normalizeWriteKey(key));
			this.element.appendChild(valueElement);
		}
	}

	@Override
	public void putChildViaFormat(String key, Collection<DataFormat> value)
	{
		if(value != null)
		{
			for(DataFormat ro:value)
			{
				putChildViaFormat(key, ro);
			}
		}
	}
	
	@Override
	public DataFormat getChildFormat(String key)
	{
		Element componentElement = XMLUtil.getFirstChildElementByTagName(this.element,normalizeWriteKey(key));
		if(componentElement != null)
		{
			return new XMLDataFormat(componentElement);
		}
		return null;
	}
	
	/**
	 * Write form is StringUtil.toLowerCase's result with every '_' turned into '-'.
	 * normalizeReadKey reverses that swap, so a key containing '_' is stored with '-' and reported
	 * back with '_'.
	 */
	public String normalizeWriteKey(String key)
	{
		return StringUtil.toLowerCase(key).replace('_', '-');
	}
	
	public static String normalizeReadKey(String key)
	{
		return StringUtil.toUpperCase(key).replace('-', '_');
	}

	@Override
	public Element getOriginal()
	{
		return this.element;
	}

	@Override
	public FormatFactory getFormatterFactory()
	{
		return FormatFactory.XML;
	}

	public static Set<String> getChildKeys(Element element) 
	{
		// A Set, so repeated child tags, or an attribute and a child with the same name, give a
		// single key; HashSet order is unspecified.
		Set<String> keys = new HashSet<>();
		if(element.hasAttributes())
		{
			NamedNodeMap attributes = element.getAttributes();
			for(int i=0;i<attributes.getLength();i++)
			{
				keys.add(normalizeReadKey(attributes.item(i).getNodeName()));
			}
		}
		if(element.hasChildNodes())
		{
			for(Element childElement:XMLUtil.getChildElements(element))
			{
				keys.add(normalizeReadKey(childElement.getNodeName().toUpperCase()));
			}
		}
		return keys;
	}

}
