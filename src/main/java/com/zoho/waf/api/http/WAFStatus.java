package com.zoho.waf.api.http;

/**
 * The WAF's verdict on a request, as the access statistics record it.
 */
public enum WAFStatus {
	allowed,
	blocked,
	suspected
}
