/*
 * Value types a rule can hold; SHORT through DOUBLE carry precedence 0 to 4, and all others carry
 * -1.
 */
package com.zoho.waf.old;

public enum TYPE {
	BOOLEAN, INTEGER, SHORT(0), INT(1), LONG(2), FLOAT(3), DOUBLE(4), BIGINT, STRING, JSONOBJECT, JSONARRAY;

	private int precedence;

	private TYPE() {
		this.precedence = -1;
	}

	private TYPE(int priority) {
		this.precedence = priority;
	}
	
	public int getPrecedence() {
		return this.precedence;
	}
	/**
	 * Only JSONOBJECT and JSONARRAY return false.
	 */
	public static boolean isPrimitiveType(TYPE type) {
		switch (type) {
		case BIGINT:
		case BOOLEAN:
		case DOUBLE:
		case FLOAT:
		case INT:
		case INTEGER:
		case LONG:
		case SHORT:
		case STRING:
			return true;
		default:
			return false;
		}
	}
}
