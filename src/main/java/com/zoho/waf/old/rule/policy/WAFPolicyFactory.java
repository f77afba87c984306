/*
 * Maps policy XML tag names to POLICY_TYPE values and back, and builds the matching Policy
 * subclass from an XML element or from a learned policy name. Types the chosen method does not
 * handle yield null.
 */
package com.zoho.waf.old.rule.policy;

import com.zoho.waf.old.rule.RuleException;

import org.w3c.dom.Element;

public class WAFPolicyFactory {
	/**
	 * A null type throws ERROR_POLICY_NOT_SUPPORTED; JSONARRAY uses the plain Policy class.
	 */
	public static Policy getPolicy(Policy wafPolicy, Policy.POLICY_TYPE type, Element templateElement) throws RuleException, WAFPolicyException {
		if (type == null) {
			throw new WAFPolicyException(WAFPolicyErrorCode.ERROR_POLICY_NOT_SUPPORTED);
		}
		switch (type) {
			case JSONOBJECT:
				return new JSONObjectPolicy(wafPolicy, templateElement, type);
			case JSONARRAY:
				return new Policy(wafPolicy, templateElement, type);
			case REGEXP:
				return new RegexpPolicy(wafPolicy, templateElement, type);
		}
		return null;
	}

	/**
	 * Handles only JSONOBJECT and JSONARRAY, so REGEXP returns null and a null type throws
	 * NullPointerException from the enum switch.
	 */
	public static Policy getPolicy(Policy parentPolicy, String learnedPolicyName, Policy.POLICY_TYPE type) {
		switch (type) {
			case JSONOBJECT:
				return new JSONObjectPolicy(parentPolicy, learnedPolicyName, type);
			case JSONARRAY:
				return new Policy(parentPolicy, learnedPolicyName, type);
		}
		return null;
	}

	/**
	 * An unknown tag returns null, and a null name throws NullPointerException from the string
	 * switch.
	 */
	static Policy.POLICY_TYPE getPolicyType(String nodeName) {
		switch (nodeName) {
			case "regexp-policy":
				return Policy.POLICY_TYPE.REGEXP;
			case "jsonobject-policy":
				return Policy.POLICY_TYPE.JSONOBJECT;
			case "jsonarray-policy":
				return Policy.POLICY_TYPE.JSONARRAY;
		}
		return null;
	}

	/**
	 * Inverse of getPolicyType, returning the tag used when writing a policy of that type.
	 */
	public static String getPolicyTag(Policy.POLICY_TYPE nodeName) {
		switch (nodeName) {
			case JSONOBJECT:
				return "jsonobject-policy";
			case JSONARRAY:
				return "jsonarray-policy";
			case REGEXP:
				return "regexp-policy";
		}
		return null;
	}
}
