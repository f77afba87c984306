/*
 * Base for the actions a rule takes on input. Each action carries a name, a description and a
 * match-criteria flag, reports its kind through getType and performs its effect in doAction.
 * Instances are built either from a DataFormat that uses the keys declared here or from explicit
 * values. getData writes back the name, the match criteria and the type under the same keys.
 */
package com.zoho.waf.core.rule.action;

import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public abstract class Action {
	/**
	 * TYPE_2 holds the key "TYPE", under which getData stores the action kind.
	 */
	public static final String NAME = "NAME", DESCRIPTION = "DESCRIPTION", TYPE_2 = "TYPE", MATCH_CRITERIA = "MATCH_CRITERIA";

	public static enum ACTION_TYPE {
		ALLOW,
		BLOCK,
		EVENT,
		RULE,
		COUNT,
		NOTIFICATION,
		CAPTCHA,
		VULNERABILITY
	}

	private String name;
	private String desc;
	
	protected boolean matchCriteria;
	
	public  Action() {
		
	}
	
	public Action(DataFormat data) {
		name = data.getString(NAME);
		desc = data.getString(DESCRIPTION);
		matchCriteria = WAFCommonUtil.toBoolean(data.get(MATCH_CRITERIA));
	}
	
	public Action(String name, String description, boolean matchCriteria) {
		this.name = name;
		this.desc = description;
		this.matchCriteria = matchCriteria;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return desc;
	}
	
	public abstract ACTION_TYPE getType();
	
	public abstract void doAction(Object input, Rule rule, ValidationResult result) throws GeneralException;
	
	public DataFormat getData (FormatFactory formatter) {
		DataFormat ro=formatter.newInstance();
		// The name is omitted when null, as for actions made with the no-argument constructor.
		if(name != null) {
			ro.put(NAME, name);
		}
		ro.put(MATCH_CRITERIA, matchCriteria);
		// Stored as the constant's name, for example "BLOCK".
		ro.put(TYPE_2, getType().name());
		return ro;
	}

	/**
	 * 
	 * @return the criteria for which the input has to match to take this action
	 */
	public boolean getMatchCriteria() {
		return matchCriteria;
	}
}
