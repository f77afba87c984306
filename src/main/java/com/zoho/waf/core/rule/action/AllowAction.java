/*
 * Action of type ALLOW whose match criteria is forced to false. ALLOW_ACTION is a shared unnamed
 * instance, and the effect comes from ThrowAction.
 */
package com.zoho.waf.core.rule.action;

import com.zoho.waf.util.format.DataFormat;

public class AllowAction extends ThrowAction {

	public static final AllowAction ALLOW_ACTION = new AllowAction();
	
	private AllowAction() {
		matchCriteria = false;
	}
	
	public AllowAction(DataFormat actionRO) {
		super(actionRO);
		matchCriteria = false;
	}

	public AllowAction(String name, String description) {
		super(name, description, false);
	}

	@Override
	public ACTION_TYPE getType() {
		return ACTION_TYPE.ALLOW;
	}

}
