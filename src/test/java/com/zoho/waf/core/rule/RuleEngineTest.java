/*
 * Builds rule trees with the default rule engine from JSON and XML definitions, then checks with
 * Validator what they match, what learning adds and what the engine refuses. The json and xml
 * helpers differ only in the DataFormat that wraps the definition, and the regex test expects a
 * rule written either way to behave alike. The engine is fetched once before all tests. One test
 * sets the waf.conf.dir system property, and nothing here resets it.
 */
package com.zoho.waf.core.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.waf.core.type.KeyValuePair;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.util.XMLUtil;
import com.zoho.waf.util.format.FormatFactory;
import com.zoho.waf.util.format.JSONDataFormat;
import com.zoho.waf.util.format.XMLDataFormat;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/** Rule trees built by the default engine from JSON and XML, and validated as the agent does. */
class RuleEngineTest
{
	private static RuleEngineManager engine;

	@BeforeAll
	static void engine() throws Exception
	{
		engine = WAFDefaultRuleEngineManager.getInstance();
	}

	private static Rule json(String json) throws Exception
	{
		return engine.getRuleInstance(new JSONDataFormat(new JSONObject(json)));
	}

	private static Rule xml(String xml) throws Exception
	{
		// XMLUtil.parse turns the string into a document, whose root element becomes the rule
		// definition.
		return engine.getRuleInstance(new XMLDataFormat(XMLUtil.parse(xml).getDocumentElement()));
	}

	private static boolean matches(Rule rule, Object input) throws Exception
	{
		return Validator.validate(rule, input).isMatched();
	}

	@Test
	void regexRuleFromJsonAndFromXml() throws Exception
	{
		for (Rule rule : new Rule[] { json("{\"TYPE\":\"string\",\"OPERATOR\":\"regex_match\",\"REFERENCE\":\"[a-z]+\"}"),
				xml("<rule type=\"string\" operator=\"regex_match\" reference=\"[a-z]+\"/>") })
		{
			assertTrue(matches(rule, "abc"));
			assertFalse(matches(rule, "ABC1"));
			// The empty string fails [a-z]+, which needs at least one letter.
			assertFalse(matches(rule, ""));
		}
	}

	@Test
	void numericRangeRule() throws Exception
	{
		Rule range = json("{\"TYPE\":\"int\",\"OPERATOR\":\"range\",\"REFERENCE\":\"1-100\"}");
		// A numeric string is parsed and lies in 1-100, while 500 lies outside it; fifty gives a
		// plain no-match rather than an exception.
		assertTrue(matches(range, "50"));
		assertFalse(matches(range, 500));
		assertFalse(matches(range, "fifty"));
	}

	@Test
	void numericEqualAndInCompareNumbers() throws Exception
	{
		// equal_to and in compare numbers, with in taking the comma list 5,7.
		Rule equal = json("{\"TYPE\":\"int\",\"OPERATOR\":\"equal_to\",\"REFERENCE\":\"5\"}");
		assertTrue(matches(equal, "5"));
		assertFalse(matches(equal, "6"));
		Rule in = json("{\"TYPE\":\"int\",\"OPERATOR\":\"in\",\"REFERENCE\":\"5,7\",\"REFERENCE_FORMAT\":\"list\"}");
		assertTrue(matches(in, "7"));
		assertFalse(matches(in, "6"));
	}

	@Test
	void learnedNumbersWidenTheRuleAndRulesAreWrittenBack() throws Exception
	{
		ValueRule learned = (ValueRule) json("{\"TYPE\":\"int\",\"OPERATOR\":\"equal_to\",\"REFERENCE\":\"5\"}");
		// Learning 7000000000, which is beyond the int range, widens the rule so that both the old
		// 5 and the new value match.
		learned.update(7000000000L);
		assertTrue(matches(learned, "5"));
		assertTrue(matches(learned, "7000000000"));
		// getData writes MALICIOUS back as the boolean false the rule was built with.
		assertEquals(false, json("{\"TYPE\":\"uploaded_file\",\"MALICIOUS\":false}").getData(FormatFactory.JSON).get("MALICIOUS"));
	}

	@Test
	void userAgentRuleOnTheParsedBrowser(@TempDir Path confDir) throws Exception
	{
		// the parser reads the uap-core regexes from the WAF configuration directory
		try (InputStream regexes = getClass().getResourceAsStream("/ua_parser/regexes.yaml"))
		{
			Files.copy(regexes, confDir.resolve("regexes.yaml"));
		}
		// Set before the rule is built, so its parser finds the copied regexes.yaml.
		System.setProperty("waf.conf.dir", confDir.toString());
		// BROWSER_NAME applies a string rule to the browser name parsed from the header, so only
		// the first user agent matches.
		Rule firefox = json("{\"TYPE\":\"useragent\",\"BROWSER_NAME\":{\"TYPE\":\"string\",\"OPERATOR\":\"eq\",\"REFERENCE\":\"Firefox\"}}");
		assertTrue(matches(firefox, "Mozilla/5.0 (X11; Linux x86_64; rv:120.0) Gecko/20100101 Firefox/120.0"));
		assertFalse(matches(firefox, "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36"));
	}

	@Test
	void domainRuleOnItsProperties() throws Exception
	{
		// has tests a property of the domain: example.com is neither TRUSTED nor INTERNAL, so only
		// the second rule matches.
		assertFalse(matches(json("{\"TYPE\":\"domain\",\"OPERATOR\":\"has\",\"TRUSTED\":true}"), "example.com"));
		assertTrue(matches(json("{\"TYPE\":\"domain\",\"OPERATOR\":\"has\",\"INTERNAL\":false}"), "example.com"));
	}

	@Test
	void keyValueRuleSet() throws Exception
	{
		// Each entry pairs a KEY with a value rule; a pair matches only when its key is listed and
		// its value passes, so both xx and the key other fail.
		Rule set = json("{\"TYPE\":\"key_value_pair_set\",\"RULE\":[{\"KEY\":\"lang\",\"VALUE\":{\"TYPE\":\"string\",\"OPERATOR\":\"in\",\"REFERENCE\":\"en,fr\"}}]}");
		assertTrue(matches(set, new KeyValuePair("lang", "en")));
		assertFalse(matches(set, new KeyValuePair("lang", "xx")));
		assertFalse(matches(set, new KeyValuePair("other", "en")));
	}

	/** A&&(B||C) over the tags of a rule set */
	@Test
	void expressionOverTaggedRules() throws Exception
	{
		String rules = "[{\"TAG\":\"A\",\"TYPE\":\"string\",\"OPERATOR\":\"starts_with\",\"REFERENCE\":\"ad\"},"
				+ "{\"TAG\":\"B\",\"TYPE\":\"string\",\"OPERATOR\":\"ends_with\",\"REFERENCE\":\"min\"},"
				+ "{\"TAG\":\"C\",\"TYPE\":\"string\",\"OPERATOR\":\"eq\",\"REFERENCE\":\"adam\"}]";
		// EXPRESSION joins the rules by TAG: admin meets A and B, and adam meets A and C; adrian
		// meets only A, and xadmin fails A.
		Rule set = json("{\"TYPE\":\"ruleset\",\"EXPRESSION\":\"A&&(B||C)\",\"RULE\":" + rules + "}");
		assertTrue(matches(set, "admin"));
		assertTrue(matches(set, "adam"));
		assertFalse(matches(set, "adrian"));
		assertFalse(matches(set, "xadmin"));
	}

	@Test
	void policiesLeaveOutDisabledAndExpiredRules() throws Exception
	{
		// One rule is enabled, one is disabled and one expired long ago; only on remains in each
		// policy's rule set.
		WAFProtectionPolicy policy = new WAFProtectionPolicy(engine, new JSONDataFormat(new JSONObject("{\"TRAFFIC\":\"INGRESS\",\"NAME\":\"p\",\"ENABLED\":true,\"RULE\":["
				+ "{\"NAME\":\"on\",\"TYPE\":\"string\",\"OPERATOR\":\"eq\",\"REFERENCE\":\"a\"},"
				+ "{\"NAME\":\"off\",\"ENABLED\":false,\"TYPE\":\"string\",\"OPERATOR\":\"eq\",\"REFERENCE\":\"b\"},"
				+ "{\"NAME\":\"old\",\"EXPIRY_TIME\":\"2000-01-01 00:00:00.0\",\"TYPE\":\"string\",\"OPERATOR\":\"eq\",\"REFERENCE\":\"c\"}]}")));
		WAFPolicy plain = new WAFPolicy(engine, new XMLDataFormat(XMLUtil.parse("<policy name=\"x\" enabled=\"true\">"
				+ "<rule name=\"on\" type=\"string\" operator=\"eq\" reference=\"a\"/>"
				+ "<rule name=\"off\" enabled=\"false\" type=\"string\" operator=\"eq\" reference=\"b\"/></policy>").getDocumentElement()));
		for (WAFPolicy each : new WAFPolicy[] { policy, plain })
		{
			List<String> active = each.getRuleSet().getRules().stream().map(Rule::getName).collect(Collectors.toList());
			assertEquals(List.of("on"), active);
		}
	}

	@Test
	void rulesTheEngineCannotBuildAreRefused()
	{
		// An unknown TYPE fails initialisation, and a string rule with no operator is invalid; a
		// template name that is not configured is refused as well.
		RuleException unknownType = assertThrows(RuleException.class, () -> json("{\"TYPE\":\"counter\",\"OPERATOR\":\"eq\",\"REFERENCE\":\"1\"}"));
		assertEquals(RuleErrorCode.RULE_INITIALIZATION_FAILED, unknownType.getErrorCode());
		RuleException empty = assertThrows(RuleException.class, () -> json("{\"TYPE\":\"string\"}"));
		assertEquals(RuleErrorCode.INVALID_RULE, empty.getErrorCode());
		assertThrows(RuleException.class, () -> json("{\"TYPE\":\"jsonobject\",\"OPERATOR\":\"template_match\",\"REFERENCE\":\"none\"}"));
	}
}
