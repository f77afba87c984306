package com.zoho.waf.core.rule;

import com.zoho.waf.core.condition.OPERATOR;

import org.json.JSONObject;

/**
 * A condition of a logical expression: an operator with its reference, known by its tag.
 */
public interface Condition {

	public OPERATOR getOperator();

	public Object getReference();

	public String getTag();

	public default JSONObject toJSONObject() {
		JSONObject object = new JSONObject();
		object.put("TAG", getTag());
		if (getOperator() != null) {
			object.put("OPERATOR", getOperator().getName());
		}
		if (getReference() != null) {
			object.put("REFERENCE", String.valueOf(getReference()));
		}
		return object;
	}
}
