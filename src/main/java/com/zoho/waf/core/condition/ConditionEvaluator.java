/*
 * Declares a single check that decides whether a Condition holds.
 */
package com.zoho.waf.core.condition;

import com.zoho.waf.core.rule.Condition;

@FunctionalInterface
public interface ConditionEvaluator {

	/**
	 * T is inferred at each call site, which lets the caller name the checked exception that
	 * evaluation may throw.
	 */
	public <T extends Throwable> boolean evaluate(Condition condition) throws T;
}
