package com.zoho.waf.api.auth;

/**
 * An operation that a role may perform on a feature of the app.
 */
public class WAFFeatureOperation {

	private final String feature;
	private final String operation;

	public WAFFeatureOperation(String feature, String operation) {
		this.feature = feature;
		this.operation = operation;
	}
}
