/*
 * Lists the comparison operators a condition can use, each with a full name, an optional short
 * name and symbol, and a flag for whether it takes a reference value. getOperator resolves any of
 * those three spellings to a constant.
 */
package com.zoho.waf.core.condition;

import com.zoho.waf.core.type.OperatorInterface;

public enum OPERATOR implements OperatorInterface {
	EQUAL_TO("equal_to", "eq", "="),
	NOT_EQUAL("not_equal", "ne", "!="),
	RANGE("range", "ra"),
	STARTS_WITH("starts_with", "sw"),
	ENDS_WITH("ends_with", "ew"),
	CONTAINS("contains", "cs"),
	NOT_CONTAINS("not_contains", "ncs"),
	IN("in", "in"),
	NOT_IN("not_in", "nin"),
	REGEX_FIND("regex_find", "ref"),
	REGEX_MATCH("regex_match", "rem"),
	PARALLEL_MATCH("parallel_match", "pm"),
	TEMPLATE_MATCH("template_match", "tm"),
	GREATER_EQUAL("greater_equal", "ge", ">="),
	LESS_EQUAL("less_equal", "le", "<="),
	GREATER_THAN("greater_than", "gt", ">"),
	LESS_THAN("less_than", "lt", "<"),
	
	/**
	 * These six are built with a name only, so they have no short name or symbol and report
	 * hasReference false; every constant above reports true.
	 */
	IS_VALID("is_valid", false),
	HAS("has", false),
	NOT_HAS("not_has", false),
	IS_EMPTY("is_empty", false),
	LIKE("like", false),
	NOT_LIKE("not_like", false),
	;

	private final String name, shortName, symbol;
	private final boolean hasReference;

	private OPERATOR(String name, boolean hasReference) {
		this(name, null, null, hasReference);
	}

	private OPERATOR(String name, String shortName) {
		this(name, shortName, null, true);
	}

	private OPERATOR(String name, String shortName, String value) {
		this(name, shortName, value, true);
	}

	private OPERATOR(String name, String shortName, String value, boolean hasReference) {
		this.name = name;
		this.shortName = shortName;
		this.symbol = value;
		this.hasReference = hasReference;
	}

	public String getName() {
		return name;
	}

	public String getShortName() {
		return shortName;
	}

	@Override
	public String getSymbol() {
		return symbol;
	}

	public boolean hasReference() {
		return this.hasReference;
	}

	@Override
	public String getValue() {
		return getName();
	}

	/**
	 * Checks constants in declaration order and returns the first whose name, short name or symbol
	 * matches, ignoring case: "eq", "=" and "EQUAL_TO" all give EQUAL_TO. Unknown or null input
	 * returns null.
	 */
	public static OPERATOR getOperator(String op) {
		for (OPERATOR operator : OPERATOR.values()) {
			if (operator.name.equalsIgnoreCase(op))
				return operator;
			if (operator.shortName != null && operator.shortName.equalsIgnoreCase(op))
				return operator;

			if (operator.symbol != null && operator.symbol.equalsIgnoreCase(op))
				return operator;
		}
		return null;
	}
}
