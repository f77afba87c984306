/*
 * Three-argument function whose apply may throw the Throwable type X.
 */
package com.zoho.waf.util.function;

@FunctionalInterface
public interface TriCheckedFunction<T, U, V, R, X extends Throwable> {
	R apply(T t, U u, V v) throws X;
}
