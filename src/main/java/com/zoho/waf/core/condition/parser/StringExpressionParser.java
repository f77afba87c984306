/*
 * Parses infix expressions over condition names such as A&&(B||C), where a name is a run of
 * uppercase letters A to Z that is handed to the condition provider. parse strips enclosing
 * parentheses, then scans right to left, skipping bracketed groups, to choose a split point. It
 * then recurses into both halves through parseExpr, and || binds more loosely than &&.
 */
package com.zoho.waf.core.condition.parser;

import com.zoho.waf.core.condition.LogicalExpression;
import com.zoho.waf.core.condition.LogicalOperator;
import com.zoho.waf.core.condition.parser.error.ExpressionParseException;
import com.zoho.waf.core.rule.Condition;
import com.zoho.waf.util.function.FunctionWithException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class StringExpressionParser extends ExpressionParser {

	private static final Logger LOGGER = Logger.getLogger(StringExpressionParser.class.getName());

	public StringExpressionParser(FunctionWithException<Object, Condition, ExpressionParseException> conditionProvider) {
		super(conditionProvider);
	}

	/**
	 * The operator argument is unused because precedence comes from the scan, and obj must be a
	 * String.
	 */
	protected LogicalExpression parse(LogicalOperator operator, Object obj) throws ExpressionParseException {
		String expr = (String) obj;
		return parse(expr);
	}

	public LogicalExpression parse(String expr) throws ExpressionParseException {
		expr = trimBraces(expr);
		int operatorIndex = -1;
		LogicalOperator operator = null;
		// The first top-level || met from the end stops the scan, so OR splits at its rightmost
		// occurrence: A||B||C gives left A||B and right C. A && only records its position while
		// the scan goes on, so with no OR the leftmost && wins: A&&B&&C gives left A and right
		// B&&C, and A&&B||C still splits at ||.
		for (int index = expr.length() - 1; index >= 0; index--) {
			char character = expr.charAt(index);
			if (character == ')') {
				int openingBraceIndex = findCorrespondingOpeningBrace(expr, index);
				if (openingBraceIndex == -1) {
					LOGGER.log(Level.SEVERE, "No opening brace found for closing brace at \"{0}\" for expression \"{1}\"",
							new Object[] {
									index, expr
							});
					throw new ExpressionParseException(ExpressionParseException.ErrorCode.INVALID_EXPRESSION);
				} else {
					// Jumps to the matching ( so nothing inside the group is checked or split; the
					// loop's decrement then moves past it.
					index = openingBraceIndex;
				}
				continue;
			}
			// Because bracketed groups are skipped whole, any ( reached here has no matching ) to
			// its right.
			if (character == '(') {
				LOGGER.log(Level.SEVERE, "No closing brace found for opening brace at \"{0}\" for expression \"{1}\"",
						new Object[] {
								index, expr
						});
				throw new ExpressionParseException(ExpressionParseException.ErrorCode.INVALID_EXPRESSION);
			}
			if (character == '|') {
				if (index - 1 < 0) {
					LOGGER.log(Level.SEVERE, "Expected: \"|\" Found: \"EOF\"");
					throw new ExpressionParseException(ExpressionParseException.ErrorCode.INVALID_EXPRESSION);
				}
				char nextChar = expr.charAt(index - 1);
				if (nextChar == '|') {
					// operatorIndex points at the first of the two characters, so the right half
					// starts two places later.
					index--;
					operatorIndex = index;
					operator = LogicalOperator.OR;
					break;
				}
				LOGGER.log(Level.SEVERE, "Expected: \"|\" Found: \"{0}\"", nextChar);
				throw new ExpressionParseException(ExpressionParseException.ErrorCode.INVALID_EXPRESSION);
			}
			if (character == '&') {
				if (index - 1 < 0) {
					LOGGER.log(Level.SEVERE, "Expected: \"&\" Found: \"EOF\"");
					throw new ExpressionParseException(ExpressionParseException.ErrorCode.INVALID_EXPRESSION);
				}
				char nextChar = expr.charAt(index - 1);
				if (nextChar == '&') {
					index--;
					operatorIndex = index;
					operator = LogicalOperator.AND;
					continue;
				}
				LOGGER.log(Level.SEVERE, "Expected: \"&\" Found: \"{0}\"", nextChar);
				throw new ExpressionParseException(ExpressionParseException.ErrorCode.INVALID_EXPRESSION);
			}
			// Only uppercase A to Z pass; spaces, lowercase letters and digits throw.
			if ((character >= 65 && character <= 90)) {
				continue;
			} else {
				LOGGER.log(Level.SEVERE, "Non alphabetic character \"{0}\" found at \"{1}\" for expression \"{2}\"",
						new Object[] {
								character, index, expr
						});
				throw new ExpressionParseException(ExpressionParseException.ErrorCode.INVALID_EXPRESSION);
			}
		}

		if (operatorIndex == -1) {
			return parseCondition(expr);
		} else {
			String left = expr.substring(0, operatorIndex);
			String right = expr.substring(operatorIndex + 2);

			return parseExpr(operator, left, right);
		}
	}

	/**
	 * Expects a non-empty string. Parentheses are removed only when the last ) matches a ( at
	 * index 0: ((A)) becomes A, but (A)&&(B) is kept because its last ) matches at index 5.
	 */
	private String trimBraces(String expr) throws ExpressionParseException {
		if (expr.charAt(expr.length() - 1) == ')') {
			int openingBraceIndex = findCorrespondingOpeningBrace(expr, expr.length() - 1);
			if (openingBraceIndex == -1) {
				LOGGER.log(Level.SEVERE, "No opening brace found for closing brace at \"{0}\" for expression \"{1}\"",
						new Object[] { expr.length() - 1, expr });
				throw new ExpressionParseException(ExpressionParseException.ErrorCode.INVALID_EXPRESSION);
			}
			if (openingBraceIndex == 0) {
				expr = trimBraces(expr.substring(1, expr.length() - 1));
			}
		}
		return expr;
	}

	/**
	 * Walks left from the ) at index, counting ) as +1 and ( as -1, and returns the position where
	 * the count first returns to zero. Returns -1 if the string runs out or expr is null.
	 */
	private int findCorrespondingOpeningBrace(String expr, int index) {
		if (expr != null) {
			Character currentChar;
			int noOfBraces = 0;
			while (index >= 0) {
				currentChar = expr.charAt(index);
				if (expr.charAt(index) == '(') {
					noOfBraces--;
				} else if (currentChar == ')') {
					noOfBraces++;
				}
				if (noOfBraces == 0) {
					return index;
				}
				index--;
			}
		}
		return -1;
	}

}
