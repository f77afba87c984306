package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.type.HttpAPIDefinition;

import java.util.Map;
import java.util.TreeSet;

/**
 * This class is used in Validating the Query Parameters of a server side
 * application API. The validation of the Query Parameter is invoked from this
 * class {@link #validate()}
 */
public class HttpRequestQueryParamValidator extends HttpRequestCommonParamValidator {

	HttpRequestQueryParamValidator(WAFAgentProxy agentProxy, HttpAPIDefinition inputAPIDefinition,
			WAFAppHttpAPI httpAPI, Map<String, String[]> parameterMap) {
		// The query-parameter rule lookup is passed to the shared parameter validation.
		super(agentProxy, inputAPIDefinition, httpAPI, parameterMap, httpAPI.getQueryParamRuleLookup());
	}

	/**
	 * Learned rules go to the query-parameter set of this API, not to its other parameter kinds.
	 */
	@Override
	protected void addLearnedParameterRule(WAFAppHttpAPIParam learnedParam) {
		httpAPI.addLearnedQueryParamRule(learnedParam);
	}

	@Override
	protected TreeSet<String> getMandatoryParams() {
		return httpAPI.getMandatoryQueryParams();
	}

	/**
	 * A passing query parameter is recorded on the request definition.
	 */
	@Override
	protected void addValidatedParam(String paramName, String paramValue) {
		inputAPIDefinition.addValidatedQueryParam(paramName, paramValue);
	}
}
