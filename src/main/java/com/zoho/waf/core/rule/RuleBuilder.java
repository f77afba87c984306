package com.zoho.waf.core.rule;

/**
 * Builder contract whose build returns the configured rule of type R, with B as the builder's own
 * type.
 */
public interface RuleBuilder<R extends Rule, B extends RuleBuilder<R, B>> {

    public R build();
}
