/*
 * Boots an agent proxy from two XML files written into a temporary directory: a portal file with
 * one regex, and an app file with a regex, an IP group and two key templates. It then builds rules
 * through the agent's rule engine and checks what they match. The static boot must run before any
 * test, because every test uses the shared agent and engine fields. The helper rule turns a JSON
 * rule definition into a Rule, and matches runs Validator over an input. Tests cover regex
 * references found in the app and in the portal, IP properties and groups, template errors, and
 * the EVENT and BLOCK actions.
 */
package com.zoho.waf.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.waf.agent.http.LoggedMessages;
import com.zoho.waf.core.event.transfer.JavaLogsTransferAPI;
import com.zoho.waf.core.http.HttpRequest;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.template.error.TemplateValidationErrorCode;
import com.zoho.waf.core.template.error.TemplateValidationException;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.JSONDataFormat;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * The agent booted from local XML configuration, and its rule engine: regexes, IP groups and templates of the app,
 * and the EVENT and BLOCK actions.
 */
class WAFAgentProxyTest
{
	/**
	 * JUnit creates this directory once for the class, so both XML files written in boot stay
	 * there for every test.
	 */
	@TempDir
	static Path configDir;

	/**
	 * Shared by every test and set only in boot.
	 */
	private static WAFAgentProxy agent;
	private static RuleEngineManager engine;

	@BeforeAll
	static void boot() throws Exception
	{
		// The portal id p1 and app name shop must agree with the properties set below; the regex
		// names lower and digits are what later rules give as REFERENCE.
		Files.writeString(configDir.resolve("portal.xml"), "<portal portal-id=\"p1\"><regex name=\"lower\" value=\"[a-z]+\" id=\"11\"/></portal>");
		// The user template requires an int id in the range 1-1000 and allows a role from
		// admin,guest. The tags template has one pattern key whose names follow tag_[0-9]+ and
		// whose values must match [a-z]+, so tag_1 and tag_2 both pass in jsonObjectTemplate.
		Files.writeString(configDir.resolve("app.xml"), "<app app-auto-id=\"1\" name=\"shop\">"
				+ "<regex name=\"digits\" value=\"[0-9]+\" id=\"7\"/>"
				+ "<app-ip-group ip-group-id=\"5\" name=\"office\"><ip-list ip=\"167772167\" status=\"true\"/></app-ip-group>"
				+ "<template type=\"key\" name=\"user\" max-size=\"2\">"
				+ "<key name=\"id\" is-mandatory=\"true\"><value type=\"int\" operator=\"range\" reference=\"1-1000\"/></key>"
				+ "<key name=\"role\"><value type=\"string\" operator=\"in\" reference=\"admin,guest\"/></key>"
				+ "</template><template type=\"key\" name=\"tags\">"
				+ "<key name=\"tag\" is-pattern=\"true\" name-regex-reference=\"tag_[0-9]+\" is-mandatory=\"true\"><value type=\"string\" operator=\"regex_match\" reference=\"[a-z]+\"/></key>"
				+ "</template></app>");
		Properties properties = new Properties();
		properties.setProperty("waf.app.name", "shop");
		properties.setProperty("waf.portal.id", "p1");
		// Points the configuration at the temporary directory that holds the two files written
		// above.
		properties.setProperty("waf.config.location", configDir.toString());
		agent = new WAFAgentProxy(new WAFAgentConfigurationImpl(properties));
		// Rules built through this engine resolve the regex, IP group and template names loaded
		// above, as the tests below expect.
		engine = WAFAgentRuleEngineManager.getInstance();
	}

	/**
	 * Names in REFERENCE are looked up when the rule is built, so an unknown IP group fails here
	 * rather than at validation, as ipRules shows with group 6.
	 */
	private static Rule rule(String json) throws Exception
	{
		return engine.getRuleInstance(new JSONDataFormat(new JSONObject(json)));
	}

	/**
	 * True when Validator reports a match; an action on the rule, such as BLOCK, can instead throw
	 * out of validate.
	 */
	private static boolean matches(Rule rule, Object input) throws Exception
	{
		return Validator.validate(rule, input).isMatched();
	}

	@Test
	void appLoadedFromLocalConfiguration() throws Exception
	{
		assertEquals("shop", agent.getWAFApp().getName());
		assertEquals("p1", agent.getWAFPortal().getPortalID());
		// Constructing the proxy also makes it the instance that getInstance returns.
		assertTrue(agent == WAFAgentProxy.getInstance());
	}

	@Test
	void regexesOfTheAppThenThePortal() throws Exception
	{
		// REFERENCE names the app regex digits ([0-9]+). 123 matches, but 12a does not, so the
		// whole string must match.
		Rule appRegex = rule("{\"TYPE\":\"string\",\"OPERATOR\":\"regex_match\",\"REFERENCE\":\"digits\"}");
		assertTrue(matches(appRegex, "123"));
		assertFalse(matches(appRegex, "12a"));
		// lower is defined only in the portal file; [a-z]+ rejects 123.
		Rule portalRegex = rule("{\"TYPE\":\"string\",\"OPERATOR\":\"regex_match\",\"REFERENCE\":\"lower\"}");
		assertTrue(matches(portalRegex, "abc"));
		assertFalse(matches(portalRegex, "123"));
	}

	@Test
	void ipRules() throws Exception
	{
		Rule internal = rule("{\"TYPE\":\"ip\",\"OPERATOR\":\"has\",\"INTERNAL\":true}");
		assertTrue(matches(internal, "10.1.2.3"));
		assertFalse(matches(internal, "8.8.8.8"));
		Rule office = rule("{\"TYPE\":\"ip\",\"OPERATOR\":\"in\",\"REFERENCE_FORMAT\":\"list\",\"REFERENCE\":\"5\"}");
		assertTrue(matches(office, "10.0.0.7"));
		assertFalse(matches(office, "10.0.0.8"));
		// No group 6 is configured, so building the rule throws instead of yielding a rule.
		assertThrows(GeneralException.class, () -> rule("{\"TYPE\":\"ip\",\"OPERATOR\":\"in\",\"REFERENCE_FORMAT\":\"list\",\"REFERENCE\":\"6\"}"));
	}

	@Test
	void jsonObjectTemplate() throws Exception
	{
		// Template failures throw TemplateValidationException carrying an error code, rather than
		// returning no match.
		Rule user = rule("{\"TYPE\":\"jsonobject\",\"OPERATOR\":\"template_match\",\"REFERENCE\":\"user\"}");
		assertTrue(matches(user, "{\"id\":5,\"role\":\"admin\"}"));
		// An id of 5000 lies outside 1-1000 and gives the invalid value code.
		TemplateValidationException badValue = assertThrows(TemplateValidationException.class, () -> matches(user, "{\"id\":5000,\"role\":\"admin\"}"));
		assertEquals(TemplateValidationErrorCode.TEMPLATE_COMPONENT_INVALID_VALUE, badValue.getErrorCode());
		// Leaving out the mandatory id gives the missing mandatory key code instead.
		TemplateValidationException missing = assertThrows(TemplateValidationException.class, () -> matches(user, "{\"role\":\"admin\"}"));
		assertEquals(TemplateValidationErrorCode.TEMPLATE_MISSING_MANDATOR_KEY, missing.getErrorCode());
		assertTrue(matches(rule("{\"TYPE\":\"jsonobject\",\"OPERATOR\":\"template_match\",\"REFERENCE\":\"tags\"}"), "{\"tag_1\":\"red\",\"tag_2\":\"blue\"}"));
	}

	@Test
	void eventActionSendsTheEventThroughTheQueue() throws Exception
	{
		// Messages logged by JavaLogsTransferAPI are collected in the messages queue for the life
		// of this try block.
		try (LoggedMessages events = new LoggedMessages(JavaLogsTransferAPI.class))
		{
			// With MATCH_CRITERIA true the EVENT action fires only on a match, so the /home
			// request sends nothing and only the /admin/users request queues an event.
			Rule admin = rule("{\"TYPE\":\"http_request\",\"NAME\":\"admin\",\"URI\":{\"TYPE\":\"string\",\"OPERATOR\":\"starts_with\",\"REFERENCE\":\"/admin\"},"
					+ "\"ACTION\":[{\"TYPE\":\"EVENT\",\"MATCH_CRITERIA\":true}]}");
			assertFalse(matches(admin, new HttpRequest(new JSONDataFormat(new JSONObject("{\"URI\":\"/home\",\"METHOD\":\"GET\"}")))));
			assertTrue(matches(admin, new HttpRequest(new JSONDataFormat(new JSONObject("{\"URI\":\"/admin/users\",\"METHOD\":\"GET\"}")))));
			// The event arrives through a queue, so the test waits up to ten seconds for it.
			String event = events.messages.poll(10, TimeUnit.SECONDS);
			assertNotNull(event);
			JSONObject sent = new JSONObject(event);
			assertEquals("admin", sent.getString("RULE"));
			assertEquals("HTTP_REQUEST_EVENT", sent.getString("NAME"));
			// A second poll that times out after 200 ms shows that the non-matching request sent
			// no event.
			assertEquals(null, events.messages.poll(200, TimeUnit.MILLISECONDS));
		}
	}

	@Test
	void blockActionStopsTheValidation() throws Exception
	{
		// BLOCK is given no MATCH_CRITERIA; the test expects it to act only when eq evil matches,
		// so fine gives a plain no-match.
		Rule evil = rule("{\"TYPE\":\"string\",\"OPERATOR\":\"eq\",\"REFERENCE\":\"evil\",\"ACTION\":[{\"TYPE\":\"BLOCK\"}]}");
		assertFalse(matches(evil, "fine"));
		// A match runs BLOCK, which ends validation by throwing an action error whose cause
		// carries the invalid input code.
		ValidationException blocked = assertThrows(ValidationException.class, () -> matches(evil, "evil"));
		assertEquals(ValidatorErrorCode.ERROR_VALIDATION_ACTION, blocked.getErrorCode());
		assertEquals(ValidatorErrorCode.ERROR_INVALID_INPUT, ((GeneralException) blocked.getCause()).getErrorCode());
	}
}
