/*
 * Rejects request URIs that carry matrix parameters. Any literal semicolon fails, and when the
 * rule's flag is set, so does its encoded form %3b or %3B. With a null rule every URI passes.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.type.def.HttpRequestDefinition;

public class MatrixParamAPIProtectionValidator extends APIProtectionValidator {
	private MatrixParamAPIProtectionRule config;
	private HttpRequestDefinition request;
	
	public MatrixParamAPIProtectionValidator(MatrixParamAPIProtectionRule config, HttpAPIDefinition apiDefinition) {
		super(config,apiDefinition);
		this.config = config;
		this.request=apiDefinition;
	}
	
	public boolean checkProtection() {
		if(config != null) {
			String path = request.getURI();
			// For example, "/a;b=1" returns false whatever the flag says.
			if (path.contains(";")) {
            return false;
        	}
			if (config.isBlockEncodedURI() && (path.contains("%3b") || path.contains("%3B"))) {
	            return false;
	        }
    	
		}
	return true;
   
	} 
}
