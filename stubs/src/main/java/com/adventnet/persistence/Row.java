/*
 * Stand-in for the AdventNet/Mickey persistence framework's Row (vendor-private, not available here):
 * the values of one table row, by 1-based column index.
 */
package com.adventnet.persistence;

public class Row {

	private final Object[] values;

	public Row(Object... values) {
		this.values = values;
	}

	public Object get(int columnIndex) {
		return values[columnIndex - 1];
	}
}
