/*
 * Adapts the shared parameter validator to request body parameters. It is built with the API's
 * body parameter rule lookup, and its three hooks send learned rules, mandatory parameter names
 * and validated values to the body-specific collections of the API and the request definition.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.type.HttpAPIDefinition;

import java.util.Map;
import java.util.TreeSet;

public class HttpRequestBodyParamValidator extends HttpRequestCommonParamValidator {

  HttpRequestBodyParamValidator(WAFAgentProxy agentProxy, HttpAPIDefinition inputAPIDefinition, WAFAppHttpAPI httpAPI, Map<String, String[]> parameterMap) {
    super(agentProxy, inputAPIDefinition, httpAPI, parameterMap, httpAPI.getBodyParamRuleLookup(), true);
  }

  @Override
  protected void addLearnedParameterRule(WAFAppHttpAPIParam learnedParam) {
    httpAPI.addLearnedBodyParamRule(learnedParam);
  }

  @Override
  protected TreeSet<String> getMandatoryParams() {
    return httpAPI.getMandatoryBodyParams();
  }

  @Override
  protected void addValidatedParam(String paramName, String paramValue) {
    inputAPIDefinition.addValidatedBodyParam(paramName, paramValue);
  }
}
