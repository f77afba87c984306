/*
 * Defines the AND and OR connectives used between subexpressions, each with a word value and a
 * symbol such as &&.
 */
package com.zoho.waf.core.condition;

import com.zoho.waf.core.type.OperatorInterface;

public enum LogicalOperator implements OperatorInterface {

	AND("AND", "&&"),
	OR("OR", "||");

	private String value;
	private String symbol;

	private LogicalOperator(String name, String symbol) {
		this.value = name;
		this.symbol = symbol;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public String getSymbol() {
		return symbol;
	}

	/**
	 * Always throws, whatever the arguments; the connectives expose only their value and symbol.
	 */
	public boolean compare(Object input, Object reference) {
		throw new RuntimeException("Method should not be called");
	}
}
