/*
 * Single-argument consumer whose accept may throw the exception type X.
 */
package com.zoho.waf.util.function;

@FunctionalInterface
public interface CheckedConsumer<T,X extends Exception> {
	void accept( T t ) throws X;
}
