/*
 * Stand-in for Zoho IAM's AuthenticationProviderImpl (vendor sign-in service, not available here): a request is
 * authenticated when IAM has a signed-in user, which only a test's own call to IAMUtil.signIn sets.
 */
package com.adventnet.iam.filter;

import com.adventnet.iam.IAMUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthenticationProviderImpl {

	public boolean authenticate(HttpServletRequest request, HttpServletResponse response) {
		return IAMUtil.getCurrentUser() != null;
	}
}
