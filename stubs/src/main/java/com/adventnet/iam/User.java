/*
 * Stand-in for Zoho IAM's User (vendor sign-in service, not available here): the signed-in user, by ZUID, with the
 * organization (ZOID) it belongs to.
 */
package com.adventnet.iam;

public class User {

	private final long zuid;
	private final String email;
	private final long registeredTime;
	private final long zoid;

	public User(long zuid) {
		this(zuid, null, 0, -1);
	}

	public User(long zuid, String email, long registeredTime, long zoid) {
		this.zuid = zuid;
		this.email = email;
		this.registeredTime = registeredTime;
		this.zoid = zoid;
	}

	public long getZUID() {
		return zuid;
	}

	public String getZuid() {
		return String.valueOf(zuid);
	}

	public String getVerifiedPrimaryEmail() {
		return email;
	}

	public long getRegisteredTime() {
		return registeredTime;
	}

	public String getZoid() {
		return String.valueOf(zoid);
	}
}
