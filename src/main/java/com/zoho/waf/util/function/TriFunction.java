/*
 * Three-argument function; apply declares no checked exceptions.
 */
package com.zoho.waf.util.function;

@FunctionalInterface
public interface TriFunction<T, U, V, R> {
	    R apply(T t, U u, V v);
}
