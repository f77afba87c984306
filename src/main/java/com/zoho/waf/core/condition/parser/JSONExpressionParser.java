/*
 * Parses JSON rule expressions in which each object is one condition. Arrays alternate between AND
 * and OR at each nesting level, starting with AND at the top because parsing begins from OR. For
 * example, [[a,b],c] becomes (a OR b) AND c.
 */
package com.zoho.waf.core.condition.parser;

import com.zoho.waf.core.condition.LogicalExpression;
import com.zoho.waf.core.condition.LogicalOperator;
import com.zoho.waf.core.condition.parser.error.ExpressionParseException;
import com.zoho.waf.core.rule.Condition;
import com.zoho.waf.util.function.FunctionWithException;
import com.zoho.waf.util.json.JSONFactory;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONExpressionParser extends ExpressionParser {

	private static final Logger LOGGER = Logger.getLogger(JSONExpressionParser.class.getName());

	public JSONExpressionParser(FunctionWithException<Object, Condition, ExpressionParseException> conditionProvider) {
		super(conditionProvider);
	}

	@Override
	public LogicalExpression parse(Object obj) throws ExpressionParseException {
		// Strings are trimmed and deserialized first: text starting with { becomes a JSONObject,
		// and anything else is read as a JSONArray.
		if (obj instanceof String) {
			String conditionsAsString = ((String) obj).trim();
			try {
				if (conditionsAsString.startsWith("{")) {
					return super.parse(JSONFactory.library().desJSONObject(conditionsAsString));
				} else {
					return super.parse(JSONFactory.library().desJSONArray(conditionsAsString));
				}
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Expression parsing failed with exception :{0}", e.getMessage());
				throw new ExpressionParseException(ExpressionParseException.ErrorCode.INVALID_EXPRESSION, e);
			}
		}

		return super.parse(obj);
	}

	public LogicalExpression parse(JSONArray jsonarray) throws ExpressionParseException {
		return parse(LogicalOperator.OR, jsonarray);
	}

	public LogicalExpression parse(JSONObject jsonObj) throws ExpressionParseException {
		return parseCondition(jsonObj);
	}

	@Override
	protected LogicalExpression parse(LogicalOperator operator, Object obj) throws ExpressionParseException {
		// Already-built subtrees pass through unchanged, which lets the fold below feed its
		// running result back in as a left operand.
		if (obj instanceof LogicalExpression) {
			return (LogicalExpression) obj;
		} else if (obj instanceof JSONObject) {
			return parseCondition(obj);
		} else if (obj instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) obj;
			LogicalOperator nextOperator = operator == LogicalOperator.AND ? LogicalOperator.OR : LogicalOperator.AND;
			// A one-element array is unwrapped but still passes the flipped operator down.
			if (jsonArray.length() == 1) {
				return parse(nextOperator, jsonArray.get(0));
			}
			LogicalExpression expression = null;
			// Folds left: the first pass consumes two elements via i++, and later passes join the
			// running result with the next element, so [a,b,c] gives ((a op b) op c). An empty
			// array skips the loop and returns null.
			for (int i = 0; i < jsonArray.length(); i++) {
				Object left, right;
				if (expression == null) {
					left = jsonArray.get(i++);
					right = jsonArray.get(i);
				} else {
					left = expression;
					right = jsonArray.get(i);
				}
				expression = parseExpr(nextOperator, left, right);
			}
			return expression;
		} else {
			// Any other element type, including strings and numbers, is logged and yields null.
			LOGGER.log(Level.WARNING, "Invalid object \"{0}\"", obj);
		}
		return null;
	}
}
