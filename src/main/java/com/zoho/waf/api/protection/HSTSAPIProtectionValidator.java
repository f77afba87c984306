/*
 * Enforces https on an API request. An https request passes, and a plain http request fails unless
 * the rule allows a redirect. In that case the response gets a 301 to the same server, path and
 * query on https, and the check passes.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.HttpResponseDefinition;

public class HSTSAPIProtectionValidator extends APIProtectionValidator {

	private HSTSAPIProtectionRule config;
	private HttpRequestDefinition request;

	public HSTSAPIProtectionValidator(HSTSAPIProtectionRule config, HttpAPIDefinition request) {
		super(config, request);
		this.config = config;
		this.request = request;
	}

	@Override
	public boolean checkProtection() {
		String schema = request.getScheme();
		if (schema.equalsIgnoreCase("https")) {
			return true;
		} else if (schema.equalsIgnoreCase("http")) {
			if (!config.isHSTSRedirect()) {
				return false;
			}
			String queryString = request.getQueryString() != null ? "?" + request.getQueryString() : "";
			String portNumber = request.getServerPort() != 80 ? ":" + request.getServerPort() : "";
			String redirectUrl = "https://" + request.getServerName() + portNumber + apiDefinition.getPath() + queryString;
			HttpResponseDefinition response = request.getResponse();
			response.setHeader("Location", redirectUrl);
			response.setStatus(301);
		}
		// Schemes other than http and https fall through to here and also pass.
		return true;
	}

}
