/*
 * Stand-in for the older Zoho security framework's URLRule (vendor-private, not available here): a url element of the
 * security XML, with its path, its operation parameter and the action rule of its method.
 */
package com.adventnet.iam.security;

import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

public class URLRule {

	private final String url;
	private final String actionParamName;
	private final List<ActionRule> actionRules;

	URLRule(Element urlElement) {
		url = urlElement.getAttribute("path");
		actionParamName = urlElement.hasAttribute("operation-param") ? urlElement.getAttribute("operation-param") : null;
		actionRules = List.of(new ActionRule(url, urlElement.getAttribute("method"),
				urlElement.hasAttribute("operation-value") ? urlElement.getAttribute("operation-value") : null));
	}

	public String getUrl() {
		return url;
	}

	public String getActionParamName() {
		return actionParamName;
	}

	public Collection<ActionRule> getAllActionRule() {
		return actionRules;
	}

	@Override
	public String toString() {
		return url;
	}
}
