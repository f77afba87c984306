/*
 * Turns a rule expression into a LogicalExpression tree and hands each leaf to a caller-supplied
 * function that maps a raw condition object to a Condition. Subclasses decide how an object is
 * split. parseExpr builds the inner nodes and parseCondition builds the leaves. The static parse
 * picks a subclass from the text's first character.
 */
package com.zoho.waf.core.condition.parser;

import com.zoho.waf.core.condition.LogicalExpression;
import com.zoho.waf.core.condition.LogicalOperator;
import com.zoho.waf.core.condition.parser.error.ExpressionParseException;
import com.zoho.waf.core.rule.Condition;
import com.zoho.waf.util.function.FunctionWithException;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ExpressionParser {

	private static final Logger LOGGER = Logger.getLogger(ExpressionParser.class.getName());
	private FunctionWithException<Object, Condition, ExpressionParseException> conditionProvider;

	public ExpressionParser(FunctionWithException<Object, Condition, ExpressionParseException> conditionProvider) {
		this.conditionProvider = conditionProvider;
	}

	public LogicalExpression parse(Object obj) throws ExpressionParseException {
		// Parsing starts from OR; JSONExpressionParser flips the operator at each array level.
		return parse(LogicalOperator.OR, obj);
	}

	protected abstract LogicalExpression parse(LogicalOperator op, Object obj) throws ExpressionParseException;

	/**
	 * Both sides receive the same operator, which only the JSON parser uses.
	 */
	protected LogicalExpression parseExpr(LogicalOperator operator, Object left, Object right)
			throws ExpressionParseException {
		LogicalExpression leftExpr = parse(operator, left);
		LogicalExpression rightExpr = parse(operator, right);

		return new LogicalExpression(leftExpr, operator, rightExpr);
	}

	protected LogicalExpression parseCondition(Object conditionObj) throws ExpressionParseException {
		Condition condition = this.conditionProvider.apply(conditionObj);
		return new LogicalExpression(condition);
	}

	public static LogicalExpression parse(
			FunctionWithException<Object, Condition, ExpressionParseException> conditionProvider, String expression)
			throws ExpressionParseException {
		ExpressionParser parser;
		if (expression == null) {
			LOGGER.log(Level.SEVERE, "Expression is null");
			throw new ExpressionParseException(ExpressionParseException.ErrorCode.INVALID_EXPRESSION);
		}

		// Only the raw first character is checked, before any trimming. parse(Object) then reaches
		// the subclass: the JSON parser handles the string itself, and the string parser goes
		// through parse(OR, obj).
		if (expression.startsWith("{") || expression.startsWith("[")) {
			parser = new JSONExpressionParser(conditionProvider);
		} else {
			parser = new StringExpressionParser(conditionProvider);
		}
		return parser.parse(expression);
	}

}
