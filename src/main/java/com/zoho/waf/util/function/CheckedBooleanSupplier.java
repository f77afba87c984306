/*
 * Boolean supplier that may throw; CheckedBooleanSupplier::trueNoOp fits it as an always-true
 * supplier.
 */
package com.zoho.waf.util.function;

@FunctionalInterface
public interface CheckedBooleanSupplier {
	boolean get() throws Exception;
	
	static boolean trueNoOp() {
		return true;
	}
}
