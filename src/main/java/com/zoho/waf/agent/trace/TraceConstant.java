/*
 * Shared key names for the trace ID and the WAF client ID.
 */
package com.zoho.waf.agent.trace;

public class TraceConstant {
	public static final String TRACE_ID = "trace_id";
	public static final String WAF_CLIENT_ID_KEY="_zwaf_client_id";
	public static final String WAF_CLIENT_ID = "waf_client_id";
}
