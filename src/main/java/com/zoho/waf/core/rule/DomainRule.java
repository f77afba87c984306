/*
 * Builds and serialises a rule over a domain value, adding to the value rule one boolean sub-rule
 * per domain property. When it is read from data, the base fields are read first and then each
 * property in DOMAIN_PROPERTY order. When it is written back, only the properties that hold a
 * sub-rule are emitted. The Builder starts from an empty rule and can set the INTERNAL flag.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.def.DomainDefinition.DOMAIN_PROPERTY;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

/**
 * A rule over a domain name: its labels (TLD, SLD, LLD) and whether it is internal, malicious or trusted.
 * <pre>{@code {"TYPE":"domain", "OPERATOR":"has", "INTERNAL":false}}</pre>
 */
public class DomainRule extends ValueRule {

	public DomainRule(RuleEngineManager ruleEngineManager) throws RuleException {
		super(ruleEngineManager);
	}

	public DomainRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat data) throws RuleException {
		super(ruleEngineManager, parent, data);
	}

	public DomainRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object reference) throws RuleException {
		super(ruleEngineManager, parent, name, reference);
	}

	@Override
	protected void initialize(DataFormat data) throws RuleException {
		super.initialize(data);
		// The base fields are read first, then each of the three properties (INTERNAL, MALICIOUS,
		// TRUSTED) is passed with the same data to getBooleanPropertyRule.
		for (DOMAIN_PROPERTY property : DOMAIN_PROPERTY.values()) {
			getBooleanPropertyRule(property, data);
		}
	}

	@Override
	public TypeDefinition.TYPE getAssociatedType() {
		return TypeDefinition.TYPE.DOMAIN;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		for (DOMAIN_PROPERTY property : DOMAIN_PROPERTY.values()) {
			// A property without a sub-rule is left out of the output, so a rule holding only
			// {"INTERNAL":false} is written without MALICIOUS or TRUSTED; the cast relies on
			// property sub-rules being BooleanRule instances.
			if (getPropertyRule(property) != null) {
				putBooleanProperty(property, (BooleanRule) getPropertyRule(property), data);
			}
		}
		return data;
	}

	public static final class Builder extends AbstractBuilder<DomainRule, Builder> {

		public Builder(RuleEngineManager ruleEngineManager) throws RuleException {
			super(new DomainRule(ruleEngineManager));
		}

		public Builder internal(boolean value) throws RuleException {
			// Sets the INTERNAL sub-rule to the given value and returns the same builder so calls
			// can be chained.
			getBooleanPropertyRule(DOMAIN_PROPERTY.INTERNAL, value);
			return self();
		}
	}
}
