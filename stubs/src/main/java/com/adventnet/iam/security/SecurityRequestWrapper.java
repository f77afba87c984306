/*
 * Stand-in for the older Zoho security framework's SecurityRequestWrapper (vendor-private, not available here): the
 * request as the framework sees it, with the IAM user signed in for it.
 */
package com.adventnet.iam.security;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

	private User user;

	private SecurityRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	private void init() {
		user = IAMUtil.getCurrentUser();
	}

	public List<String> getRoles() {
		return Collections.emptyList();
	}

	public String getOrgUser() {
		return user != null ? user.getZoid() : null;
	}

	@Override
	public String getRemoteUser() {
		return user != null ? user.getZuid() : null;
	}
}
