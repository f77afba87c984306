package com.zoho.waf.api.auth;

import java.util.Map;

/**
 * The operations a role may perform, by feature name (the role.xml / role.json of the app).
 */
public class WAFRoleFeatureOperation {

	private final String role;
	private final Map<String, WAFFeatureOperation> featureOperations;

	public WAFRoleFeatureOperation(String role, Map<String, WAFFeatureOperation> featureOperations) {
		this.role = role;
		this.featureOperations = featureOperations;
	}
}
