package com.zoho.waf.api.auth;

/**
 * The kinds of principal an authorization rule can name.
 */
public enum PRINCIPAL_TYPE {
	USER
}
