/*
 * Three-argument consumer; accept declares no checked exceptions.
 */
package com.zoho.waf.util.function;

@FunctionalInterface
public interface TriConsumer<T,U,V> {
	public void accept(T t,U u,V v);
}
