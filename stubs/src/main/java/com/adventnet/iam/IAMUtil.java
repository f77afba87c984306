/*
 * Stand-in for Zoho IAM's IAMUtil (vendor sign-in service, not available here). No one signs in through it, so there
 * is never a current user.
 */
package com.adventnet.iam;

public final class IAMUtil {

	private IAMUtil() {
	}

	public static User getCurrentUser() {
		return null;
	}
}
