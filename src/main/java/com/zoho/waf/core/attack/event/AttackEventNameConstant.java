/*
 * Holds the display names for attack events, one pair for each attack kind: an "Attack" name and
 * an "Attempt" name, covering SQL injection, path traversal, SSRF, XSS, OS command injection and
 * code injection.
 */
package com.zoho.waf.core.attack.event;

public final class AttackEventNameConstant {

	/**
	 * Values are plain display strings, so any code that matches on them depends on the exact
	 * spelling and capitalisation.
	 */
	public static final String SQL_INJECTION_ATTEMPT = "SQL Injection Attempt";
	public static final String SQL_INJECTION_ATTACK = "SQL Injection Attack";
	
	public static final String PATH_TRAVERSAL_ATTACK = "Path Traversal Attack";
	public static final String PATH_TRAVERSAL_ATTEMPT = "Path Traversal Attempt";
	
	public static final String SSRF_ATTACK = "SSRF Attack";
	public static final String SSRF_ATTEMPT = "SSRF Attempt";
	
	public static final String XSS_ATTACK = "XSS Attack";
	public static final String XSS_ATTEMPT = "XSS Attempt";
	
	public static final String OS_COMMAND_INJECTION_ATTACK = "OS Command Injection Attack";
	public static final String OS_COMMAND_INJECTION_ATTEMPT = "OS Command Injection Attempt";
	
	public static final String CODE_INJECTION_ATTACK = "Code Injection Attack";
	public static final String CODE_INJECTION_ATTEMPT = "Code Injection Attempt";
	
}
