/*
 * Two-argument consumer whose accept may throw the declared Throwable type X; NULL() returns one
 * that ignores both arguments.
 */
package com.zoho.waf.util.function;

@FunctionalInterface
public interface CheckedBiConsumer<T,U, X extends Throwable> {
	public void accept(T t,U u) throws X;
	
	public static <T,U,X extends Throwable> CheckedBiConsumer<T,U,X> NULL() {
		return (t,u) -> {

		};
	}
}
