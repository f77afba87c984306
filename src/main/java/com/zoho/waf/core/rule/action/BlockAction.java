/*
 * BLOCK action whose match criteria is forced to true, whatever the data held.
 */
package com.zoho.waf.core.rule.action;

import com.zoho.waf.util.format.DataFormat;

public class BlockAction extends ThrowAction {

	public BlockAction(DataFormat ro) {
		super(ro);
		matchCriteria = true;
	}

	@Override
	public ACTION_TYPE getType() {
		return ACTION_TYPE.BLOCK;
	}

}
