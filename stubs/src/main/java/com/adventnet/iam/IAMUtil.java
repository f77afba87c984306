/*
 * Stand-in for Zoho IAM's IAMUtil (vendor sign-in service, not available here). Nobody signs in through it: there is
 * a current user only when a test's own call to signIn sets one.
 */
package com.adventnet.iam;

public final class IAMUtil {

	private static volatile User currentUser;
	private static volatile String currentTicket;

	private IAMUtil() {
	}

	public static User getCurrentUser() {
		return currentUser;
	}

	public static String getCurrentTicket() {
		return currentTicket;
	}

	/** For tests only: the user and session ticket that IAM would have signed in */
	public static void signIn(User user, String ticket) {
		currentUser = user;
		currentTicket = ticket;
	}

	public static void signOut() {
		currentUser = null;
		currentTicket = null;
	}
}
