/*
 * Checks that ExpressionParser builds the same AND/OR tree from a text expression and from its
 * JSON array form, and that malformed text raises ExpressionParseException. The parser is given a
 * factory that turns each leaf into a Condition, whether the leaf is a tag string or a JSON object
 * with a TAG key.
 */
package com.zoho.waf.core.condition.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.waf.core.condition.LogicalExpression;
import com.zoho.waf.core.condition.LogicalOperator;
import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.condition.parser.error.ExpressionParseException;
import com.zoho.waf.core.rule.Condition;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ExpressionParserTest
{
	/**
	 * Builds a leaf Condition whose reference and tag are both the tag. A JSONObject source gives
	 * its TAG value; any other source is cast to String.
	 */
	private static Condition tagged(Object source)
	{
		String tag = source instanceof JSONObject ? ((JSONObject) source).getString("TAG") : (String) source;
		return new Condition()
		{
			@Override
			public OPERATOR getOperator()
			{
				return OPERATOR.EQUAL_TO;
			}

			@Override
			public Object getReference()
			{
				return tag;
			}

			@Override
			public String getTag()
			{
				return tag;
			}
		};
	}

	/** A&&(B||C), written as text and as JSON (an array joins by AND, a nested one by OR) */
	@Test
	void stringAndJsonExpressionsGiveTheSameTree() throws Exception
	{
		LogicalExpression fromString = ExpressionParser.parse(ExpressionParserTest::tagged, "A&&(B||C)");
		LogicalExpression fromJson = ExpressionParser.parse(ExpressionParserTest::tagged, "[{\"TAG\":\"A\"},[{\"TAG\":\"B\"},{\"TAG\":\"C\"}]]");
		for (LogicalExpression expression : new LogicalExpression[] { fromString, fromJson })
		{
			// The root is the AND with leaf A on the left, and the OR of B and C forms its right
			// subtree.
			assertEquals(LogicalOperator.AND, expression.getLogicalOperator());
			assertEquals("A", expression.getLeftExpr().getCondition().getTag());
			LogicalExpression or = expression.getRightExpr();
			assertEquals(LogicalOperator.OR, or.getLogicalOperator());
			assertEquals("B", or.getLeftExpr().getCondition().getTag());
			assertEquals("C", or.getRightExpr().getCondition().getTag());
		}
		// Both trees serialize to the same JSON text, so nothing in the tree shows which form the
		// expression was written in.
		assertEquals(fromString.toJSONObject().toString(), fromJson.toJSONObject().toString());
	}

	@Test
	void malformedExpressionsAreRefused()
	{
		// Each string breaks one rule: a single ampersand, an unclosed bracket, a lowercase name
		// and an extra closing bracket.
		for (String expression : new String[] { "A&B", "A||(B", "A&&b", "(A||B))" })
		{
			assertThrows(ExpressionParseException.class, () -> ExpressionParser.parse(ExpressionParserTest::tagged, expression), expression);
		}
	}
}
