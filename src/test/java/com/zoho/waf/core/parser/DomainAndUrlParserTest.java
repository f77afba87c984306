/*
 * Checks that DomainParser splits a host name into top, second and lower labels and returns null
 * for a name without a public suffix. Also checks that UrlParser splits a URL into scheme, host,
 * port and path, and still finds the path when the scheme is left out.
 */
package com.zoho.waf.core.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.waf.core.type.Domain;
import com.zoho.waf.core.type.Url;
import com.zoho.waf.core.type.def.DomainDefinition.DOMAIN_COMPONENT;
import com.zoho.waf.core.type.def.DomainDefinition.DOMAIN_PROPERTY;
import com.zoho.waf.core.type.def.UrlDefinition.URL_COMPONENTS;

import org.junit.jupiter.api.Test;

class DomainAndUrlParserTest
{
	@Test
	void domainIsSplitIntoItsLabels() throws Exception
	{
		// The trailing dot is dropped from the value. The TLD is the last label, the SLD is the
		// label before it, and all labels to the left of the SLD form the LLD.
		Domain domain = (Domain) new DomainParser("www.mail.example.com.").parse();
		assertEquals("www.mail.example.com", domain.getValue());
		assertEquals("com", domain.getParsedComponentValue(DOMAIN_COMPONENT.TLD).getValue());
		assertEquals("example", domain.getParsedComponentValue(DOMAIN_COMPONENT.SLD).getValue());
		assertEquals("www.mail", domain.getParsedComponentValue(DOMAIN_COMPONENT.LLD).getValue());

		assertNull(new DomainParser("intranet").parse(), "a name with no public suffix is no domain");
		// A private IPv4 address, built directly as a Domain without the parser, carries the
		// INTERNAL property.
		assertEquals(Boolean.TRUE, new Domain("10.1.2.3").getProperty(DOMAIN_PROPERTY.INTERNAL));
	}

	@Test
	void urlIsSplitIntoItsParts() throws Exception
	{
		Url url = (Url) new UrlParser("https://shop.example.org:8443/cart/items").parse();
		assertEquals("https", url.getParsedComponentValue(URL_COMPONENTS.SCHEME).getValue());
		assertEquals("shop.example.org", url.getDomain().getValue());
		// The port comes back as an Integer, so it must equal the boxed int 8443, not the string
		// "8443".
		assertEquals(8443, url.getParsedComponentValue(URL_COMPONENTS.PORT).getValue());
		assertEquals("/cart/items", url.getParsedComponentValue(URL_COMPONENTS.PATH).getValue());

		// With no scheme the result has a null scheme, yet the path after the first segment is
		// still found with its leading slash.
		Url withoutScheme = (Url) new UrlParser("example.org/a").parse();
		assertNull(withoutScheme.getScheme());
		assertTrue(withoutScheme.getPath().equals("/a"));
	}
}
