/*
 * Two-argument function whose apply may throw any checked Exception.
 */
package com.zoho.waf.util.function;

@FunctionalInterface
public interface CheckedBiFunction<T,U,R> {

	public R apply(T t, U u) throws Exception;

}
