/*
 * Stand-in for the AdventNet/Mickey persistence framework's DataAccessException (vendor-private, not available here).
 */
package com.adventnet.persistence;

public class DataAccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataAccessException(String message) {
		super(message);
	}
}
