/*
 * Single-argument function whose apply may throw the exception type E.
 */
package com.zoho.waf.util.function;

@FunctionalInterface
public interface FunctionWithException<T,R, E extends Exception> {
	R apply( T t ) throws E;
}
