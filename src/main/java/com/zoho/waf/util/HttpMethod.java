/*
 * The nine standard HTTP request methods; valueOf accepts only the exact upper-case name.
 */
package com.zoho.waf.util;

public enum HttpMethod
{
	GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE, PATCH, CONNECT;
}
