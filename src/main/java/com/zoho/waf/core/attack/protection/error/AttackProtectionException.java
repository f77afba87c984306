/*
 * Exception raised for an attack-protection error code; it passes the code, and an optional cause,
 * up to ValidationException so the code's status and message travel with it.
 */
package com.zoho.waf.core.attack.protection.error;

import com.zoho.waf.core.validator.error.ValidationException;

public class AttackProtectionException extends ValidationException {

	public AttackProtectionException(AttackProtectionErrorCode code) {
		super(code);
	}

	public AttackProtectionException(AttackProtectionErrorCode code, Throwable cause) {
		super(code, cause);
	}
}
