/*
 * Stand-in for the AdventNet/Mickey persistence framework's PersistenceRequest (vendor-private, not available here):
 * one operation of the persistence layer, its type (600 add, 601 update, 602 delete, 603 read, 604 other) and the
 * tables it touches.
 */
package com.adventnet.persistence.interceptor;

import com.adventnet.persistence.DataAccessException;

import java.util.Set;

public class PersistenceRequest {

	private final int operationType;
	private final Set<String> tables;

	public PersistenceRequest(int operationType, Set<String> tables) {
		this.operationType = operationType;
		this.tables = tables;
	}

	public int getOperationType() {
		return operationType;
	}

	public Set<String> getTableList() throws DataAccessException {
		if (tables == null) {
			throw new DataAccessException("The tables of the operation are not known");
		}
		return tables;
	}
}
