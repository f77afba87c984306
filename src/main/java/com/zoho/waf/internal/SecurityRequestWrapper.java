/*
 * Request wrapper that also carries the V0 agent. The filter sets it when the request is wrapped,
 * and request handling reads it back through getWafAgentV0.
 */
package com.zoho.waf.internal;

import com.zoho.waf.plugin.servlet.WAFRequestWrapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityRequestWrapper extends WAFRequestWrapper {

	private WAFAgentV0 wafAgentV0;

	public SecurityRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	public SecurityRequestWrapper(HttpServletRequest request, HttpServletResponse response) {
		super(request, response);
	}

	void setWafAgentV0(WAFAgentV0 wafAgentV0) {
		this.wafAgentV0 = wafAgentV0;
	}

	public WAFAgentV0 getWafAgentV0() {
		return wafAgentV0;
	}

}
