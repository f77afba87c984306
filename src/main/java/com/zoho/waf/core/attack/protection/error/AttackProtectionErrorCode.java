/*
 * Enumerates error codes for attack protection: each blocked-attack code carries the Attack it
 * reports, and the two general codes carry none. Every constant built here gets status 400 and
 * uses its constant name as both its message and its localized message, so
 * SQL_INJECTION_ATTACK_BLOCKED.getMessage() returns "SQL_INJECTION_ATTACK_BLOCKED".
 */
package com.zoho.waf.core.attack.protection.error;

import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.util.error.ErrorCode;

public enum AttackProtectionErrorCode implements ErrorCode {
	INVALID_ATTACK_PROTECTION_TYPE,

	ATTACK_PROTECTION_FAILED,
	
	PATH_TRAVERSAL_ATTACK_BLOCKED(Attack.PATH_TRAVERSAL),
	SQL_INJECTION_ATTACK_BLOCKED(Attack.SQL_INJECTION),
	SSRF_ATTACK_BLOCKED(Attack.SERVER_SIDE_REQUEST_FORGERY),
	XSS_ATTACK_BLOCKED(Attack.CROSS_SITE_SCRIPTING),
	OS_COMMAND_INJECTION_ATTACK_BLOCKED(Attack.OS_COMMAND_INJECTION),
	CODE_INJECTION_ATTACK_BLOCKED(Attack.CODE_INJECTION),
	
	;
	
	private final int statusCode;
	private final String message, localizedMessage;
	/**
	 * Left non-final because the Attack constructor assigns it after delegating to this(). It
	 * stays null for INVALID_ATTACK_PROTECTION_TYPE and ATTACK_PROTECTION_FAILED.
	 */
	private Attack attack;

	private AttackProtectionErrorCode() {
		statusCode = 400;
		localizedMessage = name();
		message = name();
	}
	
	private AttackProtectionErrorCode(Attack attack) {
		this();
		this.attack = attack;
	}
	
	private AttackProtectionErrorCode(int statusCode, Attack attack) {
		this.statusCode = statusCode;
		this.localizedMessage = name();
		this.message = name();
		this.attack = attack;
	}
	
	public Attack getAttack() {
		return attack;
	}
	
	@Override
	public int getStatusCode() {
		return statusCode;
	}
	@Override
	public String getMessage() {
		return message;
	}
	@Override
	public String getLocalizedMessage() {
		return localizedMessage;
	}
}
