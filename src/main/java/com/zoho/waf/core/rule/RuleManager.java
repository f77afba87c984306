/*
 * Describes one registry entry: the TYPE it handles and the rule, validator and parser classes
 * created for it.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.parser.Parser;
import com.zoho.waf.core.type.def.TypeDefinition.TYPE;
import com.zoho.waf.core.validator.Validator;

public interface RuleManager {
	
	public TYPE getType();
	
	public Class<? extends Rule> getRule();
	
	public Class<? extends Validator> getValidator();
	
	public Class<? extends Parser> getParser();
}
