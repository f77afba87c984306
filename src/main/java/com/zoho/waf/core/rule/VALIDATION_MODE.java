package com.zoho.waf.core.rule;

/**
 * <p> This enum defines the different validation modes</p>
 * <p><b>MATCH      : </b>Rule validations are executed</p>
 * <p><b>MONITOR    : </b>Rule validations are executed and exceptions are automatically suppressed if it occurs</p>
 * <p><b>BLOCK      : </b>Rule validations are skipped and block is returned</p>
 *
 */
public enum VALIDATION_MODE {

    /**
     * Rule validations are executed
     */
    MATCH,
    /**
     * Rule validations are skipped and block is returned
     */
    BLOCK,
    /**
     * Rule validations are executed and exceptions are automatically suppressed if it occurs
     */
    MONITOR;
}
