/*
 * Stand-in for Zoho IAM's User (vendor sign-in service, not available here): the signed-in user, by ZUID.
 */
package com.adventnet.iam;

public class User {

	private final long zuid;

	public User(long zuid) {
		this.zuid = zuid;
	}

	public long getZUID() {
		return zuid;
	}
}
