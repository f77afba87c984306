/*
 * Two-argument consumer whose accept may throw any Exception; adds nothing to CheckedBiConsumer.
 */
package com.zoho.waf.util.function;

@FunctionalInterface
public interface BiConsumerWithException<T,U> extends CheckedBiConsumer<T,U,Exception>{
	
	
}
