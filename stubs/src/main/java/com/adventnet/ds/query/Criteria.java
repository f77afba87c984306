/*
 * Stand-in for the AdventNet/Mickey query API's Criteria (vendor-private, not available here): column = value,
 * the only comparator (0, EQUAL) that this project uses.
 */
package com.adventnet.ds.query;

public class Criteria {

	private final Column column;
	private final Object value;
	private final boolean caseSensitive;

	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		if (comparator != 0) {
			throw new UnsupportedOperationException("Only EQUAL (0) is supported");
		}
		this.column = column;
		this.value = value;
		this.caseSensitive = caseSensitive;
	}

	public String toSQL() {
		if (value instanceof Number) {
			return column.toSQL() + " = " + value;
		}
		String literal = "'" + String.valueOf(value).replace("'", "''") + "'";
		return caseSensitive ? column.toSQL() + " = " + literal : "LOWER(CAST(" + column.toSQL() + " AS TEXT)) = LOWER(" + literal + ")";
	}
}
