/*
 * Reads the same kind of app description from JSON and from XML through DataFormat. It checks
 * string lookup, iteration over repeated children and first-child lookup, then JSON-to-Map
 * conversion and building XML with FormatFactory. It also checks that XMLUtil refuses a document
 * with a DOCTYPE.
 */
package com.zoho.waf.util.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.waf.util.XMLUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

class DataFormatTest
{
	@Test
	void jsonDocumentIsReadAndItsChildrenIterated() throws Exception
	{
		DataFormat app = new JSONDataFormat(new JSONObject("{\"NAME\":\"demo\",\"PARAM\":[{\"NAME\":\"q\"},{\"NAME\":\"page\"}],\"CONFIGURATION\":{\"MODE\":\"block\"}}"));
		assertEquals("demo", app.getString("NAME"));
		assertEquals(List.of("q", "page"), names(app.getAllChildFormatIterator("PARAM")));
		assertEquals("block", app.getFirstChildAsFormat("CONFIGURATION").getString("MODE"));

		// The converted Map keeps nested objects as nested Maps, so CONFIGURATION's MODE is
		// reached with two lookups.
		Map<?, ?> map = (Map<?, ?>) new JSON2Map((JSONDataFormat) app).getOutput().getOriginal();
		assertEquals("demo", map.get("NAME"));
		assertEquals("block", ((Map<?, ?>) map.get("CONFIGURATION")).get("MODE"));
	}

	@Test
	void xmlDocumentIsReadAndItsChildrenIterated() throws Exception
	{
		// Keys are asked in upper case with underscores, and they find XML names in lower case
		// with hyphens. NAME finds the name attribute, PARAM the param elements and MAX_SIZE the
		// max-size element.
		DataFormat app = new XMLDataFormat(XMLUtil.parse("<app name=\"demo\"><param name=\"q\"/><param name=\"page\"/><max-size value=\"10\"/></app>").getDocumentElement());
		assertEquals("demo", app.getString("NAME"));
		assertEquals(List.of("q", "page"), names(app.getAllChildFormatIterator("PARAM")));
		assertEquals("10", app.getFirstChildAsFormat("MAX_SIZE").getString("VALUE"));
		// A missing child gives an empty iterator, but null from getFirstChildAsFormat.
		assertFalse(app.getAllChildFormatIterator("COOKIE").hasNext());
		assertNull(app.getFirstChildAsFormat("COOKIE"));

		DataFormat written = FormatFactory.XML.newInstance("app");
		written.put("NAME", "demo");
		assertEquals("demo", written.getString("NAME"));
	}

	@Test
	void xmlWithADoctypeIsRefused()
	{
		// The DOCTYPE declares an external entity, and parse must throw SAXException instead of
		// resolving it.
		assertThrows(SAXException.class, () -> XMLUtil.parse("<!DOCTYPE app [<!ENTITY x SYSTEM \"file:///etc/passwd\">]><app name=\"&x;\"/>"));
	}

	/**
	 * Collects the NAME of each remaining item in order, consuming the iterator.
	 */
	private static List<String> names(DataFormatIterator iterator)
	{
		List<String> names = new ArrayList<>();
		iterator.forEachRemaining(format -> names.add(format.getString("NAME")));
		return names;
	}
}
