/*
 * Base for request component validators: it holds the agent proxy, the input request definition
 * and the app API that subclasses validate against, plus a helper that splits values by a
 * delimiter.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class HttpRequestComponentValidator {

	WAFAgentProxy agentProxy;
	HttpAPIDefinition inputAPIDefinition;
	WAFAppHttpAPI httpAPI;
	
	HttpRequestComponentValidator(final WAFAgentProxy agentProxy, final HttpAPIDefinition inputAPIDefinition,
			final WAFAppHttpAPI httpAPI) {
		this.agentProxy = agentProxy;
		this.inputAPIDefinition = inputAPIDefinition;
		this.httpAPI = httpAPI;
	}

	abstract void validate()  throws APIValidationException, APIParseException, RuleException;
	
	/**
	 * A null delimiter returns the same array. Otherwise each value's pieces go in order into a
	 * new array, so the result can be longer than the input.
	 */
	String[] split(String[] componentValues, String delimiter) {
		List<String> transformedComponentValues = new ArrayList<>();
		if (delimiter != null) {
			for (String componentValue : componentValues) {
				transformedComponentValues.addAll(StringUtil.splitToList(delimiter, componentValue));
			}
			return transformedComponentValues.toArray(new String[transformedComponentValues.size()]);
		}
		return componentValues;
	}
	
}
