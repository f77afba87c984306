/*
 * FunctionWithException with the exception type fixed to Exception, re-declaring apply to match.
 */
package com.zoho.waf.util.function;

@FunctionalInterface
public interface CheckedFunction<T,R> extends FunctionWithException<T,R,Exception> {

	@Override
	public R apply(T t) throws Exception;
}
