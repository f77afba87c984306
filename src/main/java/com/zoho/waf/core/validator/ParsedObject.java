/*
 * Wraps one parsed value that may be null.
 */
package com.zoho.waf.core.validator;

public final class ParsedObject {

	private Object value;

	public ParsedObject(Object value) {
		this.value = value;
	}

	public boolean hasValue() {
		return getValue() != null;
	}

	public Object getValue() {
		return this.value;
	}

	/**
	 * Does nothing while no value is held. Otherwise it replaces the value only when the incoming
	 * class is not a subtype of the current one: holding an Integer, a Long replaces it, but
	 * another Integer does not.
	 */
	void merge(Object value) {
		if (this.value == null) {
			return;
		}

		Class<?> currentValueClass = this.value.getClass();
		Class<?> incomingValueClss = value.getClass();
		if (!currentValueClass.isAssignableFrom(incomingValueClss)) {
			this.value = value;
		}
	}

}
