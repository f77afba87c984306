/*
 * Stand-in for the AdventNet/Mickey persistence framework's BasePersistenceInterceptor (vendor-private, not available
 * here): an interceptor of the persistence layer's chain. The persistence engine is not rebuilt; an operation that
 * passes the chain is counted as performed.
 */
package com.adventnet.persistence.interceptor;

import com.adventnet.persistence.DataAccessException;

import java.util.concurrent.atomic.AtomicInteger;

public class BasePersistenceInterceptor {

	private final AtomicInteger performed = new AtomicInteger();

	/** Hands the operation on to the persistence engine */
	public Object process(PersistenceRequest request) throws DataAccessException {
		return performed.incrementAndGet();
	}
}
